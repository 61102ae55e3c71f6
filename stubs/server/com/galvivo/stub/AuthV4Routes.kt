/*
 * Stand-in for the SDK maker's sign-in and provisioning servers (/auth/v4/..., /provision/...),
 * installed on a StandInServer. It keeps its players in memory: setup's provisioning gives the
 * device a did; a guest sign-in creates a player with a new id and session token and hands out an
 * authorization code that /auth/v4/oauth/token exchanges (PKCE S256) for access and refresh
 * tokens; an auto sign-in is accepted only while that player's session is open; sign-out ends it.
 * Identity provider accounts ("idp_id:idp_user_id"; a custom auth key is "custom idp:user") are
 * linked to players: an IdP or custom sign-in signs in the account's player (a new one for a new
 * account); a connect links the account to the player asking, or answers the player that already
 * holds it (the conflict); select-idp moves it; disconnect unlinks it unless it is the player's
 * last; delete removes the player. Blacklist and maintenance checks answer the notices a run puts
 * in [blacklist] and [maintenance]; setup's provider list is [providers].
 */
package com.galvivo.stub

import com.galvivo.stub.StandInServer.Companion.body
import com.galvivo.stub.StandInServer.Companion.json
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class AuthV4Routes(server: StandInServer) {
    class Player(val id: Long, val did: String) {
        /** The open session's token, or null once signed out. */
        @Volatile var session: String? = null
    }

    private class Code(val player: Player, val challenge: String)

    private val nextPlayerId = AtomicLong(1000)
    val players = ConcurrentHashMap<Long, Player>()
    private val codes = ConcurrentHashMap<String, Code>()
    private val refreshTokens = ConcurrentHashMap<String, Player>()

    /** Each linked account ("idp_id:idp_user_id", a guest as "GUEST:player id") and its player. */
    val accounts = ConcurrentHashMap<String, Player>()

    /** Blacklist notices by player id, and the maintenance notices, as the run sets them. */
    val blacklist = ConcurrentHashMap<Long, JSONObject>()
    val maintenance = CopyOnWriteArrayList<JSONObject>()

    /** Adds to setup's metadata what other parts of the stand-in answer there. */
    var metadataExtra: (JSONObject) -> Unit = {}

    /** A step an auto sign-in of a player asks for first ("refund_user", "real_name_verification"), or null. */
    var signInStep: (Player) -> String? = { null }

    /** The providers the game offers: setup's provider list and the sign-in selection page's. */
    var providers = listOf("GUEST", "HIVE")

    /** The server's client id for the game, sent in setup's metadata. */
    val clientId = "stand-in-client"

    init {
        server.route("POST", "/provision/metadata-init-interaction") {
            json(0, JSONObject().put("data", JSONObject().put("primary_client_id", clientId).put("hive_country", "KR")
                .put("white_list_domains", JSONArray().put(JSONObject().put("protocol", "http").put("domain", java.net.URI(server.url).host))).apply(metadataExtra)))
        }
        // No terms to show and no maintenance: setup goes through without a screen.
        server.route("POST", "/provision/get-agreement") { json(0, JSONObject().put("data", JSONObject().put("agreement", JSONArray()))) }
        server.route("POST", "/provision/integration") { request ->
            val did = body(request).optString("did").takeUnless { it.isBlank() || it == "null" } ?: UUID.randomUUID().toString()
            json(0, JSONObject().put("data", JSONObject().put("did", did)))
        }
        server.route("POST", "/provision/add-download") { json() }
        server.route("POST", "/auth/v4/idp") { json(0, JSONObject().put("data", JSONObject().put("idp_list", JSONArray(providers)))) }

        server.route("POST", "/auth/v4/signin") { request ->
            val fields = body(request)
            if (fields.optString("client_id") != clientId) return@route json(-13, JSONObject())
            val player = newPlayer(fields.optString("did"))
            accounts["GUEST:${player.id}"] = player
            player.session = UUID.randomUUID().toString()
            json(0, JSONObject().put("authorization_code", code(player, fields)).put("data", JSONObject()
                .put("player_id", player.id).put("player_token", player.session)
                .put("idp_list", JSONArray().put(JSONObject().put("idp_id", "GUEST").put("idp_user_id", player.id.toString())))))
        }
        server.route("POST", "/auth/v4/signin/player") { request ->
            val fields = body(request)
            val player = signedIn(fields)
            when {
                fields.optString("client_id") != clientId -> json(-13, JSONObject())
                player == null -> json(-10, JSONObject())
                else -> json(0, JSONObject().put("authorization_code", code(player, fields)).put("data", JSONArray())
                    .apply { signInStep(player)?.let { put(it, true) } })
            }
        }
        server.route("POST", "/auth/v4/oauth/token") { request -> token(body(request)) }
        server.route("POST", "/auth/v4/signout") { request ->
            val player = signedIn(body(request)) ?: return@route json(-10, JSONObject())
            player.session = null
            refreshTokens.values.removeIf { it === player }
            json()
        }
        server.route("POST", "/auth/v4/profile") { request ->
            val ids = body(request).optJSONArray("player_id_list") ?: JSONArray()
            val profiles = JSONArray()
            for (index in 0 until ids.length()) {
                players[ids.optLong(index)]?.let {
                    profiles.put(JSONObject().put("player_id", it.id).put("player_name", "Guest ${it.id}").put("player_img_url", ""))
                }
            }
            json(0, JSONObject().put("data", JSONObject().put("profiles", profiles)))
        }
        server.route("POST", "/auth/v4/signin/idp") { request ->
            val fields = body(request)
            val account = account(fields)
            when {
                fields.optString("client_id") != clientId -> json(-13, JSONObject())
                fields.optString("idp_user_id").isBlank() || fields.optString("idp_token").isBlank() -> json(-1, JSONObject())
                else -> {
                    val player = accounts.getOrPut(account) { newPlayer(fields.optString("did")) }
                    val session = open(player)
                    json(0, JSONObject().put("authorization_code", code(player, fields)).put("data", JSONObject()
                        .put("player_id", player.id).put("player_token", session).put("idp_list", idps(player))))
                }
            }
        }
        // A custom auth key's sign-in; with "player" named, the account is linked to that player.
        server.route("POST", "/auth/v4/signin/custom") { request ->
            val fields = body(request)
            val key = fields.optString("custom_auth_key").split(':')
            val named = fields.optString("player").toLongOrNull()?.let { players[it] }
            when {
                fields.optString("client_id") != clientId -> json(-13, JSONObject())
                key.size != 2 || key.any { it.isBlank() } -> json(-1, JSONObject())
                named != null && named.session == null -> json(-10, JSONObject())
                else -> {
                    val player = accounts.getOrPut(key.joinToString(":")) { named ?: newPlayer(fields.optString("did")) }
                    holder(player, key[0], key[1]).put("authorization_code", code(player, fields)).put("list", idps(player)).let { json(0, it) }
                        .setHeader("Authorization", open(player))
                }
            }
        }
        server.route("POST", "/auth/v4/connect") { request ->
            val fields = body(request)
            val player = signedIn(fields) ?: return@route json(-10, JSONObject())
            val (idp, user) = fields.optString("idp_id") to fields.optString("idp_user_id")
            if (user.isBlank() || fields.optString("idp_token").isBlank()) return@route json(-1, JSONObject())
            val holder = accounts.getOrPut("$idp:$user") { player }
            json(0, holder(holder, idp, user)).setHeader("Authorization", holder.session ?: "")
        }
        server.route("POST", "/auth/v4/select-idp") { request ->
            val fields = body(request)
            val player = signedIn(fields) ?: return@route json(-10, JSONObject())
            val account = account(fields)
            if (accounts[account]?.id != fields.optLong("conflict_player_id")) return@route json(-1, JSONObject())
            accounts[account] = player
            json()
        }
        server.route("POST", "/auth/v4/disconnect") { request ->
            val fields = body(request)
            val player = signedIn(fields) ?: return@route json(-10, JSONObject())
            val account = account(fields)
            when {
                accounts[account] !== player -> json(-1, JSONObject())
                accounts.values.count { it === player } == 1 -> json(-2, JSONObject())
                else -> json().also { accounts.remove(account) }
            }
        }
        server.route("POST", "/auth/v4/player/delete") { request ->
            val player = signedIn(body(request)) ?: return@route json(-10, JSONObject())
            players.remove(player.id)
            accounts.values.removeIf { it === player }
            refreshTokens.values.removeIf { it === player }
            json()
        }
        server.route("POST", "/auth/v4/idp-uid") { request ->
            val player = accounts[account(body(request))]
            json(0, JSONObject().put("data", JSONObject().put("player_id", player?.id ?: 0)))
        }
        server.route("POST", "/auth/v4/blacklist") { request ->
            val player = signedIn(body(request)) ?: return@route json(-10, JSONObject())
            json(0, notices(listOfNotNull(blacklist[player.id])))
        }
        server.route("POST", "/provision/maintenance") { json(0, notices(maintenance)) }
    }

    private fun newPlayer(did: String) = Player(nextPlayerId.incrementAndGet(), did).also { players[it.id] = it }

    /** The player the request's player_id and player_token name, while its session is open. */
    private fun signedIn(fields: JSONObject): Player? =
        players[fields.optLong("player_id")]?.takeIf { it.session != null && it.session == fields.optString("player_token") }

    /** The provider account ("idp_id:idp_user_id") a request names. */
    private fun account(fields: JSONObject) = "${fields.optString("idp_id")}:${fields.optString("idp_user_id")}"

    /** The player's session token, opening one when it has none. */
    private fun open(player: Player): String = player.session ?: UUID.randomUUID().toString().also { player.session = it }

    /** The answer naming the player that holds an account. */
    private fun holder(player: Player, idp: String, user: String): JSONObject =
        JSONObject().put("data", JSONObject().put("player_id", player.id).put("idp_id", idp).put("idp_user_id", user))

    /** The player's linked provider accounts, as the sign-in answers list them. */
    private fun idps(player: Player): JSONArray = JSONArray(accounts.filterValues { it === player }.keys.map {
        JSONObject().put("idp_id", it.substringBefore(':')).put("idp_user_id", it.substringAfter(':'))
    })

    private fun notices(list: List<JSONObject>) = JSONObject().put("data", JSONObject().put("maintenance", JSONArray(list)))

    /** An authorization code for [player]'s tokens, bound to the request's PKCE challenge. */
    private fun code(player: Player, fields: JSONObject): String =
        UUID.randomUUID().toString().also { codes[it] = Code(player, fields.optString("code_challenge")) }

    private fun token(fields: JSONObject): MockResponse {
        val player = when (fields.optString("grant_type")) {
            "authorization_code" -> codes.remove(fields.optString("code"))
                ?.takeIf { it.challenge == s256(fields.optString("code_verifier")) }?.player
            "refresh_token" -> refreshTokens[fields.optString("refresh_token")]
            else -> null
        }
        if (player?.session == null) return json(-10, JSONObject())
        val refreshToken = UUID.randomUUID().toString()
        refreshTokens[refreshToken] = player
        return json(0, JSONObject().put("data", JSONObject().put("access_token", UUID.randomUUID().toString()).put("refresh_token", refreshToken)))
    }

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
}
