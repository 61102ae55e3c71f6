/*
 * Runs the account login dialog inside a host activity and turns its outcome into the next login
 * step. onCreate builds and shows the dialog. The dialog's data callback does one of two things:
 * it ends the login with an error result through AuthImpl.onLoginFinish, or, on success, it starts
 * a PKCE login request. That request's LoginRequestCallback receives the api name, the listener,
 * the original intent and the code verifier. Every outcome path finishes the activity.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.core.Crypto
import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialDialog
import com.galvivo.social.SocialHiveImpl
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

class InternalAccountLogin(
    private val fApiName: String,
    private val listener: AuthDataInterface.AuthLoginListener,
    private val intent: Intent
) : OnActivityLifecycle() {

    /**
     * Assigned only in onCreate, so onBackPressed or onDestroy running before it would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var socialDialog: SocialDialog

    override fun onBackPressed(): Boolean {
        return socialDialog.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        socialDialog = SocialDialog.loginHive(
            activity,
            SocialHiveImpl.authDialogClear,
            object : SocialHive.ShowHiveDialogDataListener {
                override fun onShowHiveDialogWithData(
                    loginHiveResult: ResultAPI,
                    jsonData: JSONObject?
                ) {
                    LoggerImpl.d("internalAccountLogin onShowHiveDialogWithData loginHiveResult $loginHiveResult")
                    LoggerImpl.dL("internalAccountLogin onShowHiveDialogWithData jsonData $jsonData")
                    LoggerImpl.dR("internalAccountLogin onShowHiveDialogWithData jsonData")
                    var needGuestLogin = false
                    try {
                        // A null jsonData or a missing key both leave needGuestLogin false, and
                        // any exception while reading it is swallowed with the same default.
                        needGuestLogin = jsonData?.optBoolean("needGuestLogin") ?: false
                    } catch (_: Exception) {
                    }
                    // There are three outcomes: success with the guest flag ends with
                    // AuthNetworkErrorGuestLogin, plain success continues to the server request,
                    // and any failure is reported as a cancellation.
                    if (loginHiveResult.isSuccess) {
                        if (needGuestLogin) {
                            val message =
                                "[Login] [internalAccountLogin] login error need guest login."
                            LoggerImpl.w(AuthDataInterface.TAG, message)
                            AuthImpl.isLoginInProgress = false
                            val result = ResultAPI(
                                -5,
                                ResultAPI.Code.AuthNetworkErrorGuestLogin,
                                message
                            )
                            AuthImpl.onLoginFinish(
                                result,
                                AuthDataInterface.LoginType.ACCOUNT,
                                null,
                                null,
                                fApiName,
                                listener
                            )
                            activity.finish()
                            // Returning here keeps the PKCE request from starting and skips the
                            // shared finish below, so this path finishes the activity only once.
                            return
                        }
                        // The verifier goes only to the callback, while its derived challenge is
                        // sent with the login request, so the later token exchange can present the
                        // matching verifier.
                        val codeVerifier = Crypto.generateCodeVerifier()
                        val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)

                        AuthNetwork.LoginCenter
                            .login(codeChallenge)
                            .request(
                                LoginRequestCallback(
                                    fApiName,
                                    listener,
                                    intent,
                                    codeVerifier
                                )
                            )
                    } else {
                        val message =
                            "[Login] [internalAccountLogin] Hive Login canceled : $loginHiveResult"
                        LoggerImpl.w(AuthDataInterface.TAG, message)
                        AuthImpl.isLoginInProgress = false
                        val result = ResultAPI(
                            -6,
                            ResultAPI.Code.AuthHIVESocialLoginCancelled,
                            message
                        )
                        AuthImpl.onLoginFinish(
                            result,
                            AuthDataInterface.LoginType.ACCOUNT,
                            null,
                            null,
                            fApiName,
                            listener
                        )
                    }
                    // Both the cancellation branch and the request branch reach this line, so on
                    // success the activity is finished as soon as the request call returns.
                    activity.finish()
                }
            }
        )
        socialDialog.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            socialDialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
