/*
 * Shows the maintenance dialog for a guest whose login was blocked and reports the blacklist
 * result once the user leaves it. onCreate builds the dialog from maintenanceModel and shows it,
 * and configuration changes are forwarded to it. A plain dismissal still signs the guest in as the
 * current account and reports through onLoginFinish. A dismissal from a button maps the action to
 * a result and reports through onLoginFail without setting an account. Both paths finish the
 * activity before reporting.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.ui.OnActivityLifecycle

class GuestLoginBlacklistLifecycle(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val login: GuestLogin,
    private val did: String,
    private val logMsg: String,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener
) : OnActivityLifecycle() {

    lateinit var dialog: MaintenanceDialog

    /**
     * Requires onCreate to have run, since dialog is lateinit and is assigned only there.
     */
    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = MaintenanceDialog(
            activity,
            maintenanceModel,
            object : MaintenanceDialog.OnDismissListener {
                // The guest identity from the GuestLogin response becomes the current account even
                // though the result is AuthUserInBlacklist with -8, and that account is handed to
                // onLoginFinish.
                override fun onDismiss(dialog: DialogInterface) {
                    AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
                    AuthImpl.currentAccount = AuthDataInterface.Account(
                        login.response.guestVid,
                        null,
                        did,
                        login.response.guestSessionkey
                    )
                    AuthImpl.isLoginInProgress = false

                    val code: ResultAPI.Code = ResultAPI.Code.AuthUserInBlacklist
                    val resultAPI = ResultAPI(-8, code, logMsg)

                    activity.finish()
                    AuthImpl.onLoginFinish(resultAPI, AuthDataInterface.LoginType.GUEST, AuthImpl.currentAccount, null, fApiName, listener)
                }

                override fun onDismissWithButtonAction(
                    dialog: DialogInterface,
                    buttonAction: MaintenanceDialog.MaintenanceActionType
                ) {
                    AuthImpl.isLoginInProgress = false

                    // Only DONE yields 0; TIMEOVER, OPEN_URL, EXIT and any other action give -17
                    // with a code ending in DoExit. For example, OPEN_URL maps to
                    // AuthUserInBlacklistActionOpenURL_DoExit.
                    val resultAPI = when (buttonAction) {
                        MaintenanceDialog.MaintenanceActionType.TIMEOVER -> {
                            ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, logMsg)
                        }
                        MaintenanceDialog.MaintenanceActionType.OPEN_URL -> {
                            ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg)
                        }
                        MaintenanceDialog.MaintenanceActionType.EXIT -> {
                            ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, logMsg)
                        }
                        MaintenanceDialog.MaintenanceActionType.DONE -> {
                            ResultAPI(0, ResultAPI.Code.AuthUserInBlacklistActionDone, logMsg)
                        }
                        else -> {
                            ResultAPI(-17, ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, logMsg)
                        }
                    }

                    // Unlike the plain dismissal, this path leaves AuthImpl.currentAccount and
                    // loginType as they were.
                    activity.finish()
                    AuthImpl.onLoginFail(resultAPI, AuthDataInterface.LoginType.GUEST, fApiName, listener)
                }
            }
        )
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
