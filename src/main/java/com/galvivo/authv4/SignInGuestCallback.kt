/*
 * Routes the result of a guest sign-in. Success with a player saves the player and any returned
 * token, then finishes sign-in. Error code -12 shows the blacklist dialog, and -9 clears the
 * in-progress flag and signs out. Any other outcome resets the in-memory account state and
 * finishes sign-in with the failure.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.protocol.authv4.SignIn

internal class SignInGuestCallback(private val fApiName : String, private val listener: AuthV4.AuthV4SignInListener?) : Function4<ResultAPI, SignIn, AuthV4.PlayerInfo?, String?, Unit> {
    override fun invoke(result: ResultAPI, signIn: SignIn, playerInfo: AuthV4.PlayerInfo?, authToken: String?) {
        if(result.isSuccess && playerInfo != null) {
            AuthV4Account.writePlayerInfo(playerInfo)
            if(authToken != null) {
                // The token is stored against the player's access token only when the server
                // returned one.
                AuthV4Account.writeToken(playerInfo.accessToken, authToken)
            }
            AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
        }else if (result.errorCode == -12) {
            AuthV4Network.showBlacklistDialog(
                signIn.response,
                result,
                SignInGuestBlacklistCallback(fApiName, result, playerInfo, listener)
            )
        }else if(result.errorCode == -9){
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.signOut(SignInGuestSignOutCallback(listener,result))
        }else{
            AuthV4Account.memoryReset()
            AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
        }
    }
}
