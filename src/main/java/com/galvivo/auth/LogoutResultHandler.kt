/*
 * Handles a logout reply by wiping the stored guest and account sessions and the auth token, then
 * reports success through onLogoutFinish. The reply's contents are never read, so the same path
 * runs whatever the server returned. When the current account has a non-blank uid, the report
 * waits for a logout dialog shown inside a HiveUiActivity; otherwise it is made at once. Both
 * paths clear currentAccount and reset loginType to ACCOUNT before the callback.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.Logout
import com.galvivo.social.SocialDialog
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * 로그아웃 결과 처리 핸들러
 */
private class LogoutResultHandler(private val fApiName: String, private val listener: AuthDataInterface.AuthLogoutListener): (Logout) -> Unit {
    override fun invoke(it: Logout) {
        // session 초기화
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")

        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
        Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
        Property.INSTANCE.writeProperties()

        // 인증 토큰 정보 초기화
        AuthAccount.removeToken()

        // 이전 계정이 있는 경우에만 Hive Ui Activity를 실행한다.
        var prevAccountExists = false
        // The flag stays false when there is no current account, when its uid is null, or when the
        // uid is blank, such as " ".
        AuthImpl.currentAccount?.let { account->
            account.uid?.let { uid->
                if (uid.isNotBlank()) {
                    prevAccountExists = true
                }
            }
        }

        if (prevAccountExists) {
            val dataIntent = Intent()
            dataIntent.putExtra("hive_ui_activity_window_resize_on_keyboard", true)
            HiveUiActivity.launch(HiveActivity.getRecentActivity(), dataIntent, object : OnActivityLifecycle() {
                // The dialog is assigned in onCreate. onBackPressed and onDestroy both read it and
                // would throw UninitializedPropertyAccessException if they ran before onCreate.
                lateinit var socialDialog: SocialDialog
                override fun onBackPressed(): Boolean {
                    return socialDialog.onBackPressed()
                }
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    socialDialog = SocialDialog.logoutHive(activity, object: SocialHive.ShowHiveDialogDataListener{
                        // Whatever result the dialog delivers, logout is reported as success, and
                        // the hosting activity is finished afterwards.
                        override fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?) {
                            AuthImpl.currentAccount = null
                            AuthImpl.loginType = AuthDataInterface.LoginType.ACCOUNT
                            AuthImpl.onLogoutFinish(ResultAPI(0, ResultAPI.Code.Success, "[logout] success"), fApiName, listener)
                            activity.finish()
                        }
                    })
                    socialDialog.show()
                }

                override fun onDestroy(activity: Activity) {
                    // The dialog is dismissed only when isCalledFinish returns false, and this
                    // happens before the base onDestroy runs.
                    if(!isCalledFinish()) {
                        socialDialog.dismiss()
                    }
                    super.onDestroy(activity)
                }
            })
        } else {
            // 이전 계정이 없는 경우에는 HiveUiActivity를 실행하지 않는다.
            // 현재 계정 삭제
            AuthImpl.currentAccount = null
            // 로그인 타입 초기화
            AuthImpl.loginType = AuthDataInterface.LoginType.ACCOUNT
            // 로그아웃 Callback 처리
            AuthImpl.onLogoutFinish(ResultAPI(0, ResultAPI.Code.Success, "[logout] success"), fApiName, listener)
        }
    }
}
