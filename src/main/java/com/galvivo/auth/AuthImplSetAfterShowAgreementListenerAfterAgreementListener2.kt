package com.galvivo.auth

import kotlinx.coroutines.h_2

// setAfterShowAgreementListener
class AuthImplSetAfterShowAgreementListenerAfterAgreementListener2 : AuthImpl.AfterAgreementListener {
    /**
     * The handler is suspend and this callback is not, so the handler is run in
     * AuthImpl.initializeScope.
     */
    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        h_2.d(AuthImpl.initializeScope, null, null) {
            authImplSetAfterShowAgreementListenerAfterAgreementListener2OnAgreementUIFinish1(
                resultCode, isAgreementSuccess
            )
        }
    }
}
