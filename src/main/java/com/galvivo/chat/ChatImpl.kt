/*
 * Implements the chat client as a singleton over one WebSocket connection plus per-call network
 * requests. A connect or reconnect first fetches a socket address and token, then opens the
 * socket, sends a CONNECT or RECONNECT packet, and treats the matching RESPONSE packet as the end
 * of the handshake. A timeout coroutine races that handshake. Success sets the connected flag,
 * stores the session id and game index, and starts a periodic PING. Later, incoming NOTIFY packets
 * fan out to listener maps keyed by caller-chosen strings. The channel and block operations are
 * plain request calls that need both the connected flag and a signed-in account, and they post
 * their results to the main thread.
 */
package com.galvivo.chat

import android.os.Handler
import android.os.Looper
import com.galvivo.Chat
import com.galvivo.ResultAPI
import com.galvivo.chat.network.ChatNetwork
import com.galvivo.chat.network.WebSocketManager
import com.galvivo.chat.network.params.toNetworkParams
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.HiveChat
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide chat state lives in these fields, so every caller shares one socket, one session
 * and one set of listeners.
 */
object ChatImpl : HiveChat {
    /**
     * 25000 ms, so once connected a PING goes out about every 25 seconds.
     */
    private const val PING_INTERVAL_MILLIS = 25000L
    /**
     * Created on first use. Connect, ping, disconnect and both sendMessage overloads all use this
     * same instance.
     */
    private val webSocketManager: WebSocketManager by lazy { WebSocketManager() }
    /**
     * Holds the current ping loop, if any. startPing cancels the previous one first, so at most
     * one loop is started from here at a time.
     */
    private var pingJob: Job? = null
    /**
     * Filled from the token response and cleared to 0 by resetLocalCache. Every request call and
     * outgoing packet sends this value, so it is 0 before a connect and after a disconnect.
     */
    private var gameIndex = 0
    /**
     * Set from the body of RESPONSE_CONNECT or RESPONSE_RECONNECT, even on failure. An empty value
     * means the handshake did not succeed.
     */
    internal var sessionId = ""
    /**
     * Becomes true only after a 200 handshake response with a non-empty session id, and false
     * again in onDisconnected. Every request method checks it before doing anything.
     */
    internal val isConnected = AtomicBoolean(false)
    /**
     * Holds the single pending disconnect callback. onDisconnected answers it with a success
     * result and clears it, and a send error answers it at once.
     */
    internal var disconnectListener: Chat.DisconnectListener? = null
    /**
     * Holds the one pending connect or reconnect callback. Each exit path invokes it and then sets
     * it to null, so a response that arrives after the timeout finds nothing to call.
     */
    internal var internalConnectListener: ((ResultAPI, connectedChannels: ArrayList<String>?, failChannels: ArrayList<String>?) -> Unit)? = null
    /**
     * This map and the two below it are keyed by the caller's uniqueKey. Adding an existing key
     * replaces that listener, and the concurrent maps allow iteration while other threads add or
     * remove entries.
     */
    internal val globalConnectionListeners: ConcurrentHashMap<String, Chat.ConnectionListener> = ConcurrentHashMap()
    internal val globalChannelListeners = ConcurrentHashMap<String, Chat.ChannelListener>()
    internal val globalDirectMessageListeners = ConcurrentHashMap<String, Chat.DirectMessageListener>()

    /**
     * Runs once, on the first access to the object. It creates a ChatLifeCycle instance and keeps
     * no reference to it.
     */
    init {
        ChatLifeCycle()
    }

    /**
     * Checks run in order before any network work: already connected, then signed in. Then it
     * fetches a token, opens the socket and sends the handshake. isReconnect only changes the
     * packet type sent and which response type carries the channel lists back.
     */
    private fun internalConnect(isReconnect: Boolean, listener: (ResultAPI, connectedChannels: ArrayList<String>?, failChannels: ArrayList<String>?) -> Unit) {
        // Stored first so that the synchronous failures below and the later socket callbacks all
        // answer through the same field.
        internalConnectListener = listener

        // A second connect while connected gets an error and does not touch the open socket.
        if (isConnected.get()) {
            LoggerImpl.i("[ChatImpl] connect error : " + "Already Connected")
            internalConnectListener?.invoke(ResultAPI(-8, ResultAPI.Code.ChatResponseError, "Already Connected"), null, null)
            internalConnectListener = null
            return
        }

        // Sign-in counts as present if either vid or uid is non-blank. Only when both are null or
        // blank does this return the need-sign-in result.
        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            LoggerImpl.i("[ChatImpl] connect error : Need SignIn ")
            internalConnectListener?.invoke(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn), null, null)
            internalConnectListener = null
            return
        }

        // The lambda's gameIndex parameter shadows the field of the same name. That is why the
        // assignment below uses this.gameIndex.
        ChatNetwork.getSocketToken { _, resultAPI, gameIndex, socketAddress, token ->
            if (resultAPI.isFailure()) {
                LoggerImpl.w("[ChatImpl] connect failed: ${resultAPI.message}")
                internalConnectListener?.invoke(ResultAPI(-8, ResultAPI.Code.ChatResponseError, resultAPI.message), null, null)
                internalConnectListener = null
                return@getSocketToken
            }
            // All three values are required. For example, gameIndex 0 with a valid address and
            // token still takes the else branch and fails.
            if (gameIndex != 0 && socketAddress.isNotEmpty() && token.isNotEmpty()) {
                this.gameIndex = gameIndex
                // Waits chatConnectionTimeout seconds; for example, 10 becomes 10000 ms. It then
                // closes the socket and reports TIMEOUT on the main thread. The RESPONSE_*
                // branches, onFailure and the onOpen error path cancel it.
                val connectTimeoutJob = CoroutineScope(Dispatchers.IO).launch {
                    //Chat Connection Timeout
                    delay(Configuration.chatConnectionTimeout * 1000L)
                    webSocketManager.disconnect()
                    withContext(Dispatchers.Main) {
                        //타임아웃 처리
                        internalConnectListener?.invoke(ResultAPI(-8, ResultAPI.Code.ChatResponseError, "TIMEOUT"), null, null)
                        internalConnectListener = null
                    }
                }
                webSocketManager.connect(socketAddress, object : WebSocketManager.WebSocketConnectListener {
                    // Sends a packet shaped like
                    // {"packetType":"CONNECT","body":{"gameIndex":3,"playerId":123,"loginKey":token}}.
                    // The server's reply arrives in onMessage.
                    override fun onOpen(message: String) {
                        try {
                            val body = JSONObject()
                            body.put("gameIndex", gameIndex)
                            // A non-numeric accountId makes toLong throw, and the catch below
                            // reports that as an internal error.
                            body.put("playerId", HiveLifecycle.account.accountId?.toLong())
                            body.put("loginKey", token)

                            val jsonObject = JSONObject()
                            jsonObject.put("packetType", if (!isReconnect) "CONNECT" else "RECONNECT")
                            jsonObject.put("body", body)

                            webSocketManager.sendMessage(jsonObject)
                        } catch (e: Exception) {
                            // Stops the timer so that the connect listener is not answered a
                            // second time with TIMEOUT.
                            if (connectTimeoutJob.isActive) connectTimeoutJob.cancel()
                            internalConnectListener?.invoke(ResultAPI(-8, ResultAPI.Code.ChatResponseError, "Internal Error: ${e.message}"), null, null)
                            internalConnectListener = null
                        }
                    }

                    // Routes each text frame by its packetType string. A packet that is not valid
                    // JSON throws in the constructor and only reaches the log in the catch at the
                    // end.
                    override fun onMessage(message: String) {
                        try {
                            val json = JSONObject(message)
                            val packetType = json.optString("packetType")
                            when (packetType) {
                                "RESPONSE_CONNECT" -> {
                                    // The server answered, so the pending timeout must not close
                                    // this socket.
                                    if (connectTimeoutJob.isActive) connectTimeoutJob.cancel()
                                    val status = json.optInt("status")
                                    val messageText = json.optString("message")

                                    val body = json.optJSONObject("body")
                                    // Becomes an empty string when the body or its sessionId is
                                    // missing, which then forces the failure branch below.
                                    this@ChatImpl.sessionId = body?.optString("sessionId") ?: ""
                                    val resultAPI: ResultAPI

                                    // Example: status 200 with sessionId "abc" succeeds. Status
                                    // 200 with an empty sessionId, or status 500, reports "(status
                                    // = 500, message = ...)".
                                    if (status == 200 && this@ChatImpl.sessionId.isNotEmpty()) {
                                        //success
                                        isConnected.compareAndSet(false, true)
                                        // Pinging begins only after a successful handshake and
                                        // restarts any previous loop.
                                        startPing()
                                        globalConnectionListeners.forEach { it.value.onConnected() }
                                        resultAPI = ResultAPI()
                                    } else {
                                        //failure
                                        resultAPI = ResultAPI(-8, ResultAPI.Code.ChatResponseError, "(status = $status, message = $messageText)")
                                    }
                                    // A plain connect never carries channel lists, so both are
                                    // null.
                                    internalConnectListener?.invoke(resultAPI, null, null)
                                    internalConnectListener = null
                                }
                                "RESPONSE_RECONNECT" -> {
                                    if (connectTimeoutJob.isActive) connectTimeoutJob.cancel()

                                    val status = json.optInt("status")
                                    val messageInfo = json.optString("message")

                                    val body = json.optJSONObject("body")
                                    // As with CONNECT, this overwrites the session id even when
                                    // the status below is a failure.
                                    this@ChatImpl.sessionId = body?.optString("sessionId") ?: ""
                                    // Copies channelIds into a list. A missing array gives an
                                    // empty list rather than null.
                                    val connectedChannels = arrayListOf<String>()
                                    val jArray: JSONArray = body?.optJSONArray("channelIds") ?: JSONArray()
                                    for (i in 0 until jArray.length()) {
                                        connectedChannels.add(jArray.getString(i))
                                    }
                                    val failChannels = arrayListOf<String>()
                                    // failChannelIds is read the same way. Both lists reach the
                                    // listeners and the callback whether the status succeeded or
                                    // not.
                                    val jArrayFail: JSONArray = body?.optJSONArray("failChannelIds") ?: JSONArray()
                                    for (i in 0 until jArrayFail.length()) {
                                        failChannels.add(jArrayFail.getString(i))
                                    }

                                    val resultApi: ResultAPI

                                    if (status == 200 && this@ChatImpl.sessionId.isNotEmpty()) {
                                        //success
                                        isConnected.compareAndSet(false, true)
                                        startPing()
                                        // On success, connection listeners learn which channels
                                        // were rejoined and which were not.
                                        globalConnectionListeners.forEach { it.value.onReconnected(connectedChannels, failChannels) }
                                        resultApi = ResultAPI()
                                    } else {
                                        //failure
                                        resultApi = ResultAPI(-8, ResultAPI.Code.ChatResponseError, "(status = $status, message = $messageInfo)")
                                    }

                                    // Unlike connect, the reconnect callback gets both lists, even
                                    // on failure.
                                    internalConnectListener?.invoke(resultApi, connectedChannels, failChannels)
                                    internalConnectListener = null
                                }
                                "RESPONSE_DISCONNECT" -> {
                                    // The server has acknowledged DISCONNECT, so the socket is
                                    // closed. Cleanup and the disconnect callback then run through
                                    // onClosed into onDisconnected.
                                    webSocketManager.disconnect()
                                }
                                "PONG" -> {}
                                "NOTIFY_ENTER_CHANNEL" -> {
                                    // If the body is absent, a default-constructed notification is
                                    // still delivered. The same pattern repeats for every NOTIFY
                                    // packet below.
                                    val body = json.optJSONObject("body")
                                    val notification =
                                        if (body != null) Chat.EnteredMember(body)
                                        else Chat.EnteredMember()
                                    // Every registered channel listener receives each channel
                                    // notification. No filtering by channel happens here.
                                    globalChannelListeners.forEach {
                                        it.value.onEnteredMember(notification)
                                    }
                                }
                                "NOTIFY_EXIT_CHANNEL" -> {
                                    val body = json.optJSONObject("body")
                                    val notification =
                                        if (body != null) Chat.ExitedMember(body)
                                        else Chat.ExitedMember()
                                    globalChannelListeners.forEach {
                                        it.value.onExitedMember(notification)
                                    }
                                }
                                "NOTIFY_DELETE_CHANNEL" -> {
                                    val body = json.optJSONObject("body")
                                    val notification =
                                        if (body != null) Chat.DeletedChannel(body)
                                        else Chat.DeletedChannel()
                                    globalChannelListeners.forEach {
                                        it.value.onDeletedChannel(notification)
                                    }
                                }
                                "NOTIFY_CHANNEL_CHAT" -> {
                                    val body = json.optJSONObject("body")
                                    val notification =
                                        if (body != null) Chat.ChannelMessage(body)
                                        else Chat.ChannelMessage()
                                    globalChannelListeners.forEach {
                                        it.value.onChannelMessage(notification)
                                    }
                                }
                                "NOTIFY_CHANNEL_NOTICE" -> {
                                    val body = json.optJSONObject("body")
                                    val notification =
                                        if (body != null) Chat.ChannelNoticeMessage(body)
                                        else Chat.ChannelNoticeMessage()
                                    globalChannelListeners.forEach {
                                        it.value.onNoticeMessage(notification)
                                    }
                                }
                                "NOTIFY_DIRECT_CHAT" -> {
                                    // Direct messages go only to the direct-message listener map,
                                    // not to the channel listeners.
                                    val body = json.optJSONObject("body")
                                    val notification =
                                        if (body != null) Chat.DirectMessage(body)
                                        else Chat.DirectMessage()
                                    globalDirectMessageListeners.forEach {
                                        it.value.onDirectMessage(notification)

                                    }
                                }
                                else -> {
                                    // Unrecognized packet types are logged with the raw text and
                                    // otherwise ignored.
                                    LoggerImpl.w("[ChatIml] onMessage() unknown message: $message")
                                }
                            }
                        } catch (e: Exception) {
                            // Parse errors and exceptions thrown by listeners end up here, and no
                            // caller is told.
                            LoggerImpl.w("[ChatIml] onMessage() exception: ${e.message}")
                        }
                    }

                    // When the peer starts closing, the local side closes too, which leads to
                    // onClosed.
                    override fun onClosing(message: String) {
                        webSocketManager.disconnect()
                    }

                    // Every normal close, whether from the server, from disconnect or from the
                    // timeout, goes through the same cleanup.
                    override fun onClosed(message: String) {
                        onDisconnected()
                    }

                    // A failed open or a broken link answers any pending connect with the socket's
                    // message. After a handshake has finished, that field is already null and only
                    // the cleanup runs.
                    override fun onFailure(message: String) {
                        if (connectTimeoutJob.isActive) connectTimeoutJob.cancel()
                        internalConnectListener?.invoke(ResultAPI(-8, ResultAPI.Code.ChatResponseError, message), null, null)
                        internalConnectListener = null
                        onDisconnected()
                    }

                    // Order: stop pinging, clear the session and game index, drop the connected
                    // flag, then notify. Listeners that call isConnected from their callback
                    // therefore already see false.
                    private fun onDisconnected() {
                        stopPing()
                        resetLocalCache()
                        this@ChatImpl.isConnected.compareAndSet(true, false)
                        // The pending disconnect callback gets a success result whichever side
                        // closed the socket.
                        disconnectListener?.onResult(ResultAPI())
                        disconnectListener = null
                        globalConnectionListeners.forEach { it.value.onDisconnected() }
                    }
                })
            } else {
                // The token itself is never written out, only whether one was received
                val errorMessage = "${resultAPI.message}\ngameIndex = $gameIndex, socketAddress = $socketAddress, token = ${if (token.isNotEmpty()) "***" else ""}"
                // The assembled detail shows which of the three required values was missing when
                // the token call itself did not fail.
                LoggerImpl.w("[ChatImpl] connect failed: $errorMessage")
                internalConnectListener?.invoke(ResultAPI(-8, ResultAPI.Code.ChatResponseError, errorMessage), null, null)
                internalConnectListener = null
            }
        }
    }

    /**
     * Restores the pre-connect values. After this, request calls would send gameIndex 0 and an
     * empty session, but the connected check stops them first.
     */
    internal fun resetLocalCache() {
        gameIndex = 0
        sessionId = ""
    }

    /**
     * Cancels any earlier loop, then sends a PING at once and again after each 25-second delay
     * until the job is cancelled. The server's PONG replies are ignored in onMessage.
     */
    internal fun startPing() {
        pingJob?.cancel()
        pingJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                while (isActive) {
                    val jsonObject = JSONObject()
                    jsonObject.put("packetType", "PING")
                    webSocketManager.sendMessage(jsonObject)
                    delay(PING_INTERVAL_MILLIS)
                }
            } catch (e: Exception) {
                // An exception ends the loop, and pinging stays stopped until the next successful
                // handshake calls startPing.
                LoggerImpl.w("[ChatImpl] startPing() error: ${e.message}")
            }
        }
    }

    /**
     * Cancels the job but keeps the reference. A later startPing cancels it again harmlessly and
     * replaces it.
     */
    internal fun stopPing() {
        pingJob?.cancel()
    }

    /**
     * Registering under an existing key silently replaces the earlier channel listener.
     */
    override fun addChannelListener(uniqueKey: String, listener: Chat.ChannelListener) {
        globalChannelListeners[uniqueKey] = listener
    }

    override fun addConnectionListener(uniqueKey: String, listener: Chat.ConnectionListener) {
        globalConnectionListeners[uniqueKey] = listener
    }

    override fun addDirectMessageListener(uniqueKey: String, listener: Chat.DirectMessageListener) {
        globalDirectMessageListeners[uniqueKey] = listener
    }

    /**
     * Every request method below follows this same pattern: check the connected flag, check
     * sign-in, call the network layer with the current gameIndex and sessionId, then post the
     * result to the main looper. Early failures are reported synchronously on the caller's thread.
     */
    override fun blockMember(blockPlayerId: Long, listener: Chat.BlockMemberListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected))
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn))
            return
        }

        // The network call takes the player id as a string, so the Long is converted here.
        ChatNetwork.blockMember(gameIndex, sessionId, blockPlayerId.toString()) { _, resultAPI ->
            Handler(Looper.getMainLooper()).post {
                listener.onResult(resultAPI)
            }
        }
    }

    /**
     * Uses the CONNECT handshake and drops the channel lists, which are always null for a plain
     * connect anyway.
     */
    override fun connect(listener: Chat.ConnectListener?) {
        internalConnect(false) { resultAPI, _, _ ->
            listener?.onResult(resultAPI)
        }
    }

    /**
     * The caller's params are converted together with the current game index and session id, so
     * they must be read after a successful connect.
     */
    override fun createChannel(params: Chat.CreateChannelParams, listener: Chat.CreateChannelListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected))
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn))
            return
        }

        ChatNetwork.createChannel(params.toNetworkParams(this.gameIndex, this.sessionId)) { _, resultAPI ->
            Handler(Looper.getMainLooper()).post {
                listener.onResult(resultAPI)
            }
        }
    }

    /**
     * The channelId is passed through unchanged. Any validation happens on the server's side.
     */
    override fun deleteChannel(channelId: String, listener: Chat.DeleteChannelListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected))
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn))
            return
        }

        ChatNetwork.deleteChannel(gameIndex, sessionId, channelId) { _, resultAPI ->
            Handler(Looper.getMainLooper()).post {
                listener.onResult(resultAPI)
            }
        }
    }

    /**
     * Needs no sign-in check. It sends DISCONNECT, and the listener is answered later from
     * onDisconnected once the socket closes. It is answered immediately only if building or
     * sending the packet throws.
     */
    override fun disconnect(listener: Chat.DisconnectListener?) {
        if (!isConnected.get()) {
            listener?.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected))
            return
        }

        // Stored before sending so that onDisconnected can reach the callback when the close
        // arrives. A second call before then replaces the first callback.
        disconnectListener = listener

        try {
            val body = JSONObject()
            body.put("sessionId", sessionId)

            val jsonObject = JSONObject()
            jsonObject.put("packetType", "DISCONNECT")
            jsonObject.put("body", body)

            webSocketManager.sendMessage(jsonObject)
        } catch (e: Exception) {
            val message = "internal Error = ${e.message}"
            LoggerImpl.w("[ChatImpl] disconnect() : $message")
            disconnectListener?.onResult(ResultAPI(-8, ResultAPI.Code.ChatResponseError, message))
            disconnectListener = null
        }
    }

    /**
     * Same checks as the other request methods. Entering a channel here does not change any local
     * state; channel events still arrive through the global listeners.
     */
    override fun enterChannel(params: Chat.EnterChannelParams, listener: Chat.EnterChannelListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected))
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn))
            return
        }

        ChatNetwork.enterChannel(params.toNetworkParams(this.gameIndex, this.sessionId)) { _, resultAPI ->
            Handler(Looper.getMainLooper()).post {
                listener.onResult(resultAPI)
            }
        }
    }

    /**
     * Exiting only calls the network layer, and no local channel list is kept or updated.
     */
    override fun exitChannel(channelId: String, listener: Chat.ExitChannelListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected))
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn))
            return
        }

        ChatNetwork.exitChannel(gameIndex, sessionId, channelId) { _, resultAPI ->
            Handler(Looper.getMainLooper()).post {
                listener.onResult(resultAPI)
            }
        }
    }

    /**
     * Early failures pass an empty list rather than null, so callers can always iterate the
     * result.
     */
    override fun getBlockMembers(listener: Chat.GetBlockMembersListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected), arrayListOf())
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn), arrayListOf())
            return
        }

        // The network models are mapped to public BlockMember objects on the main thread, just
        // before the callback.
        ChatNetwork.getBlockMembers(gameIndex, sessionId) { _, resultAPI, blockMembers ->
            Handler(Looper.getMainLooper()).post {
                val arrayListOfBlockMembers = arrayListOf<Chat.BlockMember>()
                blockMembers.forEach {
                    arrayListOfBlockMembers.add(it.toApiResultParams())
                }
                listener.onResult(resultAPI, arrayListOfBlockMembers)
            }
        }
    }

    /**
     * Early failures pass a null channel and an empty member list. After the call, the channel is
     * null whenever the network layer returned none.
     */
    override fun getChannelInfo(channelId: String, listener: Chat.GetChannelInfoListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected), null, arrayListOf())
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn), null, arrayListOf())
            return
        }

        ChatNetwork.getChannelInfo(gameIndex, sessionId, channelId) { _, resultAPI, channel, members ->
            Handler(Looper.getMainLooper()).post {
                val arrayListOfMembers = arrayListOf<Chat.Member>()
                members.forEach {
                    arrayListOfMembers.add(it.toApiResultParams())
                }
                listener.onResult(resultAPI, channel?.toApiResultParams(), arrayListOfMembers)
            }
        }
    }

    /**
     * Members are converted one by one into public Member objects, keeping the order the network
     * layer returned.
     */
    override fun getChannelMembers(channelId: String, listener: Chat.GetChannelMembersListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected), arrayListOf())
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn), arrayListOf())
            return
        }

        ChatNetwork.getChannelMembers(gameIndex, sessionId, channelId) { _, resultAPI, members ->
            Handler(Looper.getMainLooper()).post {
                val arrayListOfMembers = arrayListOf<Chat.Member>()
                members.forEach {
                    arrayListOfMembers.add(it.toApiResultParams())
                }
                listener.onResult(resultAPI, arrayListOfMembers)
            }
        }
    }

    /**
     * A null params argument is allowed and replaced with default GetChannelsParams.
     */
    override fun getChannels(params: Chat.GetChannelsParams?, listener: Chat.GetChannelsListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected), arrayListOf(), null)
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn), arrayListOf(), null)
            return
        }

        val param = params ?: Chat.GetChannelsParams()

        // page may be null, and then the callback gets null paging info next to the channel list.
        ChatNetwork.getChannels(param.toNetworkParams(this.gameIndex, this.sessionId)) { _, resultAPI, channels, page ->
            Handler(Looper.getMainLooper()).post {
                val arrayListOfChannels = arrayListOf<Chat.Channel>()
                channels.forEach {
                    arrayListOfChannels.add(it.toApiResultParams())
                }
                listener.onResult(resultAPI, arrayListOfChannels, page?.toApiResultParams())
            }
        }
    }

    /**
     * Needs only the session; no other filter is sent with this request.
     */
    override fun getChannelsByUser(listener: Chat.GetChannelsByUserListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected), arrayListOf())
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn), arrayListOf())
            return
        }

        ChatNetwork.getChannelsByUser(gameIndex, sessionId) { _, resultAPI, channels ->
            Handler(Looper.getMainLooper()).post {
                val arrayListOfChannels = arrayListOf<Chat.Channel>()
                channels.forEach {
                    arrayListOfChannels.add(it.toApiResultParams())
                }
                listener.onResult(resultAPI, arrayListOfChannels)
            }
        }
    }

    /**
     * Returns a new map with one entry, this module's name mapped to its version string.
     */
    override fun getVersionInfo(): Map<String, String> {
        val map = HashMap<String, String>()
        map[ModuleCheckName.hive_Chat] = "25.2.2"
        return map
    }

    /**
     * Reads the same atomic flag that gates the request methods.
     */
    override fun isConnected(): Boolean {
        return isConnected.get()
    }

    /**
     * Sends RECONNECT instead of CONNECT. Null channel lists, which come from early failures,
     * timeout or socket errors, reach the listener as empty lists.
     */
    override fun reconnect(listener: Chat.ReconnectListener?) {
        internalConnect(true) { resultAPI, connectedChannels, failChannels ->
            listener?.onResult(resultAPI, connectedChannels ?: arrayListOf(), failChannels ?: arrayListOf())
        }
    }

    /**
     * Logs whether the key was registered. Removing an unknown key does nothing else.
     */
    override fun removeChannelListener(uniqueKey: String) {
        val isExists = globalChannelListeners.remove(uniqueKey)
        LoggerImpl.i("[ChatImpl] removeChannelListener($uniqueKey) : ${isExists != null}")
    }

    override fun removeConnectionListener(uniqueKey: String) {
        val isExists = globalConnectionListeners.remove(uniqueKey)
        LoggerImpl.i("[ChatImpl] removeConnectionListener($uniqueKey) : ${isExists != null}")
    }

    override fun removeDirectMessageListener(uniqueKey: String) {
        val isExists = globalDirectMessageListeners.remove(uniqueKey)
        LoggerImpl.i("[ChatImpl] removeDirectMessageListener($uniqueKey) : ${isExists != null}")
    }

    /**
     * Fire-and-forget: there is no result callback, and a failure while building or sending is
     * only logged. Delivery back to listeners depends on the server echoing NOTIFY_CHANNEL_CHAT.
     */
    override fun sendMessage(params: Chat.ChannelSendMessageParams) {
        try {
            val body = JSONObject()
            body.put("gameIndex", gameIndex)
            body.put("from", HiveLifecycle.account.accountId?.toLong())
            body.put("to", params.channelId)
            body.put("message", params.message)
            // The extraData key is left out entirely when it is null, rather than sent as null.
            if (params.extraData != null) body.put("extraData", params.extraData)
            // The current game language is attached to every outgoing message.
            body.put("langCode", Configuration.gameLanguage)

            val jsonObject = JSONObject()
            jsonObject.put("packetType", "CHANNEL_CHAT")
            jsonObject.put("body", body)

            webSocketManager.sendMessage(jsonObject)
        } catch (e: Exception) {
            LoggerImpl.w("[ChatImpl] sendMessage(): ${e.message}")
        }
    }

    /**
     * Mirrors blockMember, including the conversion of the Long id to a string and the post to the
     * main thread.
     */
    override fun unblockMember(blockPlayerId: Long, listener: Chat.UnblockMemberListener) {
        if (!isConnected.get()) {
            listener.onResult(ResultAPI(-8, ResultAPI.Code.ChatNotConnected))
            return
        }

        if (HiveLifecycle.account.vid.isNullOrBlank() && HiveLifecycle.account.uid.isNullOrBlank()) {
            //로그인 여부 체그
            listener.onResult(ResultAPI(-9, ResultAPI.Code.ChatNeedSignIn))
            return
        }

        ChatNetwork.unblockMember(gameIndex, sessionId, blockPlayerId.toString()) { _, resultAPI ->
            Handler(Looper.getMainLooper()).post {
                listener.onResult(resultAPI)
            }
        }
    }

    /**
     * Same packet layout as the channel overload, except that the type is DIRECT_CHAT and "to"
     * holds the target player id instead of a channel id.
     */
    override fun sendMessage(params: Chat.DirectSendMessageParams) {
        try {
            val body = JSONObject()
            body.put("gameIndex", gameIndex)
            body.put("from", HiveLifecycle.account.accountId?.toLong())
            body.put("to", params.toPlayerId)
            body.put("message", params.message)
            if (params.extraData != null) body.put("extraData", params.extraData)
            body.put("langCode", Configuration.gameLanguage)

            val jsonObject = JSONObject()
            jsonObject.put("packetType", "DIRECT_CHAT")
            jsonObject.put("body", body)

            webSocketManager.sendMessage(jsonObject)
        } catch (e: Exception) {
            LoggerImpl.w("[ChatImpl] sendMessage(): ${e.message}")
        }
    }
}
