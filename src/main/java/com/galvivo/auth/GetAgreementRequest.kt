/*
 * Turns the get-agreement network callback into a suspending call. When the callback arrives, it
 * records the SDK-begin funnel and stores a non-blank review URL in persistent properties. It then
 * resumes with the response body.
 */
package com.galvivo.auth

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetAgreement
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class GetAgreementRequest {
    suspend operator fun invoke(
    ) : GetAgreement.GetAgreementResponse = suspendCancellableCoroutine { continuation ->
        LoggerImpl.i(AuthDataInterface.TAG, "[requestGetAgreement (initialize flow 3). 약관 정보 요청]")

        AuthNetwork.ActiveUser.getAgreement()
            .request { result ->
                // <!-- Log & Analytics. 로그 & 해석. 처음 (3)
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SDK_BEGIN)
                // Log & Analytics. 로그 & 해석. 처음 (3) -->

                if (result.response.agreement_review_url.isNotBlank()) {
                    // Blank URLs are skipped, so any value stored earlier is kept. writeProperties
                    // follows setValue to persist the change.
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_REVIEW_URL, result.response.agreement_review_url)
                    Property.INSTANCE.writeProperties()
                }
                // Resumes with the response whatever its contents, so callers must check its
                // fields themselves.
                continuation.resume(result.response)
            }

    }
}
