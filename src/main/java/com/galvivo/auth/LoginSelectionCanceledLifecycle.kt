/*
 * When its activity is created, it shows the logout dialog from SocialDialog.logoutHive and wires
 * the dialog's result to LoginSelectionCanceledListener.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle

import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

class LoginSelectionCanceledLifecycle(
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener,
) : OnActivityLifecycle() {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        SocialDialog.logoutHive(
            activity,
            LoginSelectionCanceledListener(fApiName, listener, activity)
        ).show()
    }
}
