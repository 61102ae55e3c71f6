/*
 * Finishes a guest login by trading the authorization code from the GuestLogin response, together
 * with the PKCE verifier, for an OAuth token. The token request runs on the caller's dispatcher,
 * and only the result report is switched to Dispatchers.Main. On success the tokens, guest
 * identifiers and session key are stored, the account keys are blanked, and the current account is
 * set before a GUEST result is reported. On failure nothing is stored, and the server's error text
 * is reported with code -8.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.protocol.logincenter.OauthToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun completeGuestLogin(
    login: GuestLogin,
    verifier: String,
    did: String,
    fApiName: String,
    listener: AuthDataInterface.AuthLoginListener
) {
    val authorizationCode = login.response.authorizationCode
    val request =
        AuthNetwork.LoginCenter.exchangeCodeToToken(
            login.response.guestVid,
            authorizationCode,
            verifier
        )
    val token = request.request() as OauthToken

    if (token.response.isSuccess) {
        AuthAccount.accessToken = token.response.accessToken
        AuthAccount.refreshToken = token.response.refreshToken

        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, login.response.guestVid)
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "v1")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, login.response.guestSessionkey)

        // Blanking the account keys leaves the guest as the only stored identity, and
        // writeProperties persists only after all six values are set.
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        Property.INSTANCE.writeProperties()

        val message = "[Login] [internalGuestLogin] success"
        LoggerImpl.i(AuthDataInterface.TAG, message)
        // The stored login type is AUTO even though the report below names LoginType.GUEST.
        AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
        AuthImpl.currentAccount = AuthDataInterface.Account(
            login.response.guestVid,
            null,
            did,
            login.response.guestSessionkey
        )
        AuthImpl.isLoginInProgress = false

        withContext(Dispatchers.Main) {
            val code: ResultAPI.Code
            // errno 2300 marks a refunded user
            val resultAPI = if (login.response.errno == 2300) {
                code = ResultAPI.Code.RefundUser
                // Both branches report 0, so a refunded user is still a successful login that
                // differs only by its code.
                ResultAPI(0, code, message)
            } else {
                code = ResultAPI.Code.Success
                ResultAPI(0, code, message)
            }

            AuthImpl.onLoginFinish(
                resultAPI,
                AuthDataInterface.LoginType.GUEST,
                AuthImpl.currentAccount,
                null,
                fApiName,
                listener
            )
        }
    } else {
        withContext(Dispatchers.Main) {
            val code: ResultAPI.Code = ResultAPI.Code.AuthServerResponseNotSuccessful
            // For example, error "invalid_grant" with errno 400 gives the message
            // "invalid_grant(400)".
            val msg: String = token.response.error + "(" + token.response.errno + ")"
            val resultAPI = ResultAPI(
                -8,
                code,
                msg
            )

            AuthImpl.onLoginFinish(
                resultAPI,
                AuthDataInterface.LoginType.GUEST,
                null,
                null,
                fApiName,
                listener
            )
        }
    }
}
