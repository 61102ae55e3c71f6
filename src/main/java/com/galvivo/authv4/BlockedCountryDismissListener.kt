/*
 * Turns the blocked-country dialog's dismissal into a yes/no answer for a suspended caller. A
 * plain dismiss resumes with true, while a button-driven dismiss reports the maintenance failure
 * and resumes with false.
 */
package com.galvivo.authv4

import android.content.DialogInterface

import com.galvivo.auth.MaintenanceDialog

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

class BlockedCountryDismissListener(private val cont: CancellableContinuation<Boolean>): MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        if (cont.isActive) cont.resume(true)
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        AuthV4Impl.onMaintenanceFail(buttonAction)
        if (cont.isActive) cont.resume(false)
    }
}
