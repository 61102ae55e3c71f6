/*
 * Builds the AuthV4 sign-in request with app, device, OS, locale and agreement fields, and parses
 * a successful reply into the data object, an authorization code and an under-13 age-gate flag.
 * The parsed flag is also copied into the shared Configuration, so reading a sign-in reply changes
 * global state.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

internal class SignIn : AuthV4() {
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
    }

    override fun toCoreRequest(): com.galvivo.core.Request {
        // Set before delegating, so the request built by the base class targets the sign-in
        // endpoint.
        coreRequest.url = UrlManager.AuthV4.signIn
        return super.toCoreRequest()
    }

    lateinit var response: SignInResponse
        private set

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        // Base handling runs first; if it throws, response is never assigned.
        super.toResponse(coreResponse)
        response = SignInResponse(coreResponse)
    }

    class SignInResponse(coreResponse: com.galvivo.core.Response) : AuthV4Response(coreResponse) {
        var authorizationCode = ""
        var data: JSONObject? = null
        var ageGateU13 = false
        init {
            if (isSuccess()) {
                try {
                    data = getContentJSONObject().optJSONObject("data")
                    // A missing policy object or age_gate_u13 key gives false, so a reply with no
                    // policy clears the flag.
                    ageGateU13 = getContentJSONObject().optJSONObject("policy")?.optBoolean("age_gate_u13", false) ?: false
                    // Written before authorization_code is read, so the global flag is already
                    // updated if a later step throws.
                    Configuration.ageGateU13 = ageGateU13
                    // Read from the content root, not from data; a missing key gives an empty
                    // string.
                    authorizationCode = getContentJSONObject().optString("authorization_code")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), com.galvivo.core.Logger.LogType.Warning)
                    // Any exception while parsing turns the reply into a failure with code -1,
                    // keeping fields already set.
                    setResultCode(-1)
                    setResultMsg("[Exception] $e")
                }
            }
        }
    }
}
