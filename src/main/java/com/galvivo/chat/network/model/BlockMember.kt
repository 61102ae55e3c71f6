/*
 * Parses one blocked-player record from server JSON and converts it to the Chat.BlockMember result
 * type. The server's blockedPlayerId key becomes playerId, and missing keys read as 0 or an empty
 * string.
 */
package com.galvivo.chat.network.model

import com.galvivo.Chat
import org.json.JSONObject

data class BlockMember(
    val playerId: Long,
    val blockedTime: String,
    val blockedTimeMillis: Long
) {
    constructor(jsonObject: JSONObject) : this(
        playerId = jsonObject.optLong("blockedPlayerId"),
        blockedTime = jsonObject.optString("blockedTime"),
        blockedTimeMillis = jsonObject.optLong("blockedTimeMillis")
    )

    fun toApiResultParams(): Chat.BlockMember {
        return Chat.BlockMember(
            playerId = playerId,
            blockedTime = blockedTime,
            blockedTimeMillis = blockedTimeMillis
        )
    }
}
