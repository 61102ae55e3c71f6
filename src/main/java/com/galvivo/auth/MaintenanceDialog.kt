package com.galvivo.auth

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

/**
 * The maintenance and blacklist notice: a plain dialog with the notice's title, message, button,
 * extra buttons and customer button. Pressing a button reports its action; a notice with a remaining
 * time counts it down and then reports TIMEOVER; closing it otherwise reports a dismiss.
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
        val remainingTime: Int = -1,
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

    /** Holds the countdown's view model while the dialog is up. */
    private val viewModelStore = ViewModelStore()

    /** The customer button takes the neutral place when it is free; it opens its link and the notice stays. */
    private val customerButtonShown = (model.exButtons?.size ?: 0) < 2 && !model.customerbutton.isNullOrBlank()

    private fun open(url: String?) {
        if (!url.isNullOrBlank()) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /** A button of the notice: an OPEN_URL button opens its address first; every button reports its action. */
    private fun onButton(dialog: DialogInterface, action: MaintenanceActionType, url: String?) {
        buttonPressed = true
        if (action == MaintenanceActionType.OPEN_URL) open(url)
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
            if (customerButtonShown) setNeutralButton(model.customerbutton, null)
        }
        .setOnDismissListener {
            viewModelStore.clear()
            if (!buttonPressed) listener.onDismiss(it)
        }
        .create()
        .apply { if (customerButtonShown) setOnShowListener { getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { open(model.customerlink) } } }

    init {
        // The remaining time counts down under the message; when it runs out the notice answers TIMEOVER and closes.
        if (model.remainingTime > 0) {
            val viewModel = ViewModelProvider(viewModelStore, MaintenanceViewModel.Factory(model))[MaintenanceViewModel::class.java]
            viewModel.remainingTime.observeForever { seconds ->
                if (seconds >= 0) {
                    dialog.setMessage("${model.message ?: ""}\n\n${DateUtils.formatElapsedTime(seconds.toLong())}")
                } else {
                    onButton(dialog, MaintenanceActionType.TIMEOVER, null)
                    dialog.dismiss()
                }
            }
            viewModel.updateRemainingTime()
        }
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
