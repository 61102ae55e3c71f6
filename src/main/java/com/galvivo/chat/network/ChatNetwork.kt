/*
 * Wraps each chat channel and block-list call in a Protocol request: a method creates the protocol
 * object, copies the game index and ids onto it, adds an authorization header built from the
 * session id plus any params, then sends it and reports through the caller's callback. Every reply
 * passes through toResultAPI, so callers get a ResultAPI derived from the response code next to
 * the raw protocol object. Methods that return lists parse JSON arrays into model objects only
 * when the response reports success; otherwise they hand back empty lists and a null channel or
 * page. The current player id is read from HiveLifecycle.account when each call runs, not taken
 * from the params.
 */
package com.galvivo.chat.network

import com.galvivo.ResultAPI
import com.galvivo.chat.network.model.Channel
import com.galvivo.chat.network.model.ChannelPage
import com.galvivo.chat.network.model.Member
import com.galvivo.chat.network.params.CreateChannelParams
import com.galvivo.chat.network.params.EnterChannelParams
import com.galvivo.chat.network.params.GetChannelsParams
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.chat.ChatResponse
import com.galvivo.protocol.chat.channel.CreateChannel
import com.galvivo.protocol.chat.channel.DeleteChannel
import com.galvivo.protocol.chat.channel.EnterChannel
import com.galvivo.protocol.chat.channel.ExitChannel
import com.galvivo.protocol.chat.channel.GetChannelInfo
import com.galvivo.protocol.chat.channel.GetChannelMembers
import com.galvivo.protocol.chat.channel.GetChannels
import com.galvivo.protocol.chat.user.BlockMember
import com.galvivo.protocol.chat.user.GetBlockMembers
import com.galvivo.protocol.chat.user.GetChannelsByUser
import com.galvivo.protocol.chat.user.GetSocketToken
import com.galvivo.protocol.chat.user.UnblockMember
import com.galvivo.standalone.HiveLifecycle

/**
 * Chat 관련 HTTP API 요청 래퍼.
 *
 * 응답 파싱 후 콜백으로 전달한다.
 */
object ChatNetwork {

    /** 성공(code 0) 시 Success, 그 외 ChatResponseError 로 ResultAPI 변환 */
    private fun toResultAPI(response: ChatResponse): ResultAPI =
        if (response.code == 0) {
            // Code 0 is the only success value, and the server message is passed through
            // unchanged.
            ResultAPI(0, ResultAPI.Code.Success, response.message)
        } else {
            // Every non-zero code maps to the same -8 and ChatResponseError. The server code,
            // message and resultMessage are folded into one text: for example, code 3, message
            // "full" and resultMessage "x" become "(Code: 3, Message: full, Internal Message: x)".
            ResultAPI(
                -8,
                ResultAPI.Code.ChatResponseError,
                "(Code: ${response.code}, Message: ${response.message}, Internal Message: ${response.resultMessage})"
            )
        }

    // region Channel

    fun createChannel(
        params: CreateChannelParams,
        callback: (CreateChannel, ResultAPI) -> Unit
    ) {
        val protocol = Protocol { CreateChannel() }
        // The game index is set on the inner protocol object, outside the try, so it is present
        // even if a later setter throws.
        protocol.protocol.gameIndex = params.gameIndex
        // If any setter in this block throws, the warning is logged and the remaining setters are
        // skipped. The request below is still sent with whatever was set before the failure.
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat ${params.sessionId}")
            protocol.setParam(HiveKeys.KEY_channelId, params.channelId)
            // The account id string is converted to Long, so "12345" is sent as 12345L. A
            // non-numeric id throws NumberFormatException, which the catch logs; password, name,
            // count and type are then never set. A null id leaves playerId out.
            HiveLifecycle.account.accountId?.let { protocol.setParam(HiveKeys.KEY_playerId, it.toLong()) }
            // The password is sent only when the params carry one.
            params.password?.let { protocol.setParam(HiveKeys.KEY_password, it) }
            protocol.setParam(HiveKeys.KEY_channelName, params.channelName)
            protocol.setParam(HiveKeys.KEY_maxMemberCount, params.maxMemberCount)
            protocol.setParam(HiveKeys.KEY_type, params.type)
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] createChannel exception: ${e.message}")
        }
        // The callback receives the same protocol object the request completed with, plus the
        // ResultAPI mapped from its response.
        protocol.request { p -> callback(p, toResultAPI(p.response)) }
    }

    fun deleteChannel(
        gameIndex: Int,
        sessionId: String,
        channelId: String,
        callback: (DeleteChannel, ResultAPI) -> Unit
    ) {
        val protocol = Protocol { DeleteChannel() }
        protocol.protocol.gameIndex = gameIndex
        // Here channelId goes on the protocol object, whereas createChannel sends it as a request
        // param.
        protocol.protocol.channelId = channelId
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat $sessionId")
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] deleteChannel exception: ${e.message}")
        }
        protocol.request { p -> callback(p, toResultAPI(p.response)) }
    }

    fun enterChannel(
        params: EnterChannelParams,
        callback: (EnterChannel, ResultAPI) -> Unit
    ) {
        val protocol = Protocol { EnterChannel() }
        protocol.protocol.gameIndex = params.gameIndex
        protocol.protocol.channelId = params.channelId
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat ${params.sessionId}")
            // The id is converted before the password is added, so a non-numeric account id also
            // keeps the password from being set.
            HiveLifecycle.account.accountId?.let { protocol.setParam(HiveKeys.KEY_playerId, it.toLong()) }
            params.password?.let { protocol.setParam(HiveKeys.KEY_password, it) }
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] enterChannel exception: ${e.message}")
        }
        protocol.request { p -> callback(p, toResultAPI(p.response)) }
    }

    fun exitChannel(
        gameIndex: Int,
        sessionId: String,
        channelId: String,
        callback: (ExitChannel, ResultAPI) -> Unit
    ) {
        val protocol = Protocol { ExitChannel() }
        protocol.protocol.gameIndex = gameIndex
        protocol.protocol.channelId = channelId
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat $sessionId")
            // Unlike enterChannel, the possibly-null Long goes straight to setParam, so a missing
            // account id still reaches it as null instead of being skipped.
            protocol.setParam(HiveKeys.KEY_playerId, HiveLifecycle.account.accountId?.toLong())
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] exitChannel exception: ${e.message}")
        }
        protocol.request { p -> callback(p, toResultAPI(p.response)) }
    }

    fun getChannelInfo(
        gameIndex: Int,
        sessionId: String,
        channelId: String,
        callback: (GetChannelInfo, ResultAPI, Channel?, ArrayList<Member>) -> Unit
    ) {
        val protocol = Protocol { GetChannelInfo() }
        protocol.protocol.gameIndex = gameIndex
        protocol.protocol.channelId = channelId
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat $sessionId")
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] getChannelInfo exception: ${e.message}")
        }
        protocol.request { p ->
            val members = ArrayList<Member>()
            var channel: Channel? = null
            // Parsing is gated on isSuccess, while the ResultAPI passed to the callback is built
            // from response.code in toResultAPI.
            if (p.response.isSuccess) {
                // The channel stays null when the response has no info object.
                p.response.infoJsonObject?.let { channel = Channel(it) }
                p.response.membersJsonArray?.let { arr ->
                    try {
                        for (i in 0 until arr.length()) {
                            members.add(Member(arr.getJSONObject(i)))
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("[ChatNetwork] getChannelInfo exception: ${e.message}")
                    }
                }
            }
            // The callback runs on every response, including failures, which arrive with a null
            // channel and an empty member list.
            callback(p, toResultAPI(p.response), channel, members)
        }
    }

    fun getChannelMembers(
        gameIndex: Int,
        sessionId: String,
        channelId: String,
        callback: (GetChannelMembers, ResultAPI, ArrayList<Member>) -> Unit
    ) {
        val protocol = Protocol { GetChannelMembers() }
        protocol.protocol.gameIndex = gameIndex
        protocol.protocol.channelId = channelId
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat $sessionId")
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] getChannelMembers exception: ${e.message}")
        }
        protocol.request { p ->
            val members = ArrayList<Member>()
            if (p.response.isSuccess) {
                p.response.membersJsonArray?.let { arr ->
                    try {
                        for (i in 0 until arr.length()) {
                            members.add(Member(arr.getJSONObject(i)))
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("[ChatNetwork] getChannelMembers exception: ${e.message}")
                    }
                }
            }
            // As in getChannelInfo, a failed request or a parse failure still reaches the caller,
            // with an empty or partial list.
            callback(p, toResultAPI(p.response), members)
        }
    }

    fun getChannels(
        params: GetChannelsParams,
        callback: (GetChannels, ResultAPI, ArrayList<Channel>, ChannelPage?) -> Unit
    ) {
        val protocol = Protocol { GetChannels() }
        protocol.protocol.gameIndex = params.gameIndex
        // Filters and paging from the params travel in the query string rather than as request
        // params.
        protocol.protocol.queryString = params.toQueryString()
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat ${params.sessionId}")
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] getChannels exception: ${e.message}")
        }
        protocol.request { p ->
            val channels = ArrayList<Channel>()
            var page: ChannelPage? = null
            if (p.response.isSuccess) {
                p.response.contentJsonArray?.let { arr ->
                    try {
                        for (i in 0 until arr.length()) {
                            channels.add(Channel(arr.getJSONObject(i)))
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("[ChatNetwork] getChannels exception: ${e.message}")
                    }
                }
                // The page is parsed outside the channel loop's try, so a malformed channel
                // element does not stop the page from being read.
                page = p.response.pageJsonObject?.let { ChannelPage(it) }
            }
            callback(p, toResultAPI(p.response), channels, page)
        }
    }

    fun getChannelsByUser(
        gameIndex: Int,
        sessionId: String,
        callback: (GetChannelsByUser, ResultAPI, ArrayList<Channel>) -> Unit
    ) {
        val protocol = Protocol { GetChannelsByUser() }
        protocol.protocol.gameIndex = gameIndex
        // With no account id, orEmpty sends an empty player id instead of failing.
        protocol.protocol.playerId =
            HiveLifecycle.account.accountId.orEmpty()
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat $sessionId")
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] getChannelsByUser exception: ${e.message}")
        }
        protocol.request { p ->
            val channels = ArrayList<Channel>()
            if (p.response.isSuccess) {
                // This reply carries its list under channelsJsonArray, while getChannels reads
                // contentJsonArray.
                p.response.channelsJsonArray?.let { arr ->
                    try {
                        for (i in 0 until arr.length()) {
                            channels.add(Channel(arr.getJSONObject(i)))
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("[ChatNetwork] getChannelsByUser exception: ${e.message}")
                    }
                }
            }
            callback(p, toResultAPI(p.response), channels)
        }
    }

    // endregion

    // region User

    fun blockMember(
        gameIndex: Int,
        sessionId: String,
        blockPlayerId: String,
        callback: (BlockMember, ResultAPI) -> Unit
    ) {
        val protocol = Protocol { BlockMember() }
        protocol.protocol.gameIndex = gameIndex
        protocol.protocol.playerId = HiveLifecycle.account.accountId.orEmpty()
        // playerId is the caller and blockPlayerId is the member being blocked.
        protocol.protocol.blockPlayerId = blockPlayerId
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat $sessionId")
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] blockMember exception: ${e.message}")
        }
        protocol.request { p -> callback(p, toResultAPI(p.response)) }
    }

    fun unblockMember(
        gameIndex: Int,
        sessionId: String,
        blockedPlayerId: String,
        callback: (UnblockMember, ResultAPI) -> Unit
    ) {
        val protocol = Protocol { UnblockMember() }
        protocol.protocol.gameIndex = gameIndex
        protocol.protocol.playerId = HiveLifecycle.account.accountId.orEmpty()
        // The unblock protocol names its target field blockedPlayerId, which differs from the
        // blockPlayerId field used when blocking.
        protocol.protocol.blockedPlayerId = blockedPlayerId
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat $sessionId")
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] unblockMember exception: ${e.message}")
        }
        protocol.request { p -> callback(p, toResultAPI(p.response)) }
    }

    fun getBlockMembers(
        gameIndex: Int,
        sessionId: String,
        callback: (GetBlockMembers, ResultAPI, ArrayList<com.galvivo.chat.network.model.BlockMember>) -> Unit
    ) {
        val protocol = Protocol { GetBlockMembers() }
        protocol.protocol.gameIndex = gameIndex
        protocol.protocol.playerId = HiveLifecycle.account.accountId.orEmpty()
        try {
            protocol.setHeader(HiveKeys.KEY_AUTHORIZATION, "hivechat $sessionId")
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] getBlockMembers exception: ${e.message}")
        }
        protocol.request { p ->
            val members = ArrayList<com.galvivo.chat.network.model.BlockMember>()
            if (p.response.isSuccess) {
                p.response.blockedUsersJsonArray?.let { arr ->
                    try {
                        for (i in 0 until arr.length()) {
                            // A parse failure partway through keeps the entries already added, as
                            // in the other list calls.
                            members.add(com.galvivo.chat.network.model.BlockMember(arr.getJSONObject(i)))
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("[ChatNetwork] getBlockMembers exception: ${e.message}")
                    }
                }
            }
            callback(p, toResultAPI(p.response), members)
        }
    }

    fun getSocketToken(
        callback: (GetSocketToken, ResultAPI, gameIndex: Int, socketAddress: String, token: String) -> Unit
    ) {
        // No session id is involved here; the request authenticates with the OAuth token and app,
        // device and SDK token params instead.
        val protocol = Protocol { GetSocketToken() }
        protocol.protocol.playerId = HiveLifecycle.account.accountId.orEmpty()
        // The OAuth token is attached only when the account has one.
        HiveLifecycle.account.oauthToken?.let { protocol.setOauthToken(it) }
        // A throwing setter skips the params after it, and the token request is still sent.
        try {
            protocol.setParam(HiveKeys.KEY_appId, Configuration.appId)
            protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.account.did)
            protocol.setParam(HiveKeys.KEY_hiveSdkToken, HiveLifecycle.account.vidSession)
        } catch (e: Exception) {
            LoggerImpl.w("[ChatNetwork] getSocketToken exception: ${e.message}")
        }
        // gameIndex, socketAddress and token are read from the response whether or not the call
        // succeeded, so on failure they hold whatever the response object contains.
        protocol.request { p ->
            callback(p, toResultAPI(p.response), p.response.gameIndex, p.response.socketAddress, p.response.token)
        }
    }

    // endregion
}
