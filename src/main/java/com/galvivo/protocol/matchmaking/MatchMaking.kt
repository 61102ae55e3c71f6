package com.galvivo.protocol.matchmaking

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.protocol.JsonRequest
import com.galvivo.protocol.UrlManager
import org.json.JSONException
import org.json.JSONObject

/**
 * Base of the matchmaking requests: [url] with its query, sent as [method], with the JSON
 * parameters as the body of a POST or PUT. The answer is read into [response].
 */
abstract class MatchMaking(method: Request.MethodType) : JsonRequest(method) {
    lateinit var response: MatchMakingResponse
        private set

    /** [base] with the query [fields] (URL-encoded). */
    protected fun query(base: String, vararg fields: Pair<String, Any>): String = base + "?" + query(*fields)

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MatchMakingResponse(coreResponse)
    }

    /**
     * The server's answer: "msgCode" (0 is a success), "msg" and "data". Without a JSON body the
     * code is -1 and the message is the transport's.
     */
    class MatchMakingResponse(coreResponse: Response) {
        private val content: JSONObject? = try {
            JSONObject(coreResponse.contentString)
        } catch (e: JSONException) {
            null
        }
        val msgCode: Int = content?.optInt("msgCode", -1) ?: -1
        val msg: String = content?.optString("msg").takeUnless { it.isNullOrEmpty() } ?: coreResponse.result.message
        val isSuccess: Boolean = coreResponse.isSuccess && msgCode == 0
        val data: JSONObject? = content?.optJSONObject("data")
    }
}

/** A request about one match id, which is its query. */
abstract class MatchRequest(method: Request.MethodType, private val address: () -> String) : MatchMaking(method) {
    var matchId: Int = 0
    override val url get() = query(address(), "matchId" to matchId)
}

class RequestMatchMaking : MatchRequest(Request.MethodType.POST, { UrlManager.MatchMaking.request })

class GetRequestingStatus : MatchRequest(Request.MethodType.GET, { UrlManager.MatchMaking.request })

class DeleteRequesting : MatchRequest(Request.MethodType.DELETE, { UrlManager.MatchMaking.request })

class CreateGroup : MatchRequest(Request.MethodType.POST, { UrlManager.MatchMaking.group })

class JoinGroup : MatchMaking(Request.MethodType.POST) {
    var matchId: Int = 0
    var groupCode: String = ""
    override val url get() = query(UrlManager.MatchMaking.groupJoin, "matchId" to matchId, "groupCode" to groupCode)
}

class LeaveGroup : MatchRequest(Request.MethodType.POST, { UrlManager.MatchMaking.groupLeave })

class KickGroupUser : MatchMaking(Request.MethodType.POST) {
    var matchId: Int = 0
    var targetPlayerId: Long = 0L
    override val url get() = query(UrlManager.MatchMaking.groupKick, "matchId" to matchId, "targetPlayerId" to targetPlayerId)
}

class UpdateGroupUser : MatchRequest(Request.MethodType.PUT, { UrlManager.MatchMaking.groupMember })

class GetGroupInfoByUser : MatchRequest(Request.MethodType.GET, { UrlManager.MatchMaking.group })

class GetGroupInfoByGroupCode : MatchMaking(Request.MethodType.GET) {
    var groupCode: String = ""
    override val url get() = query(UrlManager.MatchMaking.groupByCode, "groupCode" to groupCode)
}

class RequestGroupMatching : MatchRequest(Request.MethodType.POST, { UrlManager.MatchMaking.groupRequest })

class DeleteGroupMatching : MatchRequest(Request.MethodType.DELETE, { UrlManager.MatchMaking.groupRequest })
