/*
 * Stand-in for the SDK maker's IAP server (/iap/v4/...), installed on a StandInServer next to the
 * AuthV4Routes whose players it checks. The game's setup gives it the product ids it sells on
 * Google Play; market connect lists them for a signed-in player, and a pre-purchase of a listed
 * product, in the market listed to that player, is recorded as an order.
 */
package com.galvivo.stub

import com.galvivo.stub.StandInServer.Companion.body
import com.galvivo.stub.StandInServer.Companion.json
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class IapV4Routes(server: StandInServer, private val auth: AuthV4Routes, private val pids: List<String>, private val subscriptionPids: List<String> = emptyList()) {
    class Order(val id: String, val playerId: Long, val marketPid: String)

    /** The pre-purchases received, oldest first. */
    val orders = CopyOnWriteArrayList<Order>()

    /** The players the market list was given to. */
    private val connected = ConcurrentHashMap.newKeySet<Long>()

    init {
        server.route("POST", "/iap/v4/market-connect") { request ->
            val fields = body(request)
            if (!signedIn(fields)) return@route json(-9, JSONObject())
            connected.add(fields.optLong("player_id"))
            json(0, JSONObject().put("market", JSONArray().put(JSONObject().put("id", GOOGLE_PLAY)
                .put("pid", JSONArray(pids)).put("subscription_pid", JSONArray(subscriptionPids)))))
        }
        server.route("POST", "/iap/v4/pre-purchase") { request ->
            val fields = body(request)
            val pid = fields.optString("market_pid")
            when {
                !signedIn(fields) -> json(-9, JSONObject())
                fields.optInt("market_id") != GOOGLE_PLAY || fields.optLong("player_id") !in connected -> json(-5, JSONObject())
                pid !in pids && pid !in subscriptionPids -> json(-4, JSONObject())
                else -> {
                    val order = Order(UUID.randomUUID().toString(), fields.optLong("player_id"), pid)
                    orders.add(order)
                    json(0, JSONObject().put("order_id", order.id))
                }
            }
        }
    }

    private fun signedIn(fields: JSONObject): Boolean {
        val session = auth.players[fields.optLong("player_id")]?.session
        return session != null && session == fields.optString("player_token")
    }

    companion object {
        /** Google Play's market id on the IAP server. */
        const val GOOGLE_PLAY = 1
    }
}
