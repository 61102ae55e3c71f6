package com.galvivo.chat.network.params

/**
 * 채팅 채널 입장 API에서 사용하는 매개변수입니다.
 */
data class EnterChannelParams(
    val gameIndex: Int,
    val sessionId: String,
    val channelId: String,
    val password: String?
)
