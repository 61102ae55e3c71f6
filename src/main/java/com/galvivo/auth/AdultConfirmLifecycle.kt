/*
 * Hosts an adult-confirmation view inside an activity lifecycle. onCreate builds and shows the
 * view, back presses go to the view, and onDestroy dismisses it. onCreate must run first, because
 * adultConfirmView is lateinit.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle

import com.galvivo.ui.OnActivityLifecycle

class AdultConfirmLifecycle(
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthAdultConfirmListener
) : OnActivityLifecycle() {

    lateinit var adultConfirmView: AdultConfirmView

    override fun onBackPressed(): Boolean {
        return adultConfirmView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        adultConfirmView = AdultConfirmView(activity, AdultConfirmViewListener(fApiName, listener, activity))
        adultConfirmView.show()
    }

    override fun onDestroy(activity: Activity) {
        // Skips the dismiss when finish was already called on this lifecycle.
        if (isCalledFinish.not()) {
            adultConfirmView.dismiss()
        }
        super.onDestroy(activity)
    }
}
