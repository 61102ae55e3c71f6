@file:JvmName("CreateChannelParamsKt")

package com.galvivo.chat.network.params

import com.galvivo.Chat

/**
 * Arguments are positional, so their order must match the constructor. type is sent as its name
 * string.
 */
internal fun Chat.CreateChannelParams.toNetworkParams(gameIndex: Int, sessionId: String): CreateChannelParams {
    return CreateChannelParams(
        gameIndex,
        sessionId,
        channelId,
        password,
        channelName,
        maxMemberCount,
        type.name
    )
}
