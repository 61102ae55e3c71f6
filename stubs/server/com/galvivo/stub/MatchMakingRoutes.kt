/*
 * Stand-in for the SDK maker's matchmaking server (/matchmaking/...), installed on a StandInServer
 * beside AuthV4Routes, whose players it trusts: each request names its player in the
 * "Authorization: Hive-Auth {...}" header, and the player's open session token must come with it.
 * It keeps its state in memory: a player's match request waits until another player asks for the
 * same match id, and then both are matched; groups get a code that others join with, the owner
 * kicks members and asks for a group match once everyone is ready, which matches the group with
 * another waiting group of the same match id. Answers are {"msgCode", "msg", "data"}; msgCode 0
 * is a success.
 */
package com.galvivo.stub

import com.galvivo.stub.StandInServer.Companion.body
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class MatchMakingRoutes(server: StandInServer, private val auth: AuthV4Routes) {
    companion object {
        const val UNAUTHORIZED = 1
        const val NOT_FOUND = 2
        const val ALREADY = 3
        const val NOT_OWNER = 4
        const val NOT_READY = 5
    }

    private class Failure(val code: Int, message: String) : Exception(message)

    private class MatchRequest(val matchId: Int, val playerId: Long, val point: Int, val extraData: String?) {
        var matchingId: String? = null
        var matchingPlayerIds = listOf<Long>()
    }

    private class Member(val playerId: Long, var ready: Boolean, var point: Int, var extraData: String?)

    private class Group(val matchId: Int, val code: String, var owner: Long) {
        val members = LinkedHashMap<Long, Member>()
        var matchingStatus = "none"
        var matchingId: String? = null
    }

    private val requests = HashMap<Pair<Int, Long>, MatchRequest>()
    private val groups = HashMap<String, Group>()

    init {
        route(server, "POST", "/matchmaking/request") { request, player, matchId ->
            if (requests.containsKey(matchId to player)) throw Failure(ALREADY, "already requesting")
            val fields = body(request)
            val mine = MatchRequest(matchId, player, fields.optInt("point"), fields.optString("extraData", null))
            requests.values.firstOrNull { it.matchId == matchId && it.matchingId == null }?.let { waiting ->
                val matchingId = UUID.randomUUID().toString()
                listOf(waiting, mine).forEach {
                    it.matchingId = matchingId
                    it.matchingPlayerIds = listOf(waiting.playerId, player)
                }
            }
            requests[matchId to player] = mine
            json(mine)
        }
        route(server, "GET", "/matchmaking/request") { _, player, matchId -> json(requestOf(matchId, player)) }
        route(server, "DELETE", "/matchmaking/request") { _, player, matchId ->
            requestOf(matchId, player)
            requests.remove(matchId to player)
            null
        }

        route(server, "POST", "/matchmaking/group") { request, player, matchId ->
            if (groupOf(matchId, player) != null) throw Failure(ALREADY, "already in a group")
            val group = Group(matchId, UUID.randomUUID().toString().take(8).uppercase(), player)
            groups[group.code] = group
            join(group, player, body(request))
        }
        route(server, "POST", "/matchmaking/group/join") { request, player, matchId ->
            val group = groups[request.requestUrl?.queryParameter("groupCode")]?.takeIf { it.matchId == matchId }
                ?: throw Failure(NOT_FOUND, "no such group")
            if (groupOf(matchId, player) != null) throw Failure(ALREADY, "already in a group")
            join(group, player, body(request))
        }
        route(server, "POST", "/matchmaking/group/leave") { _, player, matchId ->
            val group = myGroup(matchId, player)
            group.members.remove(player)
            if (group.members.isEmpty()) groups.remove(group.code)
            else if (group.owner == player) group.owner = group.members.keys.first()
            null
        }
        route(server, "POST", "/matchmaking/group/kick") { request, player, matchId ->
            val group = myGroup(matchId, player)
            if (group.owner != player) throw Failure(NOT_OWNER, "only the owner kicks")
            val target = request.requestUrl?.queryParameter("targetPlayerId")?.toLongOrNull()
            if (target == player || group.members.remove(target) == null) throw Failure(NOT_FOUND, "no such member")
            json(group)
        }
        route(server, "PUT", "/matchmaking/group/member") { request, player, matchId ->
            val group = myGroup(matchId, player)
            val fields = body(request)
            group.members.getValue(player).apply {
                ready = fields.optBoolean("ready")
                point = fields.optInt("point")
                extraData = fields.optString("extraData", null)
            }
            json(group)
        }
        route(server, "GET", "/matchmaking/group") { _, player, matchId -> json(myGroup(matchId, player)) }
        route(server, "GET", "/matchmaking/group/code") { request, _, _ ->
            json(groups[request.requestUrl?.queryParameter("groupCode")] ?: throw Failure(NOT_FOUND, "no such group"))
        }
        route(server, "POST", "/matchmaking/group/request") { _, player, matchId ->
            val group = myGroup(matchId, player)
            if (group.owner != player) throw Failure(NOT_OWNER, "only the owner asks for a match")
            if (group.members.values.any { !it.ready }) throw Failure(NOT_READY, "not every member is ready")
            if (group.matchingStatus != "none") throw Failure(ALREADY, "already requesting")
            group.matchingStatus = "waiting"
            groups.values.firstOrNull { it !== group && it.matchId == matchId && it.matchingStatus == "waiting" }?.let { other ->
                val matchingId = UUID.randomUUID().toString()
                listOf(other, group).forEach {
                    it.matchingStatus = "matched"
                    it.matchingId = matchingId
                }
            }
            json(group)
        }
        route(server, "DELETE", "/matchmaking/group/request") { _, player, matchId ->
            val group = myGroup(matchId, player)
            if (group.matchingStatus == "none") throw Failure(NOT_FOUND, "not requesting")
            group.matchingStatus = "none"
            group.matchingId = null
            json(group)
        }
    }

    /**
     * Answers [path] with [handler]'s data for the player the request's Hive-Auth header names (and
     * the query's matchId), one request at a time.
     */
    private fun route(server: StandInServer, method: String, path: String, handler: (RecordedRequest, Long, Int) -> JSONObject?) {
        server.route(method, path) { request ->
            try {
                val player = player(request)
                val data = synchronized(this) { handler(request, player, request.requestUrl?.queryParameter("matchId")?.toIntOrNull() ?: 0) }
                answer(0, "success", data)
            } catch (e: Failure) {
                answer(e.code, e.message ?: "", null)
            }
        }
    }

    /** The signed-in player whose id and open session token the Hive-Auth header carries. */
    private fun player(request: RecordedRequest): Long {
        val fields = request.getHeader("Authorization")?.takeIf { it.startsWith("Hive-Auth ") }
            ?.let { JSONObject(it.removePrefix("Hive-Auth ")) } ?: throw Failure(UNAUTHORIZED, "no Hive-Auth")
        val player = auth.players[fields.optLong("playerId")]
        if (player?.session == null || player.session != fields.optString("token")) throw Failure(UNAUTHORIZED, "no open session")
        return player.id
    }

    private fun answer(code: Int, message: String, data: JSONObject?): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("msgCode", code).put("msg", message).put("data", data).toString())

    private fun requestOf(matchId: Int, player: Long) = requests[matchId to player] ?: throw Failure(NOT_FOUND, "not requesting")

    private fun groupOf(matchId: Int, player: Long) = groups.values.firstOrNull { it.matchId == matchId && player in it.members }

    private fun myGroup(matchId: Int, player: Long) = groupOf(matchId, player) ?: throw Failure(NOT_FOUND, "not in a group")

    private fun join(group: Group, player: Long, fields: JSONObject): JSONObject {
        group.members[player] = Member(player, false, fields.optInt("point"), fields.optString("extraData", null))
        return json(group)
    }

    private fun json(request: MatchRequest): JSONObject = JSONObject().put("matchId", request.matchId)
        .put("playerId", request.playerId).put("point", request.point).put("extraData", request.extraData)
        .put("matchingStatus", if (request.matchingId == null) "waiting" else "matched")
        .put("matchingId", request.matchingId).put("matchingPlayerIds", JSONArray(request.matchingPlayerIds))

    private fun json(group: Group): JSONObject = JSONObject().put("matchId", group.matchId).put("groupCode", group.code)
        .put("ownerPlayerId", group.owner).put("matchingStatus", group.matchingStatus).put("matchingId", group.matchingId)
        .put("memberInfoList", JSONArray(group.members.values.map {
            JSONObject().put("playerId", it.playerId).put("ready", it.ready).put("point", it.point).put("extraData", it.extraData)
        }))
}
