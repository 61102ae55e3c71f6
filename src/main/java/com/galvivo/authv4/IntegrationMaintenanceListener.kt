/*
 * Maps the two ways a maintenance dialog can close onto a suspended Boolean result: a plain
 * dismiss resumes with true, while a button dismissal reports the action through
 * AuthV4Impl.onMaintenanceFail and resumes with false.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.auth.MaintenanceDialog
import kotlinx.coroutines.CancellableContinuation

internal class IntegrationMaintenanceListener(
    private val cont: CancellableContinuation<Boolean>
) : MaintenanceDialog.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        if (cont.isActive) {
            cont.resumeWith(kotlin.Result.success(true))
        }
    }

    override fun onDismissWithButtonAction(
        dialog: DialogInterface,
        buttonAction: MaintenanceDialog.MaintenanceActionType
    ) {
        // The failure is reported before the continuation is resumed with false.
        AuthV4Impl.onMaintenanceFail(buttonAction)
        if (cont.isActive) {
            cont.resumeWith(kotlin.Result.success(false))
        }
    }

}
