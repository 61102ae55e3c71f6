/*
 * Finishes an account login with the current account and code 0. It reports RefundUser when the
 * server errno is 2300 and Success otherwise, both with the given message.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.AuthLoginListener
import com.galvivo.protocol.logincenter.Login

internal fun reportLoginResult(
    login: Login,
    logMsg: String,
    fApiName: String,
    listener: AuthLoginListener?
) {
    AuthImpl.onLoginFinish(
        if (login.response.errno == 2300) ResultAPI(0, ResultAPI.Code.RefundUser, logMsg) else ResultAPI(0, ResultAPI.Code.Success, logMsg),
        AuthDataInterface.LoginType.ACCOUNT,
        AuthImpl.currentAccount,
        null,
        fApiName, listener
    )
}
