/*
 * Reports a cancelled login-center selection once the logout dialog returns, whatever its result
 * or data. It resets loginType to AUTO and clears the in-progress flag. It then sends -6
 * AuthCanceled as a GUEST login with no account and finishes the hosting activity.
 */
package com.galvivo.auth

import android.app.Activity

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.logger.LoggerImpl

import org.json.JSONObject

class LoginSelectionCanceledListener(
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener,
    private val activity: Activity,
) : SocialHive.ShowHiveDialogDataListener {
    override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
        LoggerImpl.w(AuthDataInterface.TAG, "[selectLogin] webView select error (canceled)")
        AuthImpl.loginType = AuthDataInterface.LoginType.AUTO
        AuthImpl.isLoginInProgress = false

        val data = ResultAPI(
            -6,
            ResultAPI.Code.AuthCanceled,
            "[selectLogin] webView select error (canceled)"
        )
        AuthImpl.onLoginFinish(data, AuthDataInterface.LoginType.GUEST, null, null, fApiName, listener)
        activity.finish()
    }
}
