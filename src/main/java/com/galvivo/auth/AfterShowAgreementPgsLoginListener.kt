/*
 * Hands the agreement UI's finish callback to AuthImpl.initializeScope, which runs
 * pgsLoginAfterAgreement with the same result code and flag.
 */
package com.galvivo.auth

import kotlinx.coroutines.launch

// setAfterShowAgreementListener
class AfterShowAgreementPgsLoginListener : AuthImpl.AfterAgreementListener {
    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        AuthImpl.initializeScope.launch {
            pgsLoginAfterAgreement(
                resultCode, isAgreementSuccess
            )
        }
    }
}
