/*
 * Builds the AuthV4 sign-in request for one player id, reusing the plain sign-in device and locale
 * fields, and parses the reply. Unlike the other sign-in replies, data is read as a JSON array,
 * and the under-13 flag from the policy object is again written to Configuration. The request
 * comes from toCoreRequest, and the reply must go through toResponse before response is read.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

internal class SignInPlayer : AuthV4() {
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
        // The player id is the only field this body adds to the plain sign-in set.
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.AuthV4.signInPlayer
        return super.toCoreRequest()
    }

    /**
     * Unset until toResponse runs; reading it earlier throws.
     */
    lateinit var response: SignInPlayerResponse
        private set

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = SignInPlayerResponse(coreResponse)
    }

    class SignInPlayerResponse(coreResponse: com.galvivo.core.Response) : AuthV4Response(coreResponse) {
        var authorizationCode = ""
        var data: JSONArray? = null
        var ageGateU13 = false
        init {
            if (isSuccess()) {
                try {
                    // optJSONArray returns null when data is an object, so a reply shaped like the
                    // provider sign-in leaves data null without failing.
                    data = getContentJSONObject().optJSONArray("data")
                    ageGateU13 = getContentJSONObject().optJSONObject("policy")?.optBoolean("age_gate_u13", false) ?: false
                    // Updates the shared flag even when the reply has no policy, resetting it to
                    // false.
                    Configuration.ageGateU13 = ageGateU13
                    authorizationCode = getContentJSONObject().optString("authorization_code")
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), com.galvivo.core.Logger.LogType.Warning)
                    // A parse exception marks the reply failed with code -1 and keeps any fields
                    // already set.
                    setResultCode(-1)
                    setResultMsg("[Exception] $e")
                }
            }
        }
    }
}
