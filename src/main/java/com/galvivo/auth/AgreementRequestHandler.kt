/*
 * Resumes a suspended coroutine with an agreement status. It resumes with 1 when the stored log is
 * already completed or on hold, and no request is sent; otherwise it resumes with 0 once the
 * server agreement request answers.
 */
package com.galvivo.auth

import com.galvivo.base.Property
import com.galvivo.protocol.activeuser.Agreement
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 동의항목 요청 핸들러
 */
private class AgreementRequestHandler(private val cont: CancellableContinuation<Int>): () -> Unit {
    override fun invoke() {
        val savedAgreementLog = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_LOG_PROPERTY)
        // 이미 수집되었거나 보류된 동의정보인 경우 요청 없이 바로 결과 회신
        if(savedAgreementLog == AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED || savedAgreementLog == AuthKeys.AGREEMENT_LOG_VALUE_HOLD){
            cont.resume(1)
        }else{
            AuthNetwork.ActiveUser.agreement().request { it: Agreement ->
                if (it.response.isSuccess()) {
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_PRIVACY_STATE, AuthKeys.AGREEMENT_PRIVACY_VALUE_COMPLETED)
                    Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, AuthKeys.AGREEMENT_LOG_VALUE_COMPLETED)
                    Property.INSTANCE.writeProperties()
                }
                // This line runs on failure too, so 0 only means a request was made. The two
                // stored flags are written first only when the request succeeds.
                cont.resume(0)
            }
        }
    }
}
