package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

/**
 * The maintenance and blacklist notice: a plain dialog with the notice's title, message, button
 * and extra buttons. Pressing a button reports its action; closing it otherwise reports a dismiss.
 */
class MaintenanceDialog(private val activity: Activity, model: MaintenanceModel, private val listener: OnDismissListener) {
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

    /** A button of the notice: an OPEN_URL button opens its address first; every button reports its action. */
    private fun onButton(dialog: DialogInterface, action: MaintenanceActionType, url: String?) {
        buttonPressed = true
        if (action == MaintenanceActionType.OPEN_URL && !url.isNullOrBlank()) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        listener.onDismissWithButtonAction(dialog, action)
    }

    private val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setTitle(model.title)
        .setMessage(model.message)
        .setPositiveButton(model.button) { dialog, _ -> onButton(dialog, model.action, model.link) }
        .apply {
            // The extra buttons, at most two beside the notice's own.
            model.exButtons?.getOrNull(0)?.let { extra -> setNegativeButton(extra.button) { dialog, _ -> onButton(dialog, extra.action, extra.url) } }
            model.exButtons?.getOrNull(1)?.let { extra -> setNeutralButton(extra.button) { dialog, _ -> onButton(dialog, extra.action, extra.url) } }
        }
        .setOnDismissListener { if (!buttonPressed) listener.onDismiss(it) }
        .create()

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
