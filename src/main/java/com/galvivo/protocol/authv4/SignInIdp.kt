/*
 * Builds the AuthV4 sign-in request for an identity-provider login: the plain sign-in fields plus
 * the provider's app id, user id, provider id, token and an email flag. A successful reply is
 * parsed into the data object, its list array, an authorization code and the under-13 flag, which
 * is also stored in Configuration. toCoreRequest picks the endpoint and toResponse fills response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

internal class SignInIdp : AuthV4() {
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_os_api_level)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_device_model)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_game_language)
        jsonBody.put(HiveKeys.KEY_agreement)
        // These five keys are what this body adds beyond the plain SignIn set.
        jsonBody.put(HiveKeys.KEY_idp_appid)
        jsonBody.put(HiveKeys.KEY_idp_user_id)
        jsonBody.put(HiveKeys.KEY_idp_id)
        jsonBody.put(HiveKeys.KEY_idp_token)
        jsonBody.put(HiveKeys.KEY_is_email)
    }

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.AuthV4.signInIdp
        return super.toCoreRequest()
    }

    /**
     * Unset until toResponse runs; reading it earlier throws.
     */
    lateinit var response: SignInIdpResponse
        private set

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = SignInIdpResponse(coreResponse)
    }

    class SignInIdpResponse(coreResponse: com.galvivo.core.Response) : AuthV4Response(coreResponse) {
        var authorizationCode = ""
        var list: JSONArray? = null
        var data: JSONObject? = null
        var ageGateU13 = false
        init {
            if (isSuccess()) {
                try {
                    data = getContentJSONObject().optJSONObject("data")
                    // The ?. call yields null instead of throwing when data is absent; a data
                    // object without a list array also gives null.
                    list = data?.optJSONArray("list")
                    ageGateU13 = getContentJSONObject().optJSONObject("policy")?.optBoolean("age_gate_u13", false) ?: false
                    // Written on every successful reply, so a reply without a policy resets the
                    // shared flag to false.
                    Configuration.ageGateU13 = ageGateU13
                    authorizationCode = getContentJSONObject().optString("authorization_code")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), com.galvivo.core.Logger.LogType.Warning)
                    setResultCode(-1)
                    setResultMsg("[Exception] $e")
                }
            }
        }
    }
}
