/*
 * Turns a pre-login reply into an initialization result. When the exchange succeeds, the login
 * type is ACCOUNT only if the response is successful and has non-blank vid, platform and uid. That
 * case also persists IS_AUTHORIZED as true and overrides the local flag. Every other case yields
 * GUEST and keeps the local flag. onInitializeSuccess receives the type and the flag along with
 * the device and player values, and a failed exchange calls onInitializeFail with -98.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.protocol.logincenter.PreLogin

/**
 * 로그인 타입 정보 처리 핸들러(v2용)
 */
private class ProcessLoginTypeHandler(private val localIsAuthorized: Boolean, private val did: String, private val isPGSLogin: Boolean, private val playerName: String, private val playerId: String): (PreLogin) -> Unit {
    override fun invoke(it: PreLogin) {
        if (it.response.result.isSuccess()) {
            var loginType: AuthDataInterface.LoginType
            var isAuthorized = localIsAuthorized
            if (it.response.isSuccess()) {
                if (it.response.vid.isNullOrBlank() || it.response.platform.isNullOrBlank() || it.response.uid.isNullOrBlank()) {
                    loginType = AuthDataInterface.LoginType.GUEST
                } else {
                    loginType = AuthDataInterface.LoginType.ACCOUNT
                    isAuthorized = true
                    Property.INSTANCE.setValue(AuthKeys.IS_AUTHORIZED, "true")
                    Property.INSTANCE.writeProperties()
                }
            } else {
                loginType = AuthDataInterface.LoginType.GUEST
            }

            val initResult = AuthDataInterface.AuthInitResult(
                isAuthorized,
                loginType,
                did,
                isPGSLogin,
                playerName,
                playerId
            )

            AuthImpl.onInitializeSuccess(initResult)
        } else {
            AuthImpl.onInitializeFail(ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorProcessLoginType, ""))
        }
    }
}
