/*
 * Turns a pre-login reply into a JSON summary for a PreLoginListener. The login type is ACCOUNT
 * only for a successful response with non-blank vid, platform and uid, and that case also persists
 * IS_AUTHORIZED as true; otherwise the type is GUEST. The guest and account session keys passed in
 * are added to the JSON.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.PreLogin
import org.json.JSONObject

/**
 * 로그인 타입 정보 처리 핸들러(v1용)
 */
private class ProcessLoginTypeSdkV1Handler(private val listener: AuthImpl.PreLoginListener, private val localIsAuthorized: Boolean, private val guestSessionkey: String, private val accountSessionkey: String): (PreLogin) -> Unit {
    override fun invoke(it: PreLogin) {
        if (it.response.result.isSuccess()) {
            var loginType: AuthDataInterface.LoginType
            if (it.response.isSuccess()) {
                if (it.response.vid.isNullOrBlank() || it.response.platform.isNullOrBlank() || it.response.uid.isNullOrBlank()) {
                    loginType = AuthDataInterface.LoginType.GUEST
                } else {
                    loginType = AuthDataInterface.LoginType.ACCOUNT
                    Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                    Property.INSTANCE.writeProperties()
                }
            } else {
                loginType = AuthDataInterface.LoginType.GUEST
            }

            // org.json treats a null value in put as removing the key. So a null vid, uid or
            // platform leaves that field out of the object.
            val jsonObject = JSONObject()
            try {
                jsonObject.put("vid", it.response.vid)
                jsonObject.put("uid", it.response.uid)
                jsonObject.put("platform", it.response.platform)
                jsonObject.put("loginType", loginType.value)
                jsonObject.put("guestSession", guestSessionkey)
                jsonObject.put("authSession", accountSessionkey)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Code 0 is sent even when the response was unsuccessful, because that case still
            // yields a GUEST summary. Only a failed exchange reports -98, and it sends no JSON.
            listener.onPreLoginFinish(ResultAPI(0, ResultAPI.Code.Success, ""), jsonObject)
        } else {
            listener.onPreLoginFinish(ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorProcessLoginType, ""), null)
        }
    }
}
