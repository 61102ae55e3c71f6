package com.galvivo.protocol.chat.channel

import com.galvivo.core.Request.MethodType
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatRequest

/** Creates a channel from the JSON parameters. */
class CreateChannel : ChatRequest(MethodType.POST, { UrlManager.Chat.createChannel }) {
    var gameIndex = 0
    override fun query() = query("gameIndex" to gameIndex)
}

class DeleteChannel : ChatRequest(MethodType.DELETE, { UrlManager.Chat.channel }) {
    var gameIndex = 0
    var channelId = ""
    override fun query() = query("gameIndex" to gameIndex, "channelId" to channelId)
}

class EnterChannel : ChatRequest(MethodType.POST, { UrlManager.Chat.enterChannel }) {
    var gameIndex = 0
    var channelId = ""
    override fun query() = query("gameIndex" to gameIndex, "channelId" to channelId)
}

class ExitChannel : ChatRequest(MethodType.POST, { UrlManager.Chat.exitChannel }) {
    var gameIndex = 0
    var channelId = ""
    override fun query() = query("gameIndex" to gameIndex, "channelId" to channelId)
}

/** The channel ("info") and its members ("members"). */
class GetChannelInfo : ChatRequest(MethodType.GET, { UrlManager.Chat.channel }) {
    var gameIndex = 0
    var channelId = ""
    override fun query() = query("gameIndex" to gameIndex, "channelId" to channelId)
}

class GetChannelMembers : ChatRequest(MethodType.GET, { UrlManager.Chat.channelMembers }) {
    var gameIndex = 0
    var channelId = ""
    override fun query() = query("gameIndex" to gameIndex, "channelId" to channelId)
}

/** A page ("content", "page") of the channels that match [queryString]'s filter. */
class GetChannels : ChatRequest(MethodType.GET, { UrlManager.Chat.channels }) {
    var gameIndex = 0
    var queryString = ""
    override fun query() = query("gameIndex" to gameIndex) + if (queryString.isEmpty()) "" else "&$queryString"
}
