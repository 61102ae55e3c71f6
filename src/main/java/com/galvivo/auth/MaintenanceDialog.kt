package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface

/**
 * The maintenance and blacklist notice: a plain dialog with the notice's title, message and
 * button. Pressing the button reports its action; closing it otherwise reports a dismiss.
 */
class MaintenanceDialog(activity: Activity, model: MaintenanceModel, listener: OnDismissListener) {
    enum class MaintenanceActionType { EXIT, TIMEOVER, OPEN_URL, DONE, UNDEFINED }

    enum class MaintenanceDialogType { MAINTENANCE, BLACKLIST }

    class MaintenanceExtraButton(val action: MaintenanceActionType, val url: String?, val button: String?)

    class MaintenanceModel(
        val title: String?,
        val message: String?,
        val htmlMessage: String?,
        val button: String?,
        val action: MaintenanceActionType,
        val link: String?,
        val linkClass: Int = -1,
        val customerbutton: String? = null,
        val customerlink: String? = null,
        val startDate: String? = null,
        val endDate: String? = null,
        val exButtons: ArrayList<MaintenanceExtraButton>? = null,
        val type: MaintenanceDialogType = MaintenanceDialogType.MAINTENANCE,
    )

    interface OnDismissListener {
        fun onDismiss(dialog: DialogInterface)
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceActionType)
    }

    private var buttonPressed = false

    private val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setTitle(model.title)
        .setMessage(model.message)
        .setPositiveButton(model.button) { dialog, _ ->
            buttonPressed = true
            listener.onDismissWithButtonAction(dialog, model.action)
        }
        .setOnDismissListener { if (!buttonPressed) listener.onDismiss(it) }
        .create()

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
