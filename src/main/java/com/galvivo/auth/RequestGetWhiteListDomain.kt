/*
 * Suspends the caller until the active-user whitelist-domain request answers.
 * WhiteListDomainCallback holds the continuation, so it decides the returned Boolean or the
 * exception.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun AuthImpl.requestGetWhiteListDomain() :Boolean{
    LoggerImpl.i(AuthV4.TAG, "[requestGetWhiteListDomain (initialize flow 2). provision/get-whitelist-domain 통신]")
    return suspendCancellableCoroutine { continuation ->
        AuthNetwork.ActiveUser.getWhiteListDomainByActiveUser(
            WhiteListDomainCallback(
                continuation
            )
        )
    }
}
