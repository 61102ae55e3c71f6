/*
 * Builds and sends the matchmaking calls to the server. Each public function wraps one MatchMaking
 * protocol object in a Protocol and sets its identifiers, such as matchId, groupCode or
 * targetPlayerId, on that object. It then attaches the caller's credentials through setBaseHeader,
 * adds any body parameters and returns whatever request() yields. The only shared state is the
 * account, device id and app id, which are read fresh on every call. resultApi turns a
 * MatchMakingResponse into a ResultAPI.
 */
package com.galvivo.matchmaking

import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys.KEY_Authorization
import com.galvivo.core.HiveKeys.KEY_appId
import com.galvivo.core.HiveKeys.KEY_did
import com.galvivo.core.HiveKeys.KEY_extraData
import com.galvivo.core.HiveKeys.KEY_playerId
import com.galvivo.core.HiveKeys.KEY_point
import com.galvivo.core.HiveKeys.KEY_ready
import com.galvivo.core.HiveKeys.KEY_token
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.matchmaking.CreateGroup
import com.galvivo.protocol.matchmaking.DeleteGroupMatching
import com.galvivo.protocol.matchmaking.DeleteRequesting
import com.galvivo.protocol.matchmaking.GetGroupInfoByGroupCode
import com.galvivo.protocol.matchmaking.GetGroupInfoByUser
import com.galvivo.protocol.matchmaking.GetRequestingStatus
import com.galvivo.protocol.matchmaking.JoinGroup
import com.galvivo.protocol.matchmaking.KickGroupUser
import com.galvivo.protocol.matchmaking.LeaveGroup
import com.galvivo.protocol.matchmaking.MatchMaking
import com.galvivo.protocol.matchmaking.RequestGroupMatching
import com.galvivo.protocol.matchmaking.RequestMatchMaking
import com.galvivo.protocol.matchmaking.UpdateGroupUser
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

object MatchMakingNetwork {

    // Adds the "Hive-Auth" authorization header and the OAuth token of the current account
    private fun <T : MatchMaking> Protocol<T>.setBaseHeader() =
        apply {
            val account = HiveLifecycle.account
            // The Authorization header is built only when a vidSession exists. Without one, the
            // request carries at most the OAuth token set further down.
            account.vidSession?.let {
                val obj = JSONObject()
                try {
                    obj.put(KEY_token.value, it)
                    obj.put(KEY_did.value, HiveLifecycle.did)
                    obj.put(KEY_appId.value, Configuration.getAppId())
                    account.vid?.let { vid ->
                        obj.put(KEY_playerId.value, vid.toDouble())
                    }
                    // The header value is the literal prefix "Hive-Auth " followed by the
                    // JSONObject's string form, so the token, device id, app id and optional
                    // playerId travel as one JSON text.
                    setHeader(KEY_Authorization, "Hive-Auth $obj")
                } catch (e: Exception) {
                    // If building the JSON fails (or the vid is not a number), the header is
                    // skipped entirely, but the OAuth token below is still applied.
                    LoggerImpl.w("[MatchMaking] setBaseHeader, $e")
                }
            }
            // This runs whether or not the vidSession branch ran or failed, so a request can carry
            // the OAuth token alone.
            account.oauthToken?.let {
                setOauthToken(it)
            }
        }

    /**
     * The match id goes on the protocol object, while point and extraData go into the request
     * parameters.
     */
    fun createGroup(matchId: Int, point: Int, extraData: String?) =
        Protocol<CreateGroup> {
            CreateGroup()
        }.let {
            it.protocol.matchId = matchId
            it.setBaseHeader()
            it.setParam(KEY_point, point)
            // A null extraData is left out of the parameters entirely rather than sent as null.
            // joinGroup, requestMatchMaking and updateGroupUser follow the same rule.
            extraData?.let { data ->
                it.setParam(KEY_extraData, data)
            }
            it.request()
        }

    /**
     * Only the match id is supplied, so the group it acts on is not named in the call.
     */
    fun deleteGroupMatching(matchId: Int) =
        Protocol<DeleteGroupMatching> {
            DeleteGroupMatching()
        }.let {
            it.protocol.matchId = matchId
            it.setBaseHeader()
            it.request()
        }

    /**
     * Like deleteGroupMatching, this sends just the match id on its own protocol type.
     */
    fun deleteRequesting(matchId: Int) =
        Protocol<DeleteRequesting> {
            DeleteRequesting()
        }.let {
            it.protocol.matchId = matchId
            it.setBaseHeader()
            it.request()
        }

    /**
     * This call uses the group code alone and sets no match id.
     */
    fun getGroupInfoByGroupCode(groupCode: String) =
        Protocol<GetGroupInfoByGroupCode> {
            GetGroupInfoByGroupCode()
        }.let {
            it.protocol.groupCode = groupCode
            it.setBaseHeader()
            it.request()
        }

    fun getGroupInfoByUser(matchId: Int) =
        Protocol<GetGroupInfoByUser> {
            GetGroupInfoByUser()
        }.let {
            it.protocol.matchId = matchId
            it.setBaseHeader()
            it.request()
        }

    fun getRequestingStatus(matchId: Int) =
        Protocol<GetRequestingStatus> {
            GetRequestingStatus()
        }.let {
            it.protocol.matchId = matchId
            it.setBaseHeader()
            it.request()
        }

    /**
     * The match id and group code are both set on the protocol object.
     */
    fun joinGroup(
        matchId: Int,
        groupCode: String,
        point: Int,
        extraData: String?
    ) =
        Protocol<JoinGroup> {
            JoinGroup()
        }.let {
            it.protocol.matchId = matchId
            it.protocol.groupCode = groupCode
            it.setBaseHeader()
            it.setParam(KEY_point, point)
            extraData?.let { data ->
                it.setParam(KEY_extraData, data)
            }
            it.request()
        }

    /**
     * targetPlayerId names the player being removed. The player making the request is identified
     * only through the header.
     */
    fun kickGroupUser(matchId: Int, targetPlayerId: Long) =
        Protocol<KickGroupUser> {
            KickGroupUser()
        }.let {
            it.protocol.matchId = matchId
            it.protocol.targetPlayerId = targetPlayerId
            it.setBaseHeader()
            it.request()
        }

    fun leaveGroup(matchId: Int) =
        Protocol<LeaveGroup> {
            LeaveGroup()
        }.let {
            it.protocol.matchId = matchId
            it.setBaseHeader()
            it.request()
        }

    fun requestGroupMatching(matchId: Int) =
        Protocol<RequestGroupMatching> {
            RequestGroupMatching()
        }.let {
            it.protocol.matchId = matchId
            it.setBaseHeader()
            it.request()
        }

    fun requestMatchMaking(
        matchId: Int,
        point: Int,
        extraData: String?
    ) =
        Protocol<RequestMatchMaking> {
            RequestMatchMaking()
        }.let {
            it.protocol.matchId = matchId
            it.setBaseHeader()
            it.setParam(KEY_point, point)
            extraData?.let { data ->
                it.setParam(KEY_extraData, data)
            }
            it.request()
        }


    /**
     * On success this returns the default ResultAPI. On failure it returns code -8 with
     * MatchMakingResponseError and a message built from the server's reply; for example, msgCode 3
     * and msg "full" give "code=3, reason=full".
     */
    fun resultApi(response: MatchMaking.MatchMakingResponse) = with(response) {
        if (isSuccess) {
            ResultAPI()
        } else {
            ResultAPI(
                -8,
                ResultAPI.Code.MatchMakingResponseError,
                "code=${msgCode}, reason=$msg"
            )
        }
    }

    /**
     * ready and point are sent on every call, and extraData only when it is non-null.
     */
    fun updateGroupUser(
        matchId: Int,
        ready: Boolean,
        point: Int,
        extraData: String?
    ) =
        Protocol<UpdateGroupUser> {
            UpdateGroupUser()
        }.let {
            it.protocol.matchId = matchId
            it.setBaseHeader()
            it.setParam(KEY_ready, ready)
            it.setParam(KEY_point, point)
            extraData?.let { data ->
                it.setParam(KEY_extraData, data)
            }
            it.request()
        }
}
