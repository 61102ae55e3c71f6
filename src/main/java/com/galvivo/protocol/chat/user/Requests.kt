package com.galvivo.protocol.chat.user

import com.galvivo.core.Request.MethodType
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.chat.ChatRequest

class BlockMember : ChatRequest(MethodType.POST, { UrlManager.Chat.block }) {
    var gameIndex = 0
    var playerId = ""
    var blockPlayerId = ""
    override fun query() = query("gameIndex" to gameIndex, "playerId" to playerId, "blockPlayerId" to blockPlayerId)
}

class UnblockMember : ChatRequest(MethodType.POST, { UrlManager.Chat.unblock }) {
    var gameIndex = 0
    var playerId = ""
    var blockedPlayerId = ""
    override fun query() = query("gameIndex" to gameIndex, "playerId" to playerId, "blockedPlayerId" to blockedPlayerId)
}

/** The players that [playerId] blocked ("blockedUsers"). */
class GetBlockMembers : ChatRequest(MethodType.GET, { UrlManager.Chat.blocks }) {
    var gameIndex = 0
    var playerId = ""
    override fun query() = query("gameIndex" to gameIndex, "playerId" to playerId)
}

/** The channels that [playerId] is in ("channels"). */
class GetChannelsByUser : ChatRequest(MethodType.GET, { UrlManager.Chat.userChannels }) {
    var gameIndex = 0
    var playerId = ""
    override fun query() = query("gameIndex" to gameIndex, "playerId" to playerId)
}

/** The chat socket's address ("socketAddress"), the game's index ("gameIndex") and a sign-in token for it ("token"). */
class GetSocketToken : ChatRequest(MethodType.POST, { UrlManager.Chat.socketToken }) {
    var playerId = ""
    override fun query() = query("playerId" to playerId)
}
