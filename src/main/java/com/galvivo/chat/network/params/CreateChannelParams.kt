/*
 * Defines the request body for the channel-creation API and a converter that builds it from a
 * Chat.CreateChannelParams plus the caller's game index and session id.
 */
package com.galvivo.chat.network.params

import com.galvivo.Chat

/**
 * 채널 생성 API에서 사용하는 매개변수입니다.
 */
data class CreateChannelParams(
    val gameIndex: Int,
    val sessionId: String,
    val channelId: String,
    val password: String?,
    val channelName: String,
    val maxMemberCount: Int,
    val type: String
)

/**
 * Other fields are copied unchanged, but type is sent as its name string.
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
