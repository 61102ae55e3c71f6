/*
 * Ends an account login whose token exchange the server rejected. It reports code -8,
 * AuthServerResponseNotSuccessful, with the error text followed by errno in brackets. No account
 * or extra data is passed.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.AuthLoginListener
import com.galvivo.protocol.logincenter.OauthToken.OauthTokenResponse

internal fun reportExchangeFailure(
    exchangeResponse: OauthTokenResponse,
    fApiName: String,
    listener: AuthLoginListener?
) {
    val curResult = ResultAPI(
        -8, ResultAPI.Code.AuthServerResponseNotSuccessful,
        exchangeResponse.error + "(" + exchangeResponse.errno + ")"
    )
    AuthImpl.onLoginFinish(
        curResult, AuthDataInterface.LoginType.ACCOUNT, null, null, fApiName, listener
    )
}
