/*
 * Suspends until the whitelist-domain callback arrives, then resumes with true and ignores both
 * result and response. Callers therefore cannot learn from the return value that the request
 * failed.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class WhiteListDomainRequest {
    suspend operator fun invoke(
    ) : Boolean = suspendCancellableCoroutine { continuation ->
        LoggerImpl.i(AuthV4.TAG, "[requestGetWhiteListDomain (initialize flow 2). provision/get-whitelist-domain 통신]")
        AuthNetwork.ActiveUser.getWhiteListDomainByActiveUser { result, response ->
            // ㅋ 이거 항상 성공한다.
            continuation.resume(true)
        }
    }
}
