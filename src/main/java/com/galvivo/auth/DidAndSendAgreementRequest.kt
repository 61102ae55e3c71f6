/*
 * Suspends the initialize flow while the agreement outcome is handled. It signals the lifecycle,
 * tells any user-agree listener 0, and then takes one of two paths. It either ends initialization
 * with a failure and resumes with -99, or it passes the continuation to AuthVerifier inside
 * AgreementVerifiedCallback, which leaves the resume to that path.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class DidAndSendAgreementRequest(
    private val isAgreementSuccess: Boolean
) {
    suspend operator fun invoke(
    ) : Int = suspendCancellableCoroutine { continuation ->
        LoggerImpl.i(AuthDataInterface.TAG, "requestDidAndSendAgreement")

        HiveLifecycle.onAgreement()

        // The listener is nullable and gets 0 on both paths, even when the agreement was declined.
        AuthImpl.userAgreeListener?.onUserAgreeResult(0)

        // A declined agreement ends initialization when the exit event is enabled
        if (ConfigurationImpl.exitEventEnabled && isAgreementSuccess.not()) {
            // State is reset before onInitializeFail, so the failure is reported after memory is
            // cleared.
            AuthImpl.memoryReset()
            AuthImpl.onInitializeFail(
                ResultAPI(
                    -17,
                    ResultAPI.Code.AuthAgreementFail_DoExit,
                    ""
                )
            )
            // Resumes with -99 only on this exit path, after the failure has already been
            // reported.
            continuation.resume(-99)

        } else {
            AuthVerifier.verifier(AgreementVerifiedCallback(continuation))
        }

    }
}
