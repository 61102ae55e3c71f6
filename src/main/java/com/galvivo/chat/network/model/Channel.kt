/*
 * Parses a channel record from server JSON with org.json opt getters and maps it to Chat.Channel,
 * turning the type string into a ChannelType.
 */
package com.galvivo.chat.network.model

import com.galvivo.Chat
import org.json.JSONObject

data class Channel(
    val channelId: String,
    val type: String,
    val gameIndex: Int,
    val owner: String,
    val channelName: String,
    val maxMemberCount: Int,
    val regTime: String,
    val regTimeMillis: Long
) {
    /**
     * Missing keys give an empty string or 0 rather than an exception. optInt also accepts numeric
     * text, so "maxMemberCount": "50" reads as 50.
     */
    constructor(jsonObject: JSONObject) : this(
        channelId = jsonObject.optString("channelId"),
        type = jsonObject.optString("type"),
        gameIndex = jsonObject.optInt("gameIndex"),
        owner = jsonObject.optString("owner"),
        channelName = jsonObject.optString("channelName"),
        maxMemberCount = jsonObject.optInt("maxMemberCount"),
        regTime = jsonObject.optString("regTime"),
        regTimeMillis = jsonObject.optLong("regTimeMillis")
    )

    /**
     * A type that is no ChannelType constant name, or a missing one, reads as PUBLIC.
     */
    fun toApiResultParams(): Chat.Channel {
        return Chat.Channel(
            channelId = channelId,
            type = Chat.ChannelType.getValueOrDefault(type),
            owner = owner,
            channelName = channelName,
            maxMemberCount = maxMemberCount,
            regTime = regTime,
            regTimeMillis = regTimeMillis
        )
    }
}
