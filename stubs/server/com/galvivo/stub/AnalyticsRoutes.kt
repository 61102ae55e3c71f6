/*
 * Stand-in for the SDK maker's analytics log server (/analytics/log), installed on a
 * StandInServer: it keeps each log it accepts, oldest first; a log without a category or an app
 * id is refused.
 */
package com.galvivo.stub

import com.galvivo.stub.StandInServer.Companion.body
import com.galvivo.stub.StandInServer.Companion.json
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsRoutes(server: StandInServer) {
    /** The logs accepted, as posted. */
    val logs = CopyOnWriteArrayList<JSONObject>()

    init {
        server.route("POST", "/analytics/log") { request ->
            val log = body(request)
            if (log.optString("category").isBlank() || log.optString("appid").isBlank()) {
                json(-1)
            } else {
                logs.add(log)
                json()
            }
        }
    }

    /** The accepted logs of [category]. */
    fun logs(category: String): List<JSONObject> = logs.filter { it.optString("category") == category }
}
