package com.galvivo.chat

import com.galvivo.Chat
import com.galvivo.ResultAPI
import com.galvivo.SdkRun
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.chat.network.WebSocketManager
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.stub.ChatRoutes
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A game's chat calls through com.galvivo.Chat, against the stand-in sign-in and chat servers.
 * The SDK keeps one signed-in player and one chat socket per process, so two players take turns:
 * each is created by a guest sign-in, and a later step signs one in again through HiveLifecycle,
 * as a finished sign-in does, which drops the other's chat.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest : SdkRun() {
    /**
     * It is built in start against the same server and auth as the SDK, and tests read or change
     * its channels map directly.
     */
    private lateinit var chat: ChatRoutes

    /** What the game's listeners heard, oldest first. */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * One object serves all three listener types, so every event lands in the same ordered list.
     */
    private val listener = object : Chat.ConnectionListener, Chat.ChannelListener, Chat.DirectMessageListener {
        override fun onConnected() { events.add("connected") }
        override fun onDisconnected() { events.add("disconnected") }
        // The text of a reconnected event holds both id lists, as
        // reconnectReportsTheChannelsKeptAndLost checks.
        override fun onReconnected(channelIds: ArrayList<String>, failChannelIds: ArrayList<String>) { events.add("reconnected $channelIds $failChannelIds") }
        override fun onChannelMessage(message: Chat.ChannelMessage) { events.add("${message.to} ${message.from}: ${message.message}") }
        override fun onNoticeMessage(message: Chat.ChannelNoticeMessage) { events.add("notice ${message.message}") }
        override fun onEnteredMember(member: Chat.EnteredMember) { events.add("${member.channelId} entered ${member.playerId}") }
        override fun onExitedMember(member: Chat.ExitedMember) { events.add("${member.channelId} exited ${member.playerId}") }
        override fun onDeletedChannel(channel: Chat.DeletedChannel) { events.add("${channel.channelId} deleted") }
        override fun onDirectMessage(message: Chat.DirectMessage) { events.add("direct ${message.from} to ${message.to}: ${message.message}") }
    }

    @Before
    fun start() {
        chat = ChatRoutes(server, auth)
        // A new, empty HiveAccount replaces whatever account an earlier test left before setup
        // runs.
        HiveLifecycle.account = HiveLifecycle.HiveAccount()
        setup()
        // The listeners are added after setup and under one key, which stop uses to remove them.
        Chat.addConnectionListener("test", listener)
        Chat.addChannelListener("test", listener)
        Chat.addDirectMessageListener("test", listener)
    }

    @After
    fun stop() {
        // A test that never connected would get ChatNotConnected here, so disconnect runs only
        // when connected.
        if (Chat.isConnected()) disconnect()
        Chat.removeConnectionListener("test")
        Chat.removeChannelListener("test")
        Chat.removeDirectMessageListener("test")
    }

    /**
     * Overrides the message given for a missing answer so that it lists every event heard so far.
     */
    override fun noAnswer() = "no answer; heard $events"

    /** Signs [player] in again; the sign-in drops the chat of the player before. */
    private fun signIn(player: HiveLifecycle.HiveAccount) {
        // This is read before the sign-in because only a chat that was connected can be dropped,
        // and only then is there a disconnected event to wait for.
        val wasConnected = Chat.isConnected()
        HiveLifecycle.onSignIn(player)
        // With no chat connected before, the wait ends at once.
        idleUntil { !wasConnected || events.lastOrNull() == "disconnected" }
    }

    /**
     * Chat uses long ids while HiveAccount keeps accountId as a string; an account with no id
     * fails the test at !!.
     */
    private val HiveLifecycle.HiveAccount.id get() = accountId!!.toLong()

    private fun connect() = answer<ResultAPI> { done -> Chat.connect(object : Chat.ConnectListener { override fun onResult(result: ResultAPI) = done(result) }) }
    private fun disconnect() = answer<ResultAPI> { done -> Chat.disconnect(object : Chat.DisconnectListener { override fun onResult(result: ResultAPI) = done(result) }) }
    /**
     * The three callback values come back as one list, which the caller casts.
     */
    private fun reconnect() = answer<List<Any>> { done ->
        Chat.reconnect(object : Chat.ReconnectListener {
            override fun onResult(result: ResultAPI, channelIds: ArrayList<String>, failChannelIds: ArrayList<String>) = done(listOf(result, channelIds, failChannelIds))
        })
    }

    /**
     * Every channel gets the name "Room " plus its id and a limit of 4, as
     * channelsAreListedDescribedLeftAndDeleted checks.
     */
    private fun create(id: String, type: Chat.ChannelType = Chat.ChannelType.PUBLIC, password: String? = null) = answer<ResultAPI> { done ->
        Chat.createChannel(Chat.CreateChannelParams(id, password, "Room $id", 4, type), object : Chat.CreateChannelListener { override fun onResult(result: ResultAPI) = done(result) })
    }
    private fun enter(id: String, password: String? = null) = answer<ResultAPI> { done ->
        Chat.enterChannel(Chat.EnterChannelParams(id, password), object : Chat.EnterChannelListener { override fun onResult(result: ResultAPI) = done(result) })
    }
    private fun exit(id: String) = answer<ResultAPI> { done -> Chat.exitChannel(id, object : Chat.ExitChannelListener { override fun onResult(result: ResultAPI) = done(result) }) }
    private fun delete(id: String) = answer<ResultAPI> { done -> Chat.deleteChannel(id, object : Chat.DeleteChannelListener { override fun onResult(result: ResultAPI) = done(result) }) }
    /**
     * The members passed by getChannelInfo are dropped; only the result and the channel are kept.
     */
    private fun info(id: String) = answer<Pair<ResultAPI, Chat.Channel?>> { done ->
        Chat.getChannelInfo(id, object : Chat.GetChannelInfoListener {
            override fun onResult(result: ResultAPI, channel: Chat.Channel?, members: ArrayList<Chat.Member>) = done(result to channel)
        })
    }
    /**
     * Only the members' player ids are kept, in the order the server lists them.
     */
    private fun members(id: String) = answer<List<Long>> { done ->
        Chat.getChannelMembers(id, object : Chat.GetChannelMembersListener {
            override fun onResult(result: ResultAPI, members: ArrayList<Chat.Member>) = done(members.map { it.playerId })
        })
    }
    private fun myChannels() = answer<List<String>> { done ->
        Chat.getChannelsByUser(object : Chat.GetChannelsByUserListener { override fun onResult(result: ResultAPI, channels: ArrayList<Chat.Channel>) = done(channels.map { it.channelId }) })
    }
    private fun block(id: Long) = answer<ResultAPI> { done -> Chat.blockMember(id, object : Chat.BlockMemberListener { override fun onResult(result: ResultAPI) = done(result) }) }
    private fun unblock(id: Long) = answer<ResultAPI> { done -> Chat.unblockMember(id, object : Chat.UnblockMemberListener { override fun onResult(result: ResultAPI) = done(result) }) }
    private fun blocked() = answer<List<Long>> { done ->
        Chat.getBlockMembers(object : Chat.GetBlockMembersListener { override fun onResult(result: ResultAPI, blockMembers: ArrayList<Chat.BlockMember>) = done(blockMembers.map { it.playerId }) })
    }

    private fun assertOk(result: ResultAPI) = assertTrue(result.toString(), result.isSuccess)

    @Test
    fun twoPlayersTalkInAChannelAndDirectly() {
        // Both guests are made first; the signIn calls later switch between them.
        val alice = newGuest()
        val bob = newGuest()
        signIn(alice)
        assertOk(connect())
        // alice creates lobby; bob only enters it.
        assertOk(create("lobby"))

        signIn(bob)
        assertOk(connect())
        assertOk(enter("lobby"))
        Chat.sendMessage(Chat.ChannelSendMessageParams("lobby", "hi Alice"))
        // bob writes to the channel and directly to alice while alice's chat is down.
        Chat.sendMessage(Chat.DirectSendMessageParams(alice.id, "psst"))
        // bob hears his own channel message, which shows the send went through.
        idleUntil { "lobby ${bob.id}: hi Alice" in events }

        events.clear()
        signIn(alice)
        assertOk(connect())
        // Five events are expected: bob's chat dropping, alice's connect, then bob's entry,
        // message and direct message in that order.
        idleUntil { events.size >= 5 }
        assertEquals(listOf("disconnected", "connected", "lobby entered ${bob.id}", "lobby ${bob.id}: hi Alice", "direct ${bob.id} to ${alice.id}: psst"), events)
        Chat.sendMessage(Chat.ChannelSendMessageParams("lobby", "hello Bob"))
        // alice blocks bob only after her message was sent.
        assertOk(block(bob.id))
        assertEquals(listOf(bob.id), blocked())

        // bob signs in again and must still receive the message alice sent before the block.
        signIn(bob)
        // events is cleared after signIn so that the drop of alice's chat is not among the events
        // waited for.
        events.clear()
        assertOk(connect())
        idleUntil { "lobby ${alice.id}: hello Bob" in events }
    }

    @Test
    fun connectAndDisconnectTellTheGameAndTheirListeners() {
        newGuest()
        assertFalse(Chat.isConnected())
        assertOk(connect())
        assertTrue(Chat.isConnected())
        // A second connect while already connected answers with this message text.
        assertEquals("Already Connected", connect().message)
        assertOk(disconnect())
        assertFalse(Chat.isConnected())
        // Listener events arrive apart from the results, so the test waits for them.
        idleUntil { events.size == 2 }
        assertEquals(listOf("connected", "disconnected"), events)

        // Signing out drops the chat too.
        assertOk(connect())
        assertOk(answer { done -> AuthV4Impl.signOut { done(it) } })
        // The disconnected event from sign-out makes four events in all.
        idleUntil { !Chat.isConnected() && events.size == 4 }
    }

    @Test
    fun aSecondSocketClosesTheFirstAndOnlyTheSecondIsHeard() {
        val closedOnServer = CopyOnWriteArrayList<String>()
        // The route answers /socket with a websocket that sends hello on open, and on a close from
        // the client it records the reason and closes back.
        server.route("GET", "/socket") {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("hello") }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { closedOnServer.add(reason); webSocket.close(1000, null) }
            })
        }
        val heard = CopyOnWriteArrayList<String>()
        // Each listener prefixes its events with its name, so both sockets' events can be ordered
        // in one list.
        fun listener(name: String) = object : WebSocketManager.WebSocketConnectListener {
            override fun onOpen(message: String) { heard.add("$name open") }
            override fun onClosed(message: String) { heard.add("$name closed") }
            override fun onClosing(message: String) { heard.add("$name closing") }
            override fun onFailure(message: String) { heard.add("$name failure") }
            override fun onMessage(data: String) { heard.add("$name $data") }
        }
        val sockets = WebSocketManager()
        sockets.connect("${server.url}/socket", listener("first"))
        idleUntil { "first hello" in heard }
        // Connecting again on the same manager makes the server see the first socket close.
        sockets.connect("${server.url}/socket", listener("second"))
        idleUntil { "second hello" in heard && closedOnServer.size == 1 }
        sockets.disconnect()
        idleUntil { "second closed" in heard && closedOnServer.size == 2 }
        // The first socket's closing and closed events are absent, though the server saw both
        // sockets close.
        assertEquals(listOf("first open", "first hello", "second open", "second hello", "second closing", "second closed"), heard)
    }

    @Test
    fun callsBeforeConnectOrSignInAreRefused() {
        // No guest exists yet, so there is no signed-in player and connect is refused with
        // ChatNeedSignIn.
        assertEquals(ResultAPI.Code.ChatNeedSignIn, connect().code)
        newGuest()
        // A signed-in player who never connected gets ChatNotConnected from every call, disconnect
        // included.
        for (result in listOf(create("lobby"), enter("lobby"), exit("lobby"), delete("lobby"), info("lobby").first, block(1), unblock(1), disconnect())) {
            assertEquals(ResultAPI.Code.ChatNotConnected, result.code)
        }
        assertTrue(chat.channels.isEmpty())
    }

    @Test
    fun channelsAreListedDescribedLeftAndDeleted() {
        val alice = newGuest()
        val bob = newGuest()
        signIn(alice)
        assertOk(connect())
        assertOk(create("lobby"))
        // guild is private with a password, which bob passes when he enters.
        assertOk(create("guild", Chat.ChannelType.PRIVATE, "secret"))
        signIn(bob)
        assertOk(connect())
        assertOk(enter("lobby"))
        assertOk(enter("guild", "secret"))

        val (result, channel) = info("guild")
        assertOk(result)
        // The expected channel copies its times from the answer, so only the other fields are
        // compared; the owner is alice's accountId string.
        assertEquals(Chat.Channel("guild", Chat.ChannelType.PRIVATE, alice.accountId!!, "Room guild", 4, channel!!.regTime, channel.regTimeMillis), channel)
        // Members come back in the order they joined, with the creator alice first.
        assertEquals(listOf(alice.id, bob.id), members("lobby"))
        // bob's channels are listed in the order he entered them.
        assertEquals(listOf("lobby", "guild"), myChannels())
        val found = answer<Pair<List<String>, Chat.ChannelPage?>> { done ->
            Chat.getChannels(Chat.GetChannelsParams(type = Chat.ChannelType.PUBLIC, pageSize = 1, pageNumber = 1), object : Chat.GetChannelsListener {
                override fun onResult(result: ResultAPI, channels: ArrayList<Chat.Channel>, channelPage: Chat.ChannelPage?) = done(channels.map { it.channelId } to channelPage)
            })
        }
        // Filtered to public channels with a page size of 1, only lobby comes back; guild is
        // private.
        assertEquals(listOf("lobby") to Chat.ChannelPage(1, 1, 1, 1), found)

        assertOk(exit("lobby"))
        assertEquals(listOf(alice.id), members("lobby"))
        // bob did not create guild, so deleting it gets an error answer.
        assertEquals(ResultAPI.Code.ChatResponseError, delete("guild").code)
        signIn(alice)
        assertOk(connect())
        assertOk(delete("guild"))
        idleUntil { "guild deleted" in events }
        // alice, as creator, may delete guild; bob's earlier exit from lobby is also among the
        // events she hears.
        assertTrue("lobby exited ${bob.id}" in events)
        // Once guild is deleted, alice's channels hold only lobby.
        assertEquals(listOf("lobby"), myChannels())
    }

    @Test
    fun reconnectReportsTheChannelsKeptAndLost() {
        val alice = newGuest()
        val bob = newGuest()
        // This connect is bob's: the last guest made is the one signed in, and he creates guild.
        assertOk(connect())
        assertOk(create("guild"))
        signIn(alice)
        assertOk(connect())
        assertOk(create("lobby"))
        assertOk(enter("guild"))
        signIn(bob)
        assertOk(connect())
        // bob deletes guild while alice's chat is down, so her reconnect can't rejoin it.
        assertOk(delete("guild"))

        signIn(alice)
        events.clear()
        // reconnect sorts alice's channels into those rejoined and those lost.
        val (result, channelIds, failChannelIds) = reconnect()
        // The list holds untyped values, so the result is cast back.
        assertOk(result as ResultAPI)
        assertEquals(listOf("lobby"), channelIds)
        assertEquals(listOf("guild"), failChannelIds)
        // The connection listener hears the same lists, and it is the first event after the clear.
        assertEquals("reconnected [lobby] [guild]", events.first())
    }

    @Test
    fun anErrorAnswerIsReportedWithItsCode() {
        val alice = newGuest()
        assertOk(connect())
        // A GROUP channel with a password is set up for a wrong-password entry.
        assertOk(create("guild", Chat.ChannelType.GROUP, "secret"))
        val wrongPassword = enter("guild", "guess")
        // The server's 403 comes back as errorCode -8, and its code and both server messages go
        // into the message text.
        assertEquals(-8, wrongPassword.errorCode)
        assertEquals("(Code: 403, Message: wrong password, Internal Message: wrong password)", wrongPassword.message)
        // Unblocking a player who was never blocked comes back as a 404 answer.
        assertTrue(unblock(alice.id).message!!.startsWith("(Code: 404"))
    }

    @Test
    fun blocksAreKeptPerPlayerAndLifted() {
        val alice = newGuest()
        val bob = newGuest()
        assertOk(connect())
        // bob blocks alice, and the block list read back is bob's own.
        assertOk(block(alice.id))
        assertEquals(listOf(alice.id), blocked())
        signIn(alice)
        assertOk(connect())
        // alice's block list is empty: a block belongs to the player who made it.
        assertEquals(emptyList<Long>(), blocked())
        // alice sends bob a direct message while he blocks her, and it must never be delivered.
        Chat.sendMessage(Chat.DirectSendMessageParams(bob.id, "blocked"))
        signIn(bob)
        assertOk(connect())
        assertOk(unblock(alice.id))
        // After the unblock, bob's list is empty again and no direct message from alice was heard
        // in the meantime.
        assertEquals(emptyList<Long>(), blocked())
        assertFalse(events.any { it.startsWith("direct") })
    }

    @Test
    fun aChannelTypeTheCodeDoesNotKnowReadsAsPublic() {
        newGuest()
        assertOk(connect())
        assertOk(create("clan"))
        // The route's channel is replaced by one whose type is the string CLAN, which the test
        // treats as a type Chat does not know.
        chat.channels["clan"] = ChatRoutes.Channel("clan", "CLAN", 1, "Clan", 10, null)
        assertEquals(Chat.ChannelType.PUBLIC, info("clan").second!!.type)
    }
}
