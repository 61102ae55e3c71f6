/*
 * Stand-in for the SDK maker's servers (a game's servers and sign-in services that can't be had
 * here): one local HTTP server on loopback, built on OkHttp's MockWebServer. Each part of the SDK
 * installs the paths its request classes use (see AuthV4Routes and the like) and answers are
 * computed from the requests. The SDK reaches it through its one server setting,
 * com.galvivo.core.Configuration.serverUrl.
 */
package com.galvivo.stub

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class StandInServer : Closeable {
    private class Route(val method: String, val path: String, val handler: (RecordedRequest) -> MockResponse)

    private val routes = CopyOnWriteArrayList<Route>()
    private val server = MockWebServer()

    /** Every request received, oldest first. */
    val received = CopyOnWriteArrayList<RecordedRequest>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received.add(request)
                val path = request.requestUrl?.encodedPath ?: ""
                val route = routes.lastOrNull { it.method == request.method && it.path == path }
                return route?.handler?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The server's address, for the SDK's server setting. */
    val url: String
        get() = server.url("/").toString().trimEnd('/')

    /** Answers [method] requests to [path] with [handler]; a later route for the same path wins. */
    fun route(method: String, path: String, handler: (RecordedRequest) -> MockResponse) {
        routes.add(Route(method, path, handler))
    }

    override fun close() = server.shutdown()

    companion object {
        /** A JSON answer with the SDK's result_code/result_msg envelope around [fields]. */
        fun json(resultCode: Int = 0, fields: JSONObject = JSONObject(), status: Int = 200): MockResponse =
            MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json")
                .setBody(fields.put("result_code", resultCode).put("result_msg", if (resultCode == 0) "success" else "error $resultCode").toString())

        /** The JSON body of [request]. */
        fun body(request: RecordedRequest): JSONObject = JSONObject(request.body.clone().readUtf8().ifBlank { "{}" })
    }
}
