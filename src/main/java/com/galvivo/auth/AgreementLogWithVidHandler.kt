/*
 * Handles the agreement response: on success it stores currentLoginVid as the agreement vid, and
 * otherwise it logs a warning.
 */
package com.galvivo.auth

import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.Agreement

internal object AgreementLogWithVidHandler : (Agreement) -> Unit {
    override fun invoke(it: Agreement) {
        if (it.response.isSuccess) {
            AuthImpl.setAgreementVidInfo(AuthImpl.currentLoginVid)
        } else {
            // error
            LoggerImpl.w(AuthDataInterface.TAG, "[Agreement] request failed : ${it.response.result}")
        }
        // Cleared on both paths, so each request consumes the vid once.
        AuthImpl.currentLoginVid = ""
    }
}
