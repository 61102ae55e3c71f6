/*
 * Routes the result of signing in through an identity provider. On success it saves the player and
 * any token, then uploads the profile through the same provider before sign-in finishes. Error
 * code -12 logs the provider out and shows the blacklist dialog, and -9 clears the in-progress
 * flag and signs out. Other failures finish sign-in directly.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.protocol.authv4.SignInIdp

internal class SignInProviderCallback(private val provider: AuthV4ProviderAdapter, private val fApiName : String, private val listener: AuthV4.AuthV4SignInListener?
) : Function4<ResultAPI, SignInIdp, AuthV4.PlayerInfo?, String?, Unit> {
    override fun invoke(result: ResultAPI, signInIdp: SignInIdp, playerInfo: AuthV4.PlayerInfo?, authToken: String?) {
        if(result.isSuccess && playerInfo != null) {
            AuthV4Account.writePlayerInfo(playerInfo)
            if (authToken != null) {
                AuthV4Account.writeToken(playerInfo.accessToken, authToken)
            }

            AuthV4Impl.uploadProfile(playerInfo, provider, SignInProviderFinishCallback(result, playerInfo, fApiName, listener))
        }else if (result.errorCode == -12) {
            // The provider session is logged out before the dialog opens, and the logout result is
            // only logged.
            provider.logout(ProviderLogoutLogger())
            // blacklist popup
            AuthV4Network.showBlacklistDialog(
                signInIdp.response, result,
                SignInProviderBlacklistCallback(playerInfo, fApiName, listener)
            )
        } else if(result.errorCode == -9){
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.signOut(SignInProviderSignOutCallback(listener, result))
        } else {
            AuthV4Impl.onSignInFinish(result,playerInfo,fApiName,listener)
        }
    }
}
