/*
 * Holds the paging counts that come with a channel list and copies them unchanged into
 * Chat.ChannelPage. A key absent from the JSON reads as 0, so an empty response gives a page with
 * every count at zero.
 */
package com.galvivo.chat.network.model

import com.galvivo.Chat
import org.json.JSONObject

data class ChannelPage(
    val size: Int,
    val currentPage: Int,
    val totalElements: Int,
    val totalPages: Int,
) {
    constructor(jsonObject: JSONObject) : this(
        size = jsonObject.optInt("size"),
        currentPage = jsonObject.optInt("currentPage"),
        totalElements = jsonObject.optInt("totalElements"),
        totalPages = jsonObject.optInt("totalPages")
    )

    fun toApiResultParams(): Chat.ChannelPage {
        return Chat.ChannelPage(
            size = size,
            currentPage = currentPage,
            totalElements = totalElements,
            totalPages = totalPages
        )
    }
}
