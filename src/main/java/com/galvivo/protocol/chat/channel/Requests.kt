package com.galvivo.protocol.chat.channel

import com.galvivo.core.Request.MethodType
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatRequest

/** Creates a channel from the JSON parameters. */
class CreateChannel : ChatRequest(MethodType.POST, { UrlManager.Chat.createChannel }) {
    var gameIndex = 0
    override fun query() = query("gameIndex" to gameIndex)
}

/** A request about one channel of the game: both ids are its query. */
abstract class ChannelRequest(method: MethodType, address: () -> String) : ChatRequest(method, address) {
    var gameIndex = 0
    var channelId = ""
    override fun query() = query("gameIndex" to gameIndex, "channelId" to channelId)
}

class DeleteChannel : ChannelRequest(MethodType.DELETE, { UrlManager.Chat.channel })

class EnterChannel : ChannelRequest(MethodType.POST, { UrlManager.Chat.enterChannel })

class ExitChannel : ChannelRequest(MethodType.POST, { UrlManager.Chat.exitChannel })

/** The channel ("info") and its members ("members"). */
class GetChannelInfo : ChannelRequest(MethodType.GET, { UrlManager.Chat.channel })

class GetChannelMembers : ChannelRequest(MethodType.GET, { UrlManager.Chat.channelMembers })

/** A page ("content", "page") of the channels that match [queryString]'s filter. */
class GetChannels : ChatRequest(MethodType.GET, { UrlManager.Chat.channels }) {
    var gameIndex = 0
    var queryString = ""
    override fun query() = query("gameIndex" to gameIndex) + if (queryString.isEmpty()) "" else "&$queryString"
}
