/*
 * Resumes a suspended provision step when the maintenance dialog closes: with true if it was
 * closed without a button, or with false after a button action, which is first passed to
 * AuthV4Impl.onMaintenanceFail.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.auth.MaintenanceDialog
import kotlinx.coroutines.CancellableContinuation

/** Maintenance failure listener for provision. */
internal class ProvisionMaintenanceDismissListener(
    private val cont: CancellableContinuation<Boolean>,
) : MaintenanceDialog.OnDismissListener {

    /** 닫기를 누른 경우. */
    override fun onDismiss(dialog: DialogInterface) {
        // Resumes only while the continuation is active, since resuming an already-resumed
        // continuation throws.
        if (cont.isActive) {
            cont.resumeWith(Result.success(true))
        }
    }

    /** 버튼을 누른 경우. */
    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        // The failure handler runs even when the waiting coroutine is no longer active.
        AuthV4Impl.onMaintenanceFail(buttonAction)

        if (cont.isActive) {
            cont.resumeWith(Result.success(false))
        }
    }
}
