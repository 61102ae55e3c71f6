package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.app.AlertDialog
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl

/**
 * The terms screen: a plain dialog naming each agreement (with its address) and the buttons to
 * agree to all of them or to decline.
 */
class AuthV4AgreementView(
    activity: Activity,
    private val agreements: ArrayList<AuthV4Impl.Agreement>,
    private val listener: AuthV4AgreementDialogListener,
) {
    interface AuthV4AgreementDialogListener {
        fun onAgreementDeny(resultAPI: ResultAPI)
        fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, jsMessage: String)
    }

    private val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setMessage(agreements.joinToString("\n") { "${it.type}: ${it.url ?: it.scheme}" })
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok) { _, _ -> listener.onAgreementFinish(agreements, "") }
        .setNegativeButton(android.R.string.cancel) { _, _ ->
            listener.onAgreementDeny(ResultAPI(-6, ResultAPI.Code.AuthV4Cancel, "agreement declined"))
        }
        .create()

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    /** The back key declines. */
    fun onBackPressed(): Boolean {
        dialog.dismiss()
        listener.onAgreementDeny(ResultAPI(-6, ResultAPI.Code.AuthV4Cancel, "agreement declined"))
        return true
    }
}
