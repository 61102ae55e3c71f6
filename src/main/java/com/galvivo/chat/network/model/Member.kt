/*
 * Parses a connected member from server JSON and copies it into Chat.Member. It reads playerId and
 * the connection time, both as text and as milliseconds; absent keys read as 0 or an empty string.
 */
package com.galvivo.chat.network.model

import com.galvivo.Chat
import org.json.JSONObject

data class Member(
    val playerId: Long,
    val connectedTime: String,
    val connectedTimeMillis: Long
) {
    constructor(jsonObject: JSONObject) : this(
        playerId = jsonObject.optLong("playerId"),
        connectedTime = jsonObject.optString("connectedTime"),
        connectedTimeMillis = jsonObject.optLong("connectedTimeMillis")
    )

    fun toApiResultParams(): Chat.Member {
        return Chat.Member(
            playerId = playerId,
            connectedTime = connectedTime,
            connectedTimeMillis = connectedTimeMillis
        )
    }
}
