/*
 * Carries a maintenance dialog's dismissal back into the agreement step. A plain dismiss passes
 * the same continuation on to agreement processing, while a button-driven dismiss reports the
 * maintenance failure and resumes the caller with false.
 */
package com.galvivo.authv4

import android.content.DialogInterface

import com.galvivo.auth.MaintenanceDialog
import com.galvivo.protocol.provision.GetAgreement

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class AgreementMaintenanceDismissListener(private val responseProvisionGetAgreement: GetAgreement.GetAgreementResponse, private val cont: CancellableContinuation<Boolean>): MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        AuthV4Impl.processAgreement(responseProvisionGetAgreement, cont)
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        AuthV4Impl.onMaintenanceFail(buttonAction)
        // The isActive check stops a second resume of an already completed continuation, which
        // would throw.
        if (cont.isActive) cont.resume(false)
    }
}
