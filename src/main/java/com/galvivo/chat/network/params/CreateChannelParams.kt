package com.galvivo.chat.network.params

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
