/*
 * Maps the two ways a maintenance dialog can close onto a suspended Boolean result: a plain
 * dismiss resumes with true, while a button dismissal reports the action through
 * AuthV4Impl.onMaintenanceFail and resumes with false.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.auth.MaintenanceDialog
import kotlinx.coroutines.CancellableContinuation

internal class BlockedCountryMaintenanceListener(
    private val cont: CancellableContinuation<Boolean>
) : MaintenanceDialog.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        // Guarded so a completed continuation is never resumed twice.
        if (cont.isActive) {
            cont.resumeWith(Result.success(true))
        }
    }

    override fun onDismissWithButtonAction(
        dialog: DialogInterface,
        buttonAction: MaintenanceDialog.MaintenanceActionType
    ) {
        AuthV4Impl.onMaintenanceFail(buttonAction)
        if (cont.isActive) {
            cont.resumeWith(Result.success(false))
        }
    }

}
