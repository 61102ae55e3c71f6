/*
 * Carries channel-search parameters and renders them as a URL query string; the converter renames
 * pageOrder, pageSize and pageNumber to order, size and page.
 */
package com.galvivo.chat.network.params

import com.galvivo.Chat
import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * 채팅 채널 검색 API에서 사용하는 매개변수입니다.
 */
data class GetChannelsParams(
    val gameIndex: Int,
    val sessionId: String,
    val type: String?,
    val channelId: String?,
    val channelName: String?,
    val order: String?,
    val size: Int?,
    val page: Int?
) {
    /**
     * 매개변수를 쿼리파라미터 형태로 변환합니다.
     */
    fun toQueryString(): String {
        // Null fields are dropped, strings are URL-encoded as UTF-8, and gameIndex and sessionId
        // never appear; e.g. type "A B" with size 10 gives type=A+B&size=10, and all nulls give
        // "".
        return listOfNotNull(
            type?.let { "type=${URLEncoder.encode(it, Charsets.UTF_8.name())}" },
            channelId?.let { "channelId=${URLEncoder.encode(it, Charsets.UTF_8.name())}" },
            channelName?.let { "channelName=${URLEncoder.encode(it, Charsets.UTF_8.name())}" },
            order?.let { "order=${URLEncoder.encode(it, Charsets.UTF_8.name())}" },
            size?.let { "size=$it" },
            page?.let { "page=$it" },
        ).joinToString("&")
    }
}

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
