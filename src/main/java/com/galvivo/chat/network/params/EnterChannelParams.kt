/*
 * Holds the request parameters for entering a chat channel, and maps a Chat.EnterChannelParams
 * onto them together with the supplied game index and session id.
 */
package com.galvivo.chat.network.params

import com.galvivo.Chat

/**
 * 채팅 채널 입장 API에서 사용하는 매개변수입니다.
 */
data class EnterChannelParams(
    val gameIndex: Int,
    val sessionId: String,
    val channelId: String,
    val password: String?
)

internal fun Chat.EnterChannelParams.toNetworkParams(gameIndex: Int, sessionId: String): EnterChannelParams {
    return EnterChannelParams(
        gameIndex,
        sessionId,
        channelId,
        password
    )
}
