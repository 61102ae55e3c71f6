/*
 * Hosts an agreement view inside an activity and turns the user's answer into the result of a
 * suspended setup step. onCreate builds and shows the view with a listener. On deny, the listener
 * resumes the continuation with false and reports the failure. On finish, it copies flags from the
 * view's JSON message into shared configuration and the hwIds map, then hands the list and
 * continuation to AuthV4Impl.onAgreementUiResult. Both paths finish the activity afterwards.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4AgreementView
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject
import java.util.ArrayList

/**
 * cont is the suspended caller's continuation; the deny path resumes it here, while the finish
 * path passes it on to AuthV4Impl.
 */
class AgreementLifecycle(private val agreementArrayList: ArrayList<AuthV4Impl.Agreement>, private val cont: CancellableContinuation<Boolean>): OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, yet onDestroy and onBackPressed read it, so either running before
     * onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var authV4AgreementView : AuthV4AgreementView

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        authV4AgreementView = AuthV4AgreementView(
            activity,
            agreementArrayList,
            object : AuthV4AgreementView.AuthV4AgreementDialogListener {
                override fun onAgreementDeny(resultAPI: ResultAPI) {
                    // The isActive guard keeps an already completed or cancelled continuation from
                    // being resumed again.
                    if (cont.isActive) {
                        cont.resumeWith(Result.Companion.success(false))
                    }
                    // The failure is reported after the caller has been resumed with false, and
                    // only then is the activity closed.
                    AuthV4Impl.onAgreementFail(resultAPI)
                    activity.finish()
                }

                override fun onAgreementFinish(
                    agreementList: ArrayList<AuthV4Impl.Agreement>,
                    jsMessage: String
                ) {
                    try {
                        // A blank message skips all parsing, so the age gate flag and every hwIds
                        // entry keep whatever values they had.
                        if (jsMessage.isNotBlank()) {
                            val jsonData = JSONObject(jsMessage)
                            LoggerImpl.iL(AuthV4.getTAG(), "[Setup. JS Interface] : \n${jsonData.toString(4)}")
                            LoggerImpl.iR(AuthV4.getTAG(), "[Setup. JS Interface]")
                            //region - age gate 설정
                            run {
                                // Only a value of 1 sets the flag; a missing key yields 0, which
                                // leaves an earlier true untouched rather than clearing it.
                                if (jsonData.optInt("age_gate_u13") == 1) {
                                    ConfigurationImpl.ageGateU13 = true
                                }
                            }
                            //endregion
                            //region - privacy
                            run {
                                // optional
                                Android.hwIds["androidId"] = jsonData.optBoolean("androidId", false)
                                // Like androidId above, each missing key stores false, so a
                                // message with no privacy keys turns every listed hwIds entry off.
                                Android.hwIds["imei"] = jsonData.optBoolean("imei", false)
                                Android.hwIds["advertisingId"] = jsonData.optBoolean("advertisingId", false)
                                Android.hwIds["isLimitAdTracking"] = jsonData.optBoolean("isLimitAdTracking", false)
                                Android.hwIds["vendorId"] = jsonData.optBoolean("vendorId", false)
                                Android.hwIds["deviceToken"] = jsonData.optBoolean("deviceToken", false)
                                Android.hwIds["deviceModel"] = jsonData.optBoolean("deviceModel", false)
                                Android.hwIds["mdn"] = jsonData.optBoolean("mdn", false)
                                Android.hwIds["mcc"] = jsonData.optBoolean("mcc", false)
                                Android.hwIds["mnc"] = jsonData.optBoolean("mnc", false)
                            }
                            //endregion
                        }
                    } catch (e: Exception) {
                        // Malformed JSON throws in the JSONObject constructor before any flag is
                        // written, so nothing is changed and the flow continues below.
                        LoggerImpl.w(AuthV4.getTAG(), "[Setup. JS Interface Exception] : $e")
                    }
                    // Reached whether parsing succeeded or failed, so the accepted list and
                    // continuation always reach AuthV4Impl before the activity closes.
                    AuthV4Impl.onAgreementUiResult(agreementList, cont)
                    activity.finish()
                }

            }
        )

        // 약관 show
        authV4AgreementView.show()
    }

    override fun onDestroy(activity: Activity) {
        // The view is dismissed here only when isCalledFinish() reports false.
        if (!isCalledFinish()) {
            authV4AgreementView.dismiss()
        }
        super.onDestroy(activity)
    }

    /**
     * Back handling is decided entirely by the view, and its result is returned unchanged.
     */
    override fun onBackPressed(): Boolean {
        return authV4AgreementView.onBackPressed()
    }

}
