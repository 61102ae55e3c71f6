/*
 * Wraps one OkHttp web socket per manager and relays its events to a caller's
 * WebSocketConnectListener as formatted strings. connect closes any held socket, builds a fresh
 * listener object, stores it in socketListener and opens the new socket. Each callback compares
 * its own identity with socketListener, so only the latest connection's events are relayed.
 * Outgoing JSON goes through sendMessage to whichever socket is stored, and disconnect closes and
 * clears it.
 */
package com.galvivo.chat.network

import com.galvivo.core.Logger
import com.galvivo.logger.LoggerImpl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class WebSocketManager {
    interface WebSocketConnectListener {
        fun onOpen(message: String)
        fun onClosed(message: String)
        fun onClosing(message: String)
        fun onFailure(message: String)
        fun onMessage(data: String)
    }

    /**
     * Built on the first connect and reused for every later socket this manager opens.
     */
    private val client: OkHttpClient by lazy { OkHttpClient() }
    private var webSocket: WebSocket? = null
    /** The listener of the last connect's socket; a socket that a later connect replaced is no longer heard. */
    @Volatile private var socketListener: WebSocketListener? = null
    private var isDebugLog: Boolean = false

    private fun debugLog(message: String) {
        if (shouldLog()) {
            LoggerImpl.d("[WebSocketManager] $message")
        }
    }

    /**
     * Logging is on when the global network flag is set; otherwise this instance's isDebugLog
     * decides.
     */
    private fun shouldLog(): Boolean {
        return if (Logger.debugNetworkLog) {
            true
        } else {
            isDebugLog
        }
    }

    /**
     * With no socket held, before connect or after disconnect, the message is dropped without
     * error.
     */
    private fun sendMessage(message: String) {
        debugLog("sendMessage($message)")
        // Sends the text frame over the open socket
        webSocket?.send(message)
    }

    /**
     * socketListener is assigned while the argument to newWebSocket is built, before the socket
     * exists. So even the new socket's earliest callback passes the identity check, and a close
     * callback from the replaced socket that arrives later is dropped.
     */
    fun connect(
        url: String,
        listener: WebSocketConnectListener
    ) {
        // Builds the request for the given url
        val request = Request.Builder().url(url).build()
        // A socket still held is closed first, so that only one stays open.
        webSocket?.close(1000, "Client closed connection")
        // Opens a new web socket with the client
        webSocket = client.newWebSocket(
            request,
            object : WebSocketListener() {
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosed(webSocket, code, reason)
                    // A callback from a socket that a later connect replaced finds another
                    // listener stored and returns. disconnect does not clear socketListener, so
                    // the close callbacks of a disconnected socket still reach the listener.
                    if (this !== socketListener) return
                    val message =
                        "onClosed(code = $code, reason: $reason)"
                    debugLog(message)
                    listener.onClosed(message)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    super.onClosing(webSocket, code, reason)
                    if (this !== socketListener) return
                    val message = "onClosing(code = $code, reason: $reason)"
                    debugLog(message)
                    listener.onClosing(message)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    super.onFailure(webSocket, t, response)
                    if (this !== socketListener) return
                    val message = "onFailure(t: $t, response: $response)"
                    debugLog(message)
                    listener.onFailure(message)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    super.onMessage(webSocket, text)
                    if (this !== socketListener) return
                    debugLog("onMessage(text: $text)")
                    listener.onMessage(text)
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    super.onMessage(webSocket, bytes)
                    if (this !== socketListener) return
                    debugLog("onMessage(bytes: $bytes)")
                    listener.onMessage("")
                }

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    super.onOpen(webSocket, response)
                    if (this !== socketListener) return
                    // The socket can open before newWebSocket's result is stored, and the
                    // listener's first packet goes out through this field.
                    this@WebSocketManager.webSocket = webSocket
                    val message = "onOpen(response: $response)"
                    debugLog(message)
                    listener.onOpen(message)
                }
            }.also { socketListener = it }
        )
    }

    fun disconnect() {
        debugLog("disconnect()")
        // Closes the socket with a normal closure code
        webSocket?.close(1000, "Client closed connection")
        // Clearing the field makes later sendMessage calls do nothing until the next connect
        // stores a socket.
        webSocket = null
    }

    /**
     * JSONObject.toString gives compact JSON text, which is sent as one text frame.
     */
    fun sendMessage(jsonObject: JSONObject) {
        sendMessage(jsonObject.toString())
    }
}
