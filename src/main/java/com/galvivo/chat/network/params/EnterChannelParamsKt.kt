@file:JvmName("EnterChannelParamsKt")

package com.galvivo.chat.network.params

import com.galvivo.Chat

/**
 * Adds the caller's gameIndex and sessionId. A null password is passed on unchanged.
 */
internal fun Chat.EnterChannelParams.toNetworkParams(gameIndex: Int, sessionId: String): EnterChannelParams {
    return EnterChannelParams(
        gameIndex,
        sessionId,
        channelId,
        password
    )
}
