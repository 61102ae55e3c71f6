/*
 * Shows a maintenance dialog for a blacklisted account on the activity this lifecycle is attached
 * to, and turns the way the dialog closes into a login result. A plain dismiss stores an account
 * built from the update response plus uid and did, then reports login finish with the blacklist
 * code. A dismiss by button reports login failure with a code chosen by the action. Both paths
 * clear the in-progress flag and finish the activity before reporting.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.auth.AuthDataInterface.Account
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.protocol.logincenter.Update
import com.galvivo.ui.OnActivityLifecycle

class SelectLoginBlacklistLifecycle(
    private val maintenanceModel: MaintenanceDialog.MaintenanceModel,
    private val update: Update,
    private val uid: String,
    private val did: String,
    private val logMsg: String,
    private val fApiName: String?,
    private val listener: AuthDataInterface.AuthLoginListener?
) : OnActivityLifecycle() {
    /**
     * Assigned in onCreate. onConfigurationChanged and onDestroy read it, so if either runs before
     * onCreate the lateinit access throws.
     */
    lateinit var dialog : MaintenanceDialog

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        // Forwards the new configuration so the dialog can adapt to it.
        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = MaintenanceDialog(
            activity, maintenanceModel,
            object : MaintenanceDialog.OnDismissListener {
                override fun onDismiss(dialog: DialogInterface) {
                    AuthImpl.loginType = LoginType.AUTO
                    // The account combines the update's vid and session key with this request's
                    // uid and did. The same account is then passed to onLoginFinish.
                    AuthImpl.currentAccount = Account(update.response.accountVid, uid, did, update.response.accountSessionkey)
                    AuthImpl.isLoginInProgress = false
                    activity.finish()
                    AuthImpl.onLoginFinish(
                        ResultAPI(
                            -8,
                            Code.AuthUserInBlacklist,
                            logMsg
                        ),
                        LoginType.ACCOUNT,
                        AuthImpl.currentAccount,
                        null,
                        fApiName,
                        listener
                    )
                }

                override fun onDismissWithButtonAction(
                    dialog: DialogInterface,
                    buttonAction: MaintenanceDialog.MaintenanceActionType
                ) {
                    AuthImpl.isLoginInProgress = false
                    activity.finish()
                    // For example, DONE maps to code 0 with AuthUserInBlacklistActionDone.
                    // TIMEOVER, OPEN_URL, EXIT and any other action map to -17 with a _DoExit
                    // code.
                    val resultCode = when(buttonAction) {
                        MaintenanceDialog.MaintenanceActionType.TIMEOVER -> ResultAPI(-17, Code.AuthUserInBlacklistTimeover_DoExit, logMsg)
                        MaintenanceDialog.MaintenanceActionType.OPEN_URL -> ResultAPI(-17, Code.AuthUserInBlacklistActionOpenURL_DoExit, logMsg)
                        MaintenanceDialog.MaintenanceActionType.EXIT -> ResultAPI(-17, Code.AuthUserInBlacklistActionExit_DoExit, logMsg)
                        MaintenanceDialog.MaintenanceActionType.DONE -> ResultAPI(0, Code.AuthUserInBlacklistActionDone, logMsg)
                        else -> ResultAPI(-17, Code.AuthUserInBlacklistActionDefault_DoExit, logMsg)
                    }
                    AuthImpl.onLoginFail(resultCode, LoginType.ACCOUNT, fApiName, listener)
                }

            }
        )

        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Dismisses only when isCalledFinish() is false. Both dismiss callbacks call
        // activity.finish() themselves before reporting.
        if (!isCalledFinish()) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
