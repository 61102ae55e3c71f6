/*
 * Receives the agreement view's outcome and completes the waiting sign-in step. A deny resumes the
 * continuation with false, reports the failure and closes the activity. A finish parses the page's
 * optional JSON message into an under-13 flag and per-identifier hwIds switches, then hands the
 * agreement list and continuation to AuthV4Impl.onAgreementUiResult before closing the activity.
 */
package com.galvivo.authv4

import android.app.Activity

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4AgreementView
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl

import java.util.ArrayList

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import org.json.JSONObject

class AgreementViewListener(private val cont: CancellableContinuation<Boolean>, private val activity: Activity): AuthV4AgreementView.AuthV4AgreementDialogListener {
    override fun onAgreementDeny(resultAPI: ResultAPI) {
        // The caller is resumed with false before the failure is reported, and only if no other
        // path has already completed the continuation.
        if (cont.isActive) cont.resume(false)
        AuthV4Impl.onAgreementFail(resultAPI)
        activity.finish()
    }

    override fun onAgreementFinish(
        agreementList: ArrayList<AuthV4Impl.Agreement>,
        jsMessage: String
    ) {
        try {
            if (jsMessage.isNotBlank()) {
                val jsObject = JSONObject(jsMessage)
                LoggerImpl.iL(AuthV4.TAG, "[Setup. JS Interface] : \n${jsObject.toString(4)}")
                LoggerImpl.iR(AuthV4.TAG, "[Setup. JS Interface]")
                // optInt yields 0 for a missing or non-numeric key, so only an explicit 1 sets the
                // flag; nothing here ever clears it.
                if (jsObject.optInt("age_gate_u13") == 1) {
                    ConfigurationImpl.ageGateU13 = true
                }

                // Each absent key defaults to false, so a message like {"imei":true} turns imei on
                // and writes false for the other nine identifiers.
                Android.hwIds["androidId"] = jsObject.optBoolean("androidId", false)
                Android.hwIds["imei"] = jsObject.optBoolean("imei", false)
                Android.hwIds["advertisingId"] = jsObject.optBoolean("advertisingId", false)
                Android.hwIds["isLimitAdTracking"] = jsObject.optBoolean("isLimitAdTracking", false)
                Android.hwIds["vendorId"] = jsObject.optBoolean("vendorId", false)
                Android.hwIds["deviceToken"] = jsObject.optBoolean("deviceToken", false)
                Android.hwIds["deviceModel"] = jsObject.optBoolean("deviceModel", false)
                Android.hwIds["mdn"] = jsObject.optBoolean("mdn", false)
                Android.hwIds["mcc"] = jsObject.optBoolean("mcc", false)
                Android.hwIds["mnc"] = jsObject.optBoolean("mnc", false)
            }
        } catch (e: Exception) {
            // Malformed JSON fails in the constructor before any write, so hwIds and the age flag
            // keep their earlier values and the flow goes on.
            LoggerImpl.w(AuthV4.TAG, "[Setup. JS Interface Exception] : $e")
        }

        // Reached whether or not parsing succeeded, so the agreement result is handed on before
        // the activity finishes.
        AuthV4Impl.onAgreementUiResult(agreementList, cont)
        activity.finish()
    }
}
