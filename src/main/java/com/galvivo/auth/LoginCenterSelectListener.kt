/*
 * Receives the login-center web view's choice. A null or blank choice counts as a cancel and opens
 * a UI activity running LoginSelectionCanceledLifecycle. Any other value goes to
 * AuthImpl.requestUpdate. The hosting activity is finished either way.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent

import com.galvivo.HiveActivity
import com.galvivo.social.SocialHiveImpl
import com.galvivo.ui.HiveUiActivity

class LoginCenterSelectListener(
    private val listener: AuthDataInterface.AuthLoginListener,
    private val fApiName: String,
    private val activity: Activity
) : LoginCenterSelectDialog.AuthLoginCenterSelectDialogListener {
    override fun onWebViewFinish(select: String?) {
        if (select.isNullOrBlank()) {
            val intent = Intent().apply {
                // The background-clear extra is set only while authDialogClear is false.
                if (!SocialHiveImpl.authDialogClear) {
                    putExtra("hive_ui_clear_background", true)
                }
            }

            HiveUiActivity.launch(
                HiveActivity.recentActivity,
                intent,
                LoginSelectionCanceledLifecycle(fApiName, listener)
            )
        } else {
            AuthImpl.requestUpdate(select, listener, fApiName)
        }

        activity.finish()
    }
}
