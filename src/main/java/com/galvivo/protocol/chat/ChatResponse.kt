package com.galvivo.protocol.chat

import com.galvivo.core.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * The answer to a chat request: the server's "code" (0 is a success), "message" and
 * "resultMessage", and the payload fields that the chat calls read from the same JSON object.
 */
class ChatResponse(coreResponse: Response) {
    private val content: JSONObject = try {
        JSONObject(coreResponse.contentString)
    } catch (e: JSONException) {
        JSONObject()
    }

    /** -1 when the answer carried no code (a transport failure or a body that is no JSON). */
    val code: Int = content.optInt("code", -1)
    val message: String? = content.optString("message").ifEmpty { coreResponse.result.message }
    val resultMessage: String? = content.optString("resultMessage").ifEmpty { null }
    val isSuccess: Boolean = coreResponse.isSuccess && code == 0

    val infoJsonObject: JSONObject? = content.optJSONObject("info")
    val membersJsonArray = content.optJSONArray("members")
    val contentJsonArray = content.optJSONArray("content")
    val pageJsonObject: JSONObject? = content.optJSONObject("page")
    val channelsJsonArray = content.optJSONArray("channels")
    val blockedUsersJsonArray = content.optJSONArray("blockedUsers")

    val gameIndex: Int = content.optInt("gameIndex")
    val socketAddress: String = content.optString("socketAddress")
    val token: String = content.optString("token")
}
