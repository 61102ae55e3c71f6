package com.galvivo.auth

import android.app.Activity
import android.os.Bundle

import com.galvivo.social.SocialDialog
import com.galvivo.ui.OnActivityLifecycle

class AuthImplShowLoginSelection1OnProfile11OnCreate1OnWebViewFinish1(
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener,
) : OnActivityLifecycle() {
    /**
     * Used when the selection webview returned nothing. The dialog's listener reports the cancel
     * and finishes this activity.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        SocialDialog.logoutHive(
            activity,
            AuthImplShowLoginSelection1OnProfile11OnCreate1OnWebViewFinish1OnCreate1(fApiName, listener, activity)
        ).show()
    }
}
