/*
 * Builds the AuthV4 request that sends app, device, client and grant-type fields to the OAuth
 * token URL, and turns a successful reply into access and refresh tokens. The caller gets the
 * request from toCoreRequest, passes the server reply to toResponse, and only then reads response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONObject

internal class OauthToken : AuthV4() {
    init {
        // The body keys are added once, at construction, so every request built from this instance
        // carries the same four fields.
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_client_id)
        jsonBody.put(HiveKeys.KEY_grant_type)
    }

    override fun toCoreRequest(): com.galvivo.core.Request {
        coreRequest.url = UrlManager.AuthV4.oauthToken
        return super.toCoreRequest()
    }

    /**
     * Reading this before toResponse has run throws, because a lateinit property has no default.
     */
    lateinit var response: OauthTokenResponse
        private set

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = OauthTokenResponse(coreResponse)
    }

    class OauthTokenResponse(coreResponse: com.galvivo.core.Response) : AuthV4Response(coreResponse) {
        var accessToken = ""
        var refreshToken = ""
        var data: JSONObject? = null

        init {
            if (isSuccess()) {
                // runCatching catches any Throwable, so a parse failure becomes result code -1
                // with its text as the message.
                runCatching {
                    data = getContentJSONObject().optJSONObject("data")
                    // If data is missing or is not an object, both tokens stay empty strings and
                    // the result code is left as it was.
                    data?.let {
                        accessToken = it.optString("access_token")
                        refreshToken = it.optString("refresh_token")
                    }
                }.onFailure {
                    Logger.protocolLog(it.toString(), com.galvivo.core.Logger.LogType.Warning)
                    setResultCode(-1)
                    setResultMsg("[Exception] $it")
                }
            }
        }
    }
}
