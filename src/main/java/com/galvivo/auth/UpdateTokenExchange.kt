/*
 * Exchanges the authorization code from an update response for OAuth tokens, using the given
 * verifier. The request is awaited in the calling coroutine. On success both tokens are stored in
 * AuthAccount. On failure the login is finished with a -8 server-not-successful result on the main
 * dispatcher. Nothing is returned, so the outcome is seen through AuthAccount or the listener.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.protocol.logincenter.OauthToken
import com.galvivo.protocol.logincenter.Update
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateTokenExchange(
    private val update: Update,
    private val verifier: String,
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener
) {
    suspend operator fun invoke() {
        // The as cast throws ClassCastException if request() returns anything other than an
        // OauthToken.
        val response = (AuthNetwork.LoginCenter.exchangeCodeToToken(
            update.response.accountVid,
            update.response.authorizationCode,
            verifier
        ).request() as OauthToken).response

        if (response.isSuccess) {
            AuthAccount.accessToken = response.accessToken
            AuthAccount.refreshToken = response.refreshToken
        } else {
            // Switches to the main dispatcher so onLoginFinish and the listener run on the main
            // thread.
            withContext(Dispatchers.Main) {
                AuthImpl.onLoginFinish(
                    ResultAPI(
                        -8,
                        Code.AuthServerResponseNotSuccessful,
                        "${response.error}(${response.errno})"
                    ),
                    LoginType.ACCOUNT,
                    null,
                    null,
                    fApiName,
                    listener
                )
            }
        }
    }
}
