@file:JvmName("GetChannelsParamsKt")

package com.galvivo.chat.network.params

import com.galvivo.Chat

/**
 * pageOrder, pageSize and pageNumber go positionally into order, size and page. A null type stays
 * null.
 */
internal fun Chat.GetChannelsParams.toNetworkParams(gameIndex: Int, sessionId: String): GetChannelsParams {
    return GetChannelsParams(
        gameIndex,
        sessionId,
        type?.name,
        channelId,
        channelName,
        pageOrder,
        pageSize,
        pageNumber
    )
}
