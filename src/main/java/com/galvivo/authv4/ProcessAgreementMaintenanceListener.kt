/*
 * Continues agreement handling once a maintenance dialog closes. A plain dismiss passes the stored
 * GetAgreement response and continuation to AuthV4Impl.processAgreement, while a button dismissal
 * reports the action and resumes with false.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.protocol.provision.GetAgreement
import kotlinx.coroutines.CancellableContinuation

internal class ProcessAgreementMaintenanceListener(
    private val responseProvisionGetAgreement: GetAgreement.GetAgreementResponse?,
    private val cont: CancellableContinuation<Boolean>
) : MaintenanceDialog.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        // With a null response the method returns at once, so processAgreement is skipped and the
        // continuation is not resumed here.
        AuthV4Impl.processAgreement(responseProvisionGetAgreement ?: return, cont)
    }

    override fun onDismissWithButtonAction(
        dialog: DialogInterface,
        buttonAction: MaintenanceDialog.MaintenanceActionType
    ) {
        AuthV4Impl.onMaintenanceFail(buttonAction)
        if (cont.isActive) {
            cont.resumeWith(kotlin.Result.success(false))
        }
    }

}
