/*
 * Handles the result of a sign-out request. On success or an invalid session, it clears the stored
 * player info and token, blanks the offline sign-in marker and saves it, then logs out every
 * provider. Other codes clear the in-progress flag and finish with the failure.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.authv4.SignOut

internal class SignOutCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignOutListener
) : (ResultAPI, SignOut?) -> Unit {

    override fun invoke(resultApi: ResultAPI, out: SignOut?) {
        // An invalid session also counts as signed out, so its local data is cleared too.
        if (resultApi.code == ResultAPI.Code.Success ||
            resultApi.code == ResultAPI.Code.AuthV4InvalidSession
        ) {
            LoggerImpl.d("[signOut] resultApi : $resultApi, remove session data")
            AuthV4Account.removePlayerInfo()
            AuthV4Account.removeToken()
            Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH, "")
            Property.INSTANCE.writeProperties()
            AuthV4ProviderAdapter.allLogout(SignOutLogoutCallback(fApiName, listener))
        } else {
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.onSignOutFinish(resultApi, fApiName, listener)
        }
    }
}
