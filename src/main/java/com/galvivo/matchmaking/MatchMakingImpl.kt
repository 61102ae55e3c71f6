/*
 * Implements the matchmaking API as a singleton that runs each request in a coroutine on a
 * background scope. Every public method logs its name, launches a coroutine, and runs checkParams;
 * only if that passes does it call the same-named MatchMakingNetwork function. The precheck result
 * is then replaced by one built from the server response, and the response data, if any, is taken.
 * requestMatchMaking, getRequestingStatus and deleteRequesting post the result to the main thread,
 * while every group method and leaveGroup call their listener directly from the background
 * coroutine. No state is shared between calls apart from the scope.
 */
package com.galvivo.matchmaking

import android.os.Handler
import android.os.Looper
import com.galvivo.MatchMaking
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.HiveMatchMaking
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.HashMap
import kotlin.coroutines.CoroutineContext

object MatchMakingImpl : HiveMatchMaking {
    /**
     * IO dispatcher keeps the network work off the caller's thread; the SupervisorJob stops a
     * failure in one launched request from cancelling the scope or the other requests still
     * running.
     */
    private val ioDispatcher: CoroutineContext =
        Dispatchers.IO + SupervisorJob()
    /**
     * Nothing here ever cancels this scope, so it lives as long as the object and every launched
     * request runs to completion.
     */
    private val scope = CoroutineScope(ioDispatcher)

    /**
     * Returns the first failing check: SDK not set up gives -7 with MatchMakingNotInitialized, and
     * no usable account identifier gives -9 with MatchMakingNeedSignIn. Otherwise it returns 0
     * with Success, which callers test through isSuccess before touching the network.
     */
    private fun checkParams(apiName: String): ResultAPI {
        LoggerImpl.i("[MatchMaking] checkParams: $apiName")

        if (!HiveLifecycle.isSdkSetup()) {
            return ResultAPI(
                -7,
                ResultAPI.Code.MatchMakingNotInitialized
            )
        }

        // Because apply is inline, the return inside it leaves checkParams itself, not just the
        // lambda.
        HiveLifecycle.getAccount().apply {
            // Only both identifiers missing fails. For example, a blank vid with uid "123" still
            // passes as signed in.
            if (vid.isNullOrBlank() && uid.isNullOrBlank()) {
                return ResultAPI(
                    -9,
                    ResultAPI.Code.MatchMakingNeedSignIn
                )
            }
        }

        return ResultAPI(0, ResultAPI.Code.Success)
    }

    /**
     * Builds a new one-entry map on each call, keyed by this module's check name.
     */
    override fun getVersionInfo(): Map<String, String> {
        val map = HashMap<String, String>()
        map[ModuleCheckName.hive_MatchMaking] = "25.2.2"
        return map
    }

    override fun requestMatchMaking(
        matchId: Int, point: Int, extraData: String?,
        listener: MatchMaking.MatchMakingDataListener
    ) {
        LoggerImpl.i("[MatchMaking] requestMatchMaking")

        // The precheck runs inside the coroutine, so even a setup or sign-in failure reaches the
        // listener asynchronously rather than being returned to the caller.
        scope.launch {
            var resultApi = checkParams("requestMatchMaking()")
            var matchMakingData: JSONObject? = null

            if (resultApi.isSuccess) {
                // resultApi is overwritten with the server-derived result, and data is taken
                // whatever that result is, so a failed response can still carry data, or null.
                MatchMakingNetwork.requestMatchMaking(matchId, point, extraData).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                    matchMakingData = response.response.data
                }
            }

            // A fresh Handler on the main looper delivers the callback on the main thread, so
            // listeners of this method may touch UI directly.
            Handler(Looper.getMainLooper()).post {
                listener.onMatchMakingData(
                    resultApi,
                    MatchMaking.MatchMakingData(matchMakingData)
                )
            }
        }
    }

    override fun getRequestingStatus(
        matchId: Int,
        listener: MatchMaking.MatchMakingDataListener
    ) {
        LoggerImpl.i("[MatchMaking] getRequestingStatus")

        scope.launch {
            var resultApi = checkParams("getRequestingStatus()")
            var matchMakingData: JSONObject? = null

            if (resultApi.isSuccess) {
                MatchMakingNetwork.getRequestingStatus(matchId).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                    matchMakingData = response.response.data
                }
            }

            // Same main-thread delivery as requestMatchMaking, so the caller sees the status on
            // the main thread whether the precheck or the network call produced it.
            Handler(Looper.getMainLooper()).post {
                listener.onMatchMakingData(
                    resultApi,
                    MatchMaking.MatchMakingData(matchMakingData)
                )
            }
        }
    }

    /**
     * Reports only a result, with no data payload, and delivers it on the main thread like the two
     * methods above.
     */
    override fun deleteRequesting(matchId: Int, listener: MatchMaking.MatchMakingResultListener) {
        LoggerImpl.i("[MatchMaking] deleteRequesting")

        scope.launch {
            var resultApi = checkParams("deleteRequesting()")

            if (resultApi.isSuccess) {
                MatchMakingNetwork.deleteRequesting(matchId).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                }
            }

            Handler(Looper.getMainLooper()).post {
                listener.onMatchMakingResult(resultApi)
            }
        }
    }

    /**
     * Unlike the requesting methods, this and the other group methods call the listener on the
     * background coroutine thread, so a listener that updates UI must switch threads itself.
     */
    override fun createGroup(
        matchId: Int, point: Int, extraData: String?,
        listener: MatchMaking.MatchMakingGroupDataListener
    ) {
        LoggerImpl.i("[MatchMaking] createGroup")

        scope.launch {
            var resultApi = checkParams("createGroup()")
            var groupData: JSONObject? = null

            if (resultApi.isSuccess) {
                MatchMakingNetwork.createGroup(matchId, point, extraData).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                    groupData = response.response.data
                }
            }

            // Called directly from the IO coroutine, not posted to the main looper. If precheck
            // failed, groupData is still null and the listener gets empty group data.
            listener.onMatchMakingGroupData(
                resultApi,
                MatchMaking.MatchMakingGroupData(groupData)
            )
        }
    }

    /**
     * Same flow as createGroup: precheck, network call, then a direct callback with the server
     * result and any group data.
     */
    override fun deleteGroupMatching(
        matchId: Int, listener: MatchMaking.MatchMakingGroupDataListener
    ) {
        LoggerImpl.i("[MatchMaking] deleteGroupMatching")

        scope.launch {
            var resultApi = checkParams("deleteGroupMatching()")
            var groupData: JSONObject? = null

            if (resultApi.isSuccess) {
                MatchMakingNetwork.deleteGroupMatching(matchId).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                    groupData = response.response.data
                }
            }

            listener.onMatchMakingGroupData(
                resultApi,
                MatchMaking.MatchMakingGroupData(groupData)
            )
        }
    }

    /**
     * Looks up the group by match id for the signed-in account; the account itself is only
     * checked, not passed here.
     */
    override fun getGroupInfoByUser(
        matchId: Int, listener: MatchMaking.MatchMakingGroupDataListener
    ) {
        LoggerImpl.i("[MatchMaking] getGroupInfoByUser")

        scope.launch {
            var resultApi = checkParams("getGroupInfoByUser()")
            var groupData: JSONObject? = null

            if (resultApi.isSuccess) {
                MatchMakingNetwork.getGroupInfoByUser(matchId).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                    groupData = response.response.data
                }
            }

            listener.onMatchMakingGroupData(
                resultApi,
                MatchMaking.MatchMakingGroupData(groupData)
            )
        }
    }

    /**
     * The group code is passed to the network layer unchanged; nothing here rejects an empty or
     * blank code.
     */
    override fun getGroupInfoByGroupCode(
        groupCode: String, listener: MatchMaking.MatchMakingGroupDataListener
    ) {
        LoggerImpl.i("[MatchMaking] getGroupInfoByGroupCode")

        scope.launch {
            var resultApi = checkParams("getGroupInfoByGroupCode()")
            var groupData: JSONObject? = null

            if (resultApi.isSuccess) {
                MatchMakingNetwork.getGroupInfoByGroupCode(groupCode).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                    groupData = response.response.data
                }
            }

            listener.onMatchMakingGroupData(
                resultApi,
                MatchMaking.MatchMakingGroupData(groupData)
            )
        }
    }

    /**
     * Sends the ready flag together with point and optional extraData. The callback carries
     * whatever group data the server returns.
     */
    override fun updateGroupUser(
        matchId: Int, ready: Boolean, point: Int, extraData: String?,
        listener: MatchMaking.MatchMakingGroupDataListener
    ) {
        LoggerImpl.i("[MatchMaking] updateGroupUser")

        scope.launch {
            var resultApi = checkParams("updateGroupUser()")
            var groupData: JSONObject? = null

            if (resultApi.isSuccess) {
                MatchMakingNetwork.updateGroupUser(matchId, ready, point, extraData).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                    groupData = response.response.data
                }
            }

            listener.onMatchMakingGroupData(
                resultApi,
                MatchMaking.MatchMakingGroupData(groupData)
            )
        }
    }

    /**
     * Needs both the match id and a group code to join; the precheck still runs before any network
     * call.
     */
    override fun joinGroup(
        matchId: Int, groupCode: String, point: Int, extraData: String?,
        listener: MatchMaking.MatchMakingGroupDataListener
    ) {
        LoggerImpl.i("[MatchMaking] joinGroup")

        scope.launch {
            var resultApi = checkParams("joinGroup()")
            var groupData: JSONObject? = null

            if (resultApi.isSuccess) {
                MatchMakingNetwork.joinGroup(matchId, groupCode, point, extraData).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                    groupData = response.response.data
                }
            }

            listener.onMatchMakingGroupData(
                resultApi,
                MatchMaking.MatchMakingGroupData(groupData)
            )
        }
    }

    /**
     * Reports only a result, like deleteRequesting, but delivers it on the background thread
     * rather than the main thread.
     */
    override fun leaveGroup(matchId: Int, listener: MatchMaking.MatchMakingResultListener) {
        LoggerImpl.i("[MatchMaking] leaveGroup")

        scope.launch {
            var resultApi = checkParams("leaveGroup()")

            if (resultApi.isSuccess) {
                MatchMakingNetwork.leaveGroup(matchId).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                }
            }

            listener.onMatchMakingResult(resultApi)
        }
    }

    /**
     * targetPlayerId is a Long identifying the member to remove. The callback receives the group
     * data from the response.
     */
    override fun kickGroupUser(
        matchId: Int, targetPlayerId: Long, listener: MatchMaking.MatchMakingGroupDataListener
    ) {
        LoggerImpl.i("[MatchMaking] kickGroupUser")

        scope.launch {
            var resultApi = checkParams("kickGroupUser()")
            var groupData: JSONObject? = null

            if (resultApi.isSuccess) {
                MatchMakingNetwork.kickGroupUser(matchId, targetPlayerId).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                    groupData = response.response.data
                }
            }

            listener.onMatchMakingGroupData(
                resultApi,
                MatchMaking.MatchMakingGroupData(groupData)
            )
        }
    }

    /**
     * Starts matching for the caller's group; the listener is invoked on the background thread
     * with the server result and group data.
     */
    override fun requestGroupMatching(
        matchId: Int, listener: MatchMaking.MatchMakingGroupDataListener
    ) {
        LoggerImpl.i("[MatchMaking] requestGroupMatching")

        scope.launch {
            var resultApi = checkParams("requestGroupMatching()")
            var groupData: JSONObject? = null

            if (resultApi.isSuccess) {
                MatchMakingNetwork.requestGroupMatching(matchId).let { response ->
                    resultApi = MatchMakingNetwork.resultApi(response.response)
                    groupData = response.response.data
                }
            }

            listener.onMatchMakingGroupData(
                resultApi,
                MatchMaking.MatchMakingGroupData(groupData)
            )
        }
    }
}
