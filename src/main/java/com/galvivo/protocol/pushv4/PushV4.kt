package com.galvivo.protocol.pushv4

import com.galvivo.core.Response
import com.galvivo.protocol.JsonRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.AuthV4Call
import com.galvivo.protocol.authv4.AuthV4Response

/**
 * Base of the push server's requests that read an answer of their own (the FCM info); the token
 * registration reads the plain result, as an AuthV4Call.
 */
abstract class PushV4 : JsonRequest()

/** The game's Firebase project, which the FCM token is made for. */
class FcmInfo : PushV4() {
    override val url get() = UrlManager.PushV4.fcmInfo

    lateinit var response: FcmInfoResponse
        private set

    override fun toResponse(coreResponse: Response) {
        response = FcmInfoResponse(coreResponse)
    }

    class FcmInfoResponse(coreResponse: Response) : AuthV4Response(coreResponse) {
        private val data = contentJSONObject.optJSONObject("data")
        val apiKey: String = data?.optString("api_key").orEmpty()
        val projectId: String = data?.optString("project_id").orEmpty()
        val applicationId: String = data?.optString("application_id").orEmpty()
        val senderId: String = data?.optString("sender_id").orEmpty()
        val isFailure: Boolean get() = !isSuccess
        val isInvalidFcmInfo: Boolean get() = apiKey.isBlank() || projectId.isBlank() || applicationId.isBlank()
        val isEmptySenderId: Boolean get() = senderId.isBlank()
        val reason: String get() = "$resultCode $resultMsg"
    }
}

/** Registers a push token for this device and player. */
internal class RegisterToken : AuthV4Call(UrlManager.PushV4.registerToken)
