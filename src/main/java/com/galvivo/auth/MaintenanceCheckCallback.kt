/*
 * Turns a notice lookup result into a maintenance verdict for the auth flow and, when asked, shows
 * a maintenance dialog. The single invoke method first screens out three cases and reports each
 * straight to the listener: transport failures, server failures and notices that are not to be
 * shown. Otherwise it builds a MaintenanceDialog.MaintenanceModel from the response. It then
 * either reports success at once (isShow false), or runs the app update flow and, if that did not
 * succeed, hosts the dialog in a HiveUiActivity whose lifecycle callbacks own the dialog. Every
 * listener call is posted to the main looper, and on the dialog's dismiss paths the host activity
 * is finished before the result is posted.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * Maintenance Check 결과를 받아서, 해당 결과를 auth Maintenance(서버 점검)로 판단하고, UI 표시까지 처리한다.
 *
 * @param isShow 실제 UI 를 노출할지. false 면  Maintenance 여부만 판단.
 * @param apiName 로그 출력을 위한 API 명칭
 * @param listener 결과 처리를 위한 콜백 리스너
 */
internal class MaintenanceCheckCallback(
    private val isShow: Boolean,
    private val apiName: String,
    private val listener: AuthDataInterface.AuthMaintenanceListener) : (GetNotice, AuthDataInterface.AuthMaintenanceInfo?) -> Unit {
    /**
     * Invoked as a function value with the parsed GetNotice and the maintenance info named
     * retCode. retCode reaches the listener only on paths past the three early exits; those report
     * null instead.
     */
    override fun invoke(getNotice: GetNotice, retCode: AuthDataInterface.AuthMaintenanceInfo?) {
        // <Funnels Analytics 수집> 유저 진입 - 서버 점검 팝업 로그
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

        // The request result itself failed, so the response body is not read further and the
        // listener gets an error ResultAPI carrying that result's text.
        if (!getNotice.response.result.isSuccess) {
            // Posting to the main looper makes the listener run on the main thread whichever
            // thread delivered the response; every report below uses the same pattern.
            Handler(Looper.getMainLooper()).post {
                ResultAPI(-98, Code.AuthNetworkErrorCheckMaintenance, getNotice.response.result.toString()).let {
                    LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), apiName, it.toString())
                    listener.onAuthMaintenance(it, null)
                }
            }
            return
        }

        // The request went through but the server's response reported failure; the whole GetNotice
        // is embedded in the message for the log.
        if (!getNotice.response.isSuccess) {
            Handler(Looper.getMainLooper()).post {
                ResultAPI(-8, Code.AuthResponseFailCheckMaintenance, "checkMaintenance server error : $getNotice").let {
                    LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), apiName, it.toString())
                    listener.onAuthMaintenance(it, null)
                }
            }
            return
        }

        // Any notice_show other than 1 means no maintenance notice, so the call succeeds with null
        // maintenance info and nothing is displayed.
        if (getNotice.response.notice_show != 1) {
            Handler(Looper.getMainLooper()).post {
                ResultAPI(0, Code.Success, "checkMaintenance success : $getNotice").let {
                    LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), apiName, it.toString())
                    listener.onAuthMaintenance(it, null)
                }
            }
            return
        }


        // Maps notice_action to the main button's behaviour: 1 opens the URL, 2 exits, 3 is DONE,
        // and any other value, for example 0, falls back to EXIT.
        val noticeButton = getNotice.response.notice_action.run {
            when (this) {
                2 -> MaintenanceDialog.MaintenanceActionType.EXIT
                3 -> MaintenanceDialog.MaintenanceActionType.DONE
                1 -> MaintenanceDialog.MaintenanceActionType.OPEN_URL
                else -> MaintenanceDialog.MaintenanceActionType.EXIT
            }
        }
        val extraButtons = arrayListOf<MaintenanceDialog.MaintenanceExtraButton>()
        val jsonButtonArray = getNotice.response.button_list
        // 추가 버튼 목록 파싱. action 값을 알 수 없으면 DONE 으로 처리
        jsonButtonArray?.let {
            // A null button_list leaves extraButtons empty. Entries that are not JSON objects are
            // skipped. An exception on one entry is logged and drops only that entry, so the rest
            // are still parsed.
            for (i in 0 until it.length()) {
                try {
                    val json = it.optJSONObject(i)
                    if (json != null) {
                        val buttonActionType =
                            MaintenanceDialog.MaintenanceActionType.findValue(json.optInt("action"))
                                ?: MaintenanceDialog.MaintenanceActionType.DONE
                        // optString yields an empty string for a missing url or button key, so an
                        // entry without them still produces a button.
                        val buttonUrl = json.optString("url")
                        val buttonText = json.optString("button")
                        extraButtons.add(
                            MaintenanceDialog.MaintenanceExtraButton(
                                buttonActionType,
                                buttonUrl, buttonText
                            )
                        )
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(
                        AuthDataInterface.getTAG(),
                        "[checkMaintenance] exButtons parse Exception: $e"
                    )
                }
            }
        }
        // Arguments are positional; the null slots are left unset for this notice, and
        // extraButtons may be empty.
        val model = MaintenanceDialog.MaintenanceModel(
            getNotice.response.notice_title,
            getNotice.response.notice_message,
            null,
            getNotice.response.notice_button,
            noticeButton,
            getNotice.response.notice_url,
            getNotice.response.remaining_time,
            null,
            null,
            null,
            null,
            extraButtons,
            null
        )
        if (isShow) {
            // The update type is derived from retCode and the update flow runs first. Success is
            // reported with retCode and no dialog appears; only a failed update leads to the
            // maintenance dialog.
            AppUpdate.appUpdateType(retCode).run {
                AppUpdate.launchAppUpdateFlow(this) { isSucceed ->
                    if (isSucceed) {
                        Handler(Looper.getMainLooper()).post {
                            ResultAPI(
                                0,
                                Code.Success,
                                "checkMaintenance success : $getNotice"
                            ).let {
                                LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), apiName, it.toString())
                                listener.onAuthMaintenance(it, retCode)
                            }
                        }
                    } else {
                        // The dialog lives inside a HiveUiActivity opened from the most recent
                        // activity. This anonymous lifecycle object creates, reconfigures and
                        // tears down the dialog in step with that activity.
                        HiveUiActivity.launch(HiveActivity.recentActivity, object :
                            OnActivityLifecycle() {
                            // onCreate must assign this before onDestroy or onConfigurationChanged
                            // read it, otherwise those calls throw
                            // UninitializedPropertyAccessException.
                            private lateinit var dialog: MaintenanceDialog
                            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                                super.onCreate(activity, savedInstanceState)
                                dialog = MaintenanceDialog(
                                    activity,
                                    model,
                                    object : MaintenanceDialog.OnDismissListener {
                                        // A plain dismiss, with no button action, finishes the
                                        // host activity and then reports success with retCode.
                                        override fun onDismiss(dialog: DialogInterface) {
                                            activity.finish()
                                            Handler(Looper.getMainLooper()).post {
                                                ResultAPI(
                                                    0,
                                                    Code.Success,
                                                    "checkMaintenance success : $getNotice"
                                                ).let {
                                                    LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), apiName, it.toString())
                                                    listener.onAuthMaintenance(it, retCode)
                                                }
                                            }
                                        }

                                        override fun onDismissWithButtonAction(
                                            dialog: DialogInterface,
                                            buttonAction: MaintenanceDialog.MaintenanceActionType
                                        ) {
                                            // finish() is requested before the result is posted,
                                            // so the listener hears the outcome only after the
                                            // dialog's host has been asked to close.
                                            activity.finish()
                                            Handler(Looper.getMainLooper()).post {
                                                // The when is an expression whose ResultAPI is
                                                // passed to let. DONE reports code 0 with
                                                // AuthMaintenanceActionDone. EXIT, OPEN_URL,
                                                // TIMEOVER and any other action report -17, each
                                                // with a code naming that action.
                                                when (buttonAction) {
                                                    MaintenanceDialog.MaintenanceActionType.EXIT -> {
                                                        ResultAPI(
                                                            -17,
                                                            Code.AuthMaintenanceActionExit_DoExit,
                                                            ""
                                                        )
                                                    }

                                                    MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(
                                                        0,
                                                        Code.AuthMaintenanceActionDone,
                                                        ""
                                                    )

                                                    MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(
                                                        -17,
                                                        Code.AuthMaintenanceActionOpenURL_DoExit,
                                                        ""
                                                    )

                                                    MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(
                                                        -17,
                                                        Code.AuthMaintenanceTimeover_DoExit,
                                                        ""
                                                    )

                                                    else -> ResultAPI(
                                                        -17,
                                                        Code.AuthMaintenanceActionDefault_DoExit,
                                                        ""
                                                    )
                                                }.let {
                                                    LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), apiName, it.toString())
                                                    listener.onAuthMaintenance(it, retCode)
                                                }
                                            }
                                        }
                                    })
                                dialog.show()
                            }

                            override fun onDestroy(activity: Activity) {
                                // When isCalledFinish() returns false, the dialog is dismissed
                                // here before the activity is torn down; otherwise it is left
                                // alone.
                                if (!isCalledFinish()) {
                                    dialog.dismiss()
                                }
                                super.onDestroy(activity)
                            }

                            override fun onConfigurationChanged(
                                activity: Activity,
                                newConfig: Configuration
                            ) {
                                super.onConfigurationChanged(activity, newConfig)
                                // Forwards the new configuration after the base handling, so the
                                // dialog can adjust to its host activity's changed configuration.
                                dialog.onConfigurationChanged(activity, newConfig)
                            }

                        })
                    }
                }
            }
        } else {
            // Check-only mode: nothing is shown and success is reported with retCode, leaving the
            // caller to act on the maintenance info.
            Handler(Looper.getMainLooper()).post {
                ResultAPI(
                    0,
                    Code.Success,
                    "checkMaintenance success : $getNotice"
                ).let {
                    LoggerImpl.apiCallbackLog(AuthDataInterface.getTAG(), apiName, it.toString())
                    listener.onAuthMaintenance(it, retCode)
                }
            }
        }
    }

}
