/*
 * Binds an agreement view to a host activity's lifecycle. onCreate builds and shows the view with
 * a listener that owns the continuation, back presses are routed to the view, and onDestroy
 * dismisses it unless isCalledFinish is set.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle

import com.galvivo.authv4.webviewflow.AuthV4AgreementView
import com.galvivo.ui.OnActivityLifecycle

import java.util.ArrayList

import kotlinx.coroutines.CancellableContinuation

class AgreementViewLifecycle(private val agreementArrayList: ArrayList<AuthV4Impl.Agreement>, private val cont: CancellableContinuation<Boolean>): OnActivityLifecycle() {
    /**
     * Assigned only in onCreate, so onDestroy and onBackPressed depend on onCreate having run
     * first.
     */
    lateinit var authV4AgreementView: AuthV4AgreementView

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4AgreementView = AuthV4AgreementView(activity, agreementArrayList, AgreementViewListener(cont, activity))
        authV4AgreementView.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            authV4AgreementView.dismiss()
        }
        super.onDestroy(activity)
    }

    override fun onBackPressed(): Boolean {
        return authV4AgreementView.onBackPressed()
    }
}
