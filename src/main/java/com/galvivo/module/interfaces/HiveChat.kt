/*
 * Declares the chat module contract used to connect, send direct and channel messages, manage
 * blocked members, and create, list, enter and exit channels. Event listeners are added and
 * removed by a key the caller chooses. Each request method takes a listener of its own for the
 * result.
 */
package com.galvivo.module.interfaces

import com.galvivo.Chat
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface HiveChat : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.chat

    /**
     * Listeners are stored by uniqueKey, so the same key must be passed to the matching remove
     * call to unregister that listener.
     */
    fun addConnectionListener(uniqueKey: String, listener: Chat.ConnectionListener)

    fun removeConnectionListener(uniqueKey: String)

    fun addDirectMessageListener(uniqueKey: String, listener: Chat.DirectMessageListener)

    fun removeDirectMessageListener(uniqueKey: String)

    fun addChannelListener(uniqueKey: String, listener: Chat.ChannelListener)

    fun removeChannelListener(uniqueKey: String)

    fun connect(listener: Chat.ConnectListener?)

    fun disconnect(listener: Chat.DisconnectListener?)

    fun reconnect(listener: Chat.ReconnectListener?)

    fun isConnected(): Boolean

    /**
     * Overloaded on the params type: direct and channel messages go through separate parameter
     * classes.
     */
    fun sendMessage(params: Chat.DirectSendMessageParams)

    fun sendMessage(params: Chat.ChannelSendMessageParams)

    fun blockMember(blockPlayerId: Long, listener: Chat.BlockMemberListener)

    fun unblockMember(blockPlayerId: Long, listener: Chat.UnblockMemberListener)

    fun getBlockMembers(listener: Chat.GetBlockMembersListener)

    fun getChannelsByUser(listener: Chat.GetChannelsByUserListener)

    fun createChannel(
        params: Chat.CreateChannelParams,
        listener: Chat.CreateChannelListener
    )

    fun deleteChannel(channelId: String, listener: Chat.DeleteChannelListener)

    fun getChannels(params: Chat.GetChannelsParams?, listener: Chat.GetChannelsListener)

    fun getChannelInfo(channelId: String, listener: Chat.GetChannelInfoListener)

    fun getChannelMembers(channelId: String, listener: Chat.GetChannelMembersListener)

    fun enterChannel(
        params: Chat.EnterChannelParams,
        listener: Chat.EnterChannelListener
    )

    fun exitChannel(channelId: String, listener: Chat.ExitChannelListener)
}
