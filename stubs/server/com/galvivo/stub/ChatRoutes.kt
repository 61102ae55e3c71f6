/*
 * Stand-in for the SDK maker's chat server (REST under /chat/..., its WebSocket at /chat/socket),
 * installed on a StandInServer next to the AuthV4Routes whose players it serves. A player whose
 * sign-in session is open gets a one-time socket token; CONNECT or RECONNECT with it opens a chat
 * session, and the REST calls name that session in "Authorization: hivechat <session>". Channels,
 * their members and each player's blocks are kept in memory. A chat packet reaches the channel's
 * members, or the direct message's receiver, as NOTIFY packets on their open socket; a player who
 * is offline gets them when it next connects (one app process holds one chat socket, so the
 * players of one process take turns). A player who blocked the sender gets nothing from it.
 */
package com.galvivo.stub

import com.galvivo.stub.StandInServer.Companion.body
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.UUID

class ChatRoutes(private val server: StandInServer, private val auth: AuthV4Routes) {
    class Channel(val id: String, val type: String, val owner: Long, val name: String, val maxMembers: Int, val password: String?) {
        val regTime = System.currentTimeMillis()
        /** Member to the time it entered. */
        val members = LinkedHashMap<Long, Long>()
    }

    private class Session(val id: String, val player: Long, val socket: WebSocket)

    /** The game's index, handed out with each socket token. */
    val gameIndex = 7
    val channels = LinkedHashMap<String, Channel>()
    /** Blocker to blocked player to the time of the block. */
    val blocks = HashMap<Long, LinkedHashMap<Long, Long>>()
    private val tokens = HashMap<String, Long>()
    private val sessions = HashMap<String, Session>()
    private val waiting = HashMap<Long, MutableList<JSONObject>>()
    /** Channels deleted while their member was offline, which its next RECONNECT reports as failed. */
    private val lost = HashMap<Long, MutableSet<String>>()

    init {
        server.route("POST", "/chat/user/socket-token") { request ->
            val player = auth.players[request.requestUrl?.queryParameter("playerId")?.toLongOrNull() ?: -1]
            val fields = body(request)
            if (player?.session == null || player.session != fields.optString("hiveSdkToken") || player.did != fields.optString("did")) {
                return@route answer(401, "not signed in")
            }
            val token = UUID.randomUUID().toString()
            synchronized(this) { tokens[token] = player.id }
            answer(fields = JSONObject().put("gameIndex", gameIndex).put("token", token)
                .put("socketAddress", server.url.replaceFirst("http", "ws") + "/chat/socket"))
        }
        server.route("GET", "/chat/socket") { MockResponse().withWebSocketUpgrade(Socket()) }

        rest("POST", "/chat/channel/create") { player, request ->
            val fields = body(request)
            when {
                fields.optLong("playerId") != player -> answer(403, "not this session's player")
                channels.containsKey(fields.optString("channelId")) -> answer(409, "channel exists")
                else -> {
                    val channel = Channel(fields.optString("channelId"), fields.optString("type"), player,
                        fields.optString("channelName"), fields.optInt("maxMemberCount"), fields.optString("password", null))
                    channels[channel.id] = channel
                    channel.members[player] = System.currentTimeMillis()
                    answer()
                }
            }
        }
        channelRest("DELETE", "/chat/channel") { player, channel, _ ->
            if (channel.owner != player) return@channelRest answer(403, "not the owner")
            channels.remove(channel.id)
            channel.members.keys.forEach { member ->
                if (online(member) == null) lost.getOrPut(member) { mutableSetOf() }.add(channel.id)
                deliver(member, notify("NOTIFY_DELETE_CHANNEL", JSONObject().put("channelId", channel.id)))
            }
            answer()
        }
        channelRest("POST", "/chat/channel/enter") { player, channel, request ->
            val fields = body(request)
            when {
                fields.optString("playerId") != player.toString() -> answer(403, "not this session's player")
                channel.password != null && channel.password != fields.optString("password", null) -> answer(403, "wrong password")
                channel.members.containsKey(player) -> answer()
                channel.members.size >= channel.maxMembers -> answer(409, "channel full")
                else -> {
                    channel.members[player] = System.currentTimeMillis()
                    val entered = JSONObject().put("channelId", channel.id).put("playerId", player)
                    channel.members.keys.forEach { deliver(it, notify("NOTIFY_ENTER_CHANNEL", entered)) }
                    answer()
                }
            }
        }
        channelRest("POST", "/chat/channel/exit") { player, channel, request ->
            when {
                body(request).optLong("playerId") != player -> answer(403, "not this session's player")
                channel.members.remove(player) == null -> answer(404, "not a member")
                else -> {
                    val exited = JSONObject().put("channelId", channel.id).put("playerId", player)
                    channel.members.keys.forEach { deliver(it, notify("NOTIFY_EXIT_CHANNEL", exited)) }
                    answer()
                }
            }
        }
        channelRest("GET", "/chat/channel") { _, channel, _ ->
            answer(fields = JSONObject().put("info", json(channel)).put("members", members(channel)))
        }
        channelRest("GET", "/chat/channel/members") { _, channel, _ -> answer(fields = JSONObject().put("members", members(channel))) }
        rest("GET", "/chat/channels") { _, request ->
            val query = { name: String -> request.requestUrl?.queryParameter(name)?.takeIf { it.isNotEmpty() } }
            val found = channels.values.filter { channel ->
                (query("type")?.equals(channel.type) ?: true) && (query("channelId")?.let { channel.id.contains(it) } ?: true) &&
                    (query("channelName")?.let { channel.name.contains(it) } ?: true)
            }.sortedBy { it.regTime }.let { if (query("order").equals("DESC", true)) it.reversed() else it }
            val size = query("size")?.toIntOrNull()?.takeIf { it > 0 } ?: 10
            val page = query("page")?.toIntOrNull()?.takeIf { it > 0 } ?: 1
            answer(fields = JSONObject()
                .put("content", JSONArray(found.drop((page - 1) * size).take(size).map { json(it) }))
                .put("page", JSONObject().put("size", size).put("currentPage", page).put("totalElements", found.size)
                    .put("totalPages", (found.size + size - 1) / size)))
        }
        userRest("GET", "/chat/user/channels") { player, _ ->
            answer(fields = JSONObject().put("channels", JSONArray(channels.values.filter { it.members.containsKey(player) }.map { json(it) })))
        }
        userRest("POST", "/chat/user/block") { player, request ->
            val blocked = request.requestUrl?.queryParameter("blockPlayerId")?.toLongOrNull()
            if (blocked == null || !auth.players.containsKey(blocked) || blocked == player) return@userRest answer(404, "no such player")
            blocks.getOrPut(player) { LinkedHashMap() }.putIfAbsent(blocked, System.currentTimeMillis())
            answer()
        }
        userRest("POST", "/chat/user/unblock") { player, request ->
            val blocked = request.requestUrl?.queryParameter("blockedPlayerId")?.toLongOrNull()
            if (blocks[player]?.remove(blocked) == null) answer(404, "not blocked") else answer()
        }
        userRest("GET", "/chat/user/blocks") { player, _ ->
            answer(fields = JSONObject().put("blockedUsers", JSONArray(blocks[player].orEmpty().map { (blocked, time) ->
                JSONObject().put("blockedPlayerId", blocked).put("blockedTime", Instant.ofEpochMilli(time).toString()).put("blockedTimeMillis", time)
            })))
        }
    }

    /** A REST call of a chat session in this game: [handler] gets the session's player. */
    private fun rest(method: String, path: String, handler: (Long, RecordedRequest) -> MockResponse) {
        server.route(method, path) { request ->
            synchronized(this) {
                val session = sessions[request.getHeader("Authorization")?.removePrefix("hivechat ")]
                when {
                    session == null -> answer(401, "no chat session")
                    request.requestUrl?.queryParameter("gameIndex") != gameIndex.toString() -> answer(404, "no such game")
                    else -> handler(session.player, request)
                }
            }
        }
    }

    /** A REST call about the channel the query names. */
    private fun channelRest(method: String, path: String, handler: (Long, Channel, RecordedRequest) -> MockResponse) =
        rest(method, path) { player, request ->
            channels[request.requestUrl?.queryParameter("channelId")]?.let { handler(player, it, request) } ?: answer(404, "no such channel")
        }

    /** A REST call about the player the query names, which must be the session's own. */
    private fun userRest(method: String, path: String, handler: (Long, RecordedRequest) -> MockResponse) =
        rest(method, path) { player, request ->
            if (request.requestUrl?.queryParameter("playerId") != player.toString()) answer(403, "not this session's player") else handler(player, request)
        }

    private fun answer(code: Int = 0, message: String = "success", fields: JSONObject = JSONObject()): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody(fields.put("code", code).put("message", message).put("resultMessage", message).toString())

    private fun json(channel: Channel) = JSONObject().put("channelId", channel.id).put("type", channel.type)
        .put("gameIndex", gameIndex).put("owner", channel.owner.toString()).put("channelName", channel.name)
        .put("maxMemberCount", channel.maxMembers).put("regTime", Instant.ofEpochMilli(channel.regTime).toString())
        .put("regTimeMillis", channel.regTime)

    private fun members(channel: Channel) = JSONArray(channel.members.map { (player, time) ->
        JSONObject().put("playerId", player).put("connectedTime", Instant.ofEpochMilli(time).toString()).put("connectedTimeMillis", time)
    })

    private fun notify(type: String, body: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        return JSONObject().put("packetType", type)
            .put("body", JSONObject(body.toString()).put("timestamp", Instant.ofEpochMilli(now).toString()).put("timestampMillis", now))
    }

    private fun online(player: Long) = sessions.values.firstOrNull { it.player == player }

    /** Sends [packet] to [player]'s socket, or keeps it for the player's next connect. */
    private fun deliver(player: Long, packet: JSONObject) {
        val session = online(player)
        if (session != null) session.socket.send(packet.toString()) else waiting.getOrPut(player) { mutableListOf() }.add(packet)
    }

    private fun blocked(receiver: Long, sender: Long) = blocks[receiver]?.containsKey(sender) == true

    /** One chat socket: at most one session, opened by its CONNECT or RECONNECT. */
    private inner class Socket : WebSocketListener() {
        private var session: Session? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(this@ChatRoutes) { handle(webSocket, JSONObject(text)) }
        }

        private fun handle(webSocket: WebSocket, packet: JSONObject) {
            val body = packet.optJSONObject("body") ?: JSONObject()
            val session = session
            when (val type = packet.optString("packetType")) {
                "CONNECT", "RECONNECT" -> connect(webSocket, type, body)
                "PING" -> webSocket.send(JSONObject().put("packetType", "PONG").toString())
                "DISCONNECT" -> {
                    end()
                    webSocket.send(JSONObject().put("packetType", "RESPONSE_DISCONNECT").toString())
                }
                "CHANNEL_CHAT" -> {
                    val channel = channels[body.optString("to")]
                    if (session == null || body.optLong("from") != session.player || channel?.members?.containsKey(session.player) != true) return
                    val message = notify("NOTIFY_CHANNEL_CHAT", body.put("to", channel.id).apply { remove("gameIndex"); remove("langCode") })
                    channel.members.keys.filterNot { blocked(it, session.player) }.forEach { deliver(it, message) }
                }
                "DIRECT_CHAT" -> {
                    val to = body.optLong("to")
                    if (session == null || body.optLong("from") != session.player || !auth.players.containsKey(to) || blocked(to, session.player)) return
                    deliver(to, notify("NOTIFY_DIRECT_CHAT", body.apply { remove("gameIndex"); remove("langCode") }))
                }
            }
        }

        private fun connect(webSocket: WebSocket, type: String, body: JSONObject) {
            val player = body.optLong("playerId")
            val answer = JSONObject().put("packetType", "RESPONSE_$type")
            if (session != null || body.optInt("gameIndex") != gameIndex || tokens.remove(body.optString("loginKey")) != player) {
                webSocket.send(answer.put("status", 401).put("message", "invalid login key").toString())
                return
            }
            online(player)?.let { sessions.remove(it.id); it.socket.close(1000, "signed in elsewhere") }
            val opened = Session(UUID.randomUUID().toString(), player, webSocket)
            session = opened
            sessions[opened.id] = opened
            val reply = JSONObject().put("sessionId", opened.id)
            if (type == "RECONNECT") {
                reply.put("channelIds", JSONArray(channels.values.filter { it.members.containsKey(player) }.map { it.id }))
                reply.put("failChannelIds", JSONArray(lost.remove(player).orEmpty().toList()))
            }
            webSocket.send(answer.put("status", 200).put("message", "success").put("body", reply).toString())
            waiting.remove(player)?.forEach { webSocket.send(it.toString()) }
        }

        private fun end() {
            session?.let { sessions.remove(it.id) }
            session = null
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@ChatRoutes) { end() }
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@ChatRoutes) { end() }
        }
    }
}
