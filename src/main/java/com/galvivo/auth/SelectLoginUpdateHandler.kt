/*
 * Turns the update response into a login outcome. If the request result fails, it reports -5. If
 * the server flag fails, it reports -8, except for errno 2000, which launches a block-list dialog.
 * On success, it starts the token exchange, replaces the stored guest credentials with the account
 * ones and reports an ACCOUNT login.
 */
package com.galvivo.auth

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.Update
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Callback for the update request sent after a login-center selection. Every branch clears
 * isLoginInProgress and resets loginType to AUTO before the listener hears anything, except the
 * block-list branch, which hands the outcome to SelectLoginBlacklistLifecycle.
 */
internal class SelectLoginUpdateHandler(
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener,
    private val verifier: String
) : (Update) -> Unit {
    override operator fun invoke(it: Update) {
        if (it.response.result.isSuccess) {
            // did and uid are read before branching because both the success account and the
            // block-list lifecycle use them.
            val did = HiveLifecycle.did
            val uid = Property.INSTANCE.getValue(SocialKeys.UID, "uid")

            // The outer check is the request result; this one is the server's own success flag.
            if (it.response.isSuccess) {
                // The exchange runs in a new IO coroutine. It proceeds alongside the property
                // writes and onLoginFinish below, and nothing here waits for it.
                CoroutineScope(Dispatchers.IO).launch { UpdateTokenExchange(it, verifier, fApiName, listener)() }

                // The guest vid, type and session key are blanked, so only account credentials
                // remain after the switch.
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")

                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, it.response.accountVid)
                // The account vid type is always stored as v1, whatever the response holds.
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "v1")
                Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, it.response.accountSessionkey)

                Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                // Called once, after all seven setValue calls above.
                Property.INSTANCE.writeProperties()

                LoggerImpl.i(AuthDataInterface.TAG, "[selectLogin] success.")

                AuthImpl.loginType = AuthDataInterface.LoginType.AUTO

                // onLoginFinish below reads AuthImpl.currentAccount, so this setter must run
                // before it.
                AuthImpl.setCurrentAccount(
                    AuthDataInterface.Account(
                        it.response.accountVid,
                        uid, did,
                        it.response.accountSessionkey
                    )
                )

                AuthImpl.isLoginInProgress = false
                AuthImpl.onLoginFinish(
                    (if (it.response.errno == 2300) {
                        ResultAPI(0, ResultAPI.Code.RefundUser, "[selectLogin] success.")
                    } else {
                        ResultAPI(0, ResultAPI.Code.Success, "[selectLogin] success.")
                    }), AuthDataInterface.LoginType.ACCOUNT, AuthImpl.currentAccount,
                    null, fApiName, listener
                )
            } else {
                // For errno 2000, the listener is not called and the flags are not reset here;
                // SelectLoginBlacklistLifecycle receives the outcome.
                if (it.response.errno == 2000) {
                    val blockMessage = "[Login] [selectLogin] black list user : ${it.response.block_message}"
                    LoggerImpl.w(AuthDataInterface.TAG, blockMessage)

                    // block_action 1 maps to EXIT; 2 and any other value map to DONE.
                    val action: MaintenanceDialog.MaintenanceActionType = when (it.response.block_action) {
                        1 -> MaintenanceDialog.MaintenanceActionType.EXIT
                        2 -> MaintenanceDialog.MaintenanceActionType.DONE
                        else -> MaintenanceDialog.MaintenanceActionType.DONE
                    }
                    // Only the block_ fields come from the response. The literal "", -1 and nulls
                    // fill the remaining positions, and the last argument marks the dialog as
                    // BLACKLIST.
                    val showData = MaintenanceDialog.MaintenanceModel(
                        it.response.block_title,
                        it.response.block_message,
                        it.response.block_html_message,
                        it.response.block_button,
                        action, "", -1,
                        it.response.block_customerButton,
                        it.response.block_customerLink,
                        null, null, null,
                        MaintenanceDialog.MaintenanceDialogType.BLACKLIST
                    )
                    // Launched on the most recent activity with the full response, uid, did and
                    // the log message.
                    HiveUiActivity.launch(
                        HiveActivity.recentActivity,
                        SelectLoginBlacklistLifecycle(showData, it, uid, did, blockMessage, fApiName, listener)
                    )
                } else {
                    // Any other errno on a failed server flag reports -8 with no account.
                    LoggerImpl.i(AuthDataInterface.TAG, "[selectLogin] UpdateUser error.")
                    AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
                    AuthImpl.isLoginInProgress = false
                    val data = ResultAPI(
                        -8,
                        ResultAPI.Code.AuthServerResponseNotSuccessful,
                        "[selectLogin] UpdateUser error."
                    )

                    AuthImpl.onLoginFinish(data, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
                }
            }
        } else {
            // The failed result is included in both the log line and the -5 message.
            val msg = "[selectLogin] UpdateUser network error : ${it.response.result}"
            LoggerImpl.i(AuthDataInterface.TAG, msg)
            AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
            AuthImpl.isLoginInProgress = false

            val data = ResultAPI(
                -5,
                ResultAPI.Code.AuthNetworkErrorRequestUpdate,
                msg
            )
            AuthImpl.onLoginFinish(data, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener)
        }
    }
}
