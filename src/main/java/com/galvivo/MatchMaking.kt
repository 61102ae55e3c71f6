/*
 * Every public call follows one pattern: log the arguments, forward them with the listener to the
 * matchmaking module, then log the return. When no module is found, the safe call yields null and
 * the elvis branch answers the listener at once, before the return log, with error -13 and a data
 * object built from null JSON, so every field holds its default. The data classes read server JSON
 * with opt readers, so absent numeric, status and list fields give 0, an empty string or an empty
 * list.
 */
package com.galvivo

import com.galvivo.core.optStringOrNull
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveMatchMaking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Matchmaking for a game: a signed-in player asks to be matched for a match id, alone or with a
 * group that others join by its code. Each call answers through its listener; without the
 * matchmaking module the answer is CommonLibraryMissing.
 */
object MatchMaking {
    /**
     * The class's simple name, "MatchMaking", tags every API log line below.
     */
    @JvmStatic
    val TAG: String = MatchMaking::class.java.simpleName

    /**
     * Resolved on first access and then cached; lazy also caches a null, so if the module is
     * absent at that moment every later call takes the missing-library path.
     */
    private val hiveMatchMaking by lazy { HiveModuleManager.getHiveModule<HiveMatchMaking>() }

    /**
     * A getter rather than a stored value, so each fallback answer gets a fresh ResultAPI carrying
     * -13, CommonLibraryMissing and the module's name as message.
     */
    private val libraryMissingError get() = ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveMatchMaking")

    /**
     * Three callback shapes: request data, a bare result, or group data; each method takes exactly
     * one of them.
     */
    interface MatchMakingDataListener {
        fun onMatchMakingData(result: ResultAPI, data: MatchMakingData)
    }

    interface MatchMakingResultListener {
        fun onMatchMakingResult(result: ResultAPI)
    }

    interface MatchMakingGroupDataListener {
        fun onMatchMakingGroupData(result: ResultAPI, data: MatchMakingGroupData)
    }

    /** A player's match request: "waiting" until the server matches it, then "matched". */
    class MatchMakingData(json: JSONObject?) {
        /**
         * Each field has a default for null json, which is what the fallback path passes; optInt
         * also returns 0 when the key is absent or not numeric.
         */
        val matchId: Int = json?.optInt("matchId") ?: 0
        val playerId: Long = json?.optLong("playerId") ?: 0L
        val point: Int = json?.optInt("point") ?: 0
        val extraData: String? = json?.let { optStringOrNull(it, "extraData") }
        /**
         * Empty string, not null, when absent, so the status can be compared without a null check.
         */
        val matchingStatus: String = json?.optString("matchingStatus") ?: ""
        /** The match both players share, once matched. */
        val matchingId: String? = json?.let { optStringOrNull(it, "matchingId") }
        /**
         * An absent array becomes an empty list; optLong turns an unparseable entry into 0, so [7,
         * "x"] yields [7, 0] and the list keeps the array's length.
         */
        val matchingPlayerIds: List<Long> = (json?.optJSONArray("matchingPlayerIds") ?: JSONArray()).let { ids ->
            (0 until ids.length()).map { ids.optLong(it) }
        }
    }

    /** One member of a group. */
    class MemberInfo(json: JSONObject) {
        /**
         * Expects a non-null object; the group parser only calls it for entries that are JSON
         * objects.
         */
        val playerId: Long = json.optLong("playerId")
        val ready: Boolean = json.optBoolean("ready")
        val point: Int = json.optInt("point")
        val extraData: String? = optStringOrNull(json, "extraData")
    }

    /** A group: its code, owner and members, and its group match request ("none", "waiting", "matched"). */
    class MatchMakingGroupData(json: JSONObject?) {
        val matchId: Int = json?.optInt("matchId") ?: 0
        val groupCode: String = json?.optString("groupCode") ?: ""
        val ownerPlayerId: Long = json?.optLong("ownerPlayerId") ?: 0L
        /**
         * mapNotNull skips entries that are not objects, so [{"playerId":1}, 5] yields a single
         * member and the list may be shorter than the array.
         */
        val memberInfoList: List<MemberInfo> = (json?.optJSONArray("memberInfoList") ?: JSONArray()).let { members ->
            (0 until members.length()).mapNotNull { members.optJSONObject(it)?.let(::MemberInfo) }
        }
        val matchingStatus: String = json?.optString("matchingStatus") ?: ""
        val matchingId: String? = json?.let { optStringOrNull(it, "matchingId") }
    }

    /**
     * The listener is the only result channel: with the module present it is handed over and the
     * module decides when it fires; without the module it fires synchronously here.
     */
    @JvmStatic
    fun requestMatchMaking(matchId: Int, point: Int, extraData: String?, listener: MatchMakingDataListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId, point = $point, extraData = $extraData")
        hiveMatchMaking?.requestMatchMaking(matchId, point, extraData, listener)
            ?: listener.onMatchMakingData(libraryMissingError, MatchMakingData(null))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getRequestingStatus(matchId: Int, listener: MatchMakingDataListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId")
        hiveMatchMaking?.getRequestingStatus(matchId, listener)
            ?: listener.onMatchMakingData(libraryMissingError, MatchMakingData(null))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The result-only listeners get just the -13 result on the fallback path, since there is no
     * data object to default.
     */
    @JvmStatic
    fun deleteRequesting(matchId: Int, listener: MatchMakingResultListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId")
        hiveMatchMaking?.deleteRequesting(matchId, listener) ?: listener.onMatchMakingResult(libraryMissingError)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun createGroup(matchId: Int, point: Int, extraData: String?, listener: MatchMakingGroupDataListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId, point = $point, extraData = $extraData")
        hiveMatchMaking?.createGroup(matchId, point, extraData, listener)
            ?: listener.onMatchMakingGroupData(libraryMissingError, MatchMakingGroupData(null))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * groupCode is passed through as given; no empty or format check happens here.
     */
    @JvmStatic
    fun joinGroup(matchId: Int, groupCode: String, point: Int, extraData: String?, listener: MatchMakingGroupDataListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId, groupCode = $groupCode, point = $point, extraData = $extraData")
        hiveMatchMaking?.joinGroup(matchId, groupCode, point, extraData, listener)
            ?: listener.onMatchMakingGroupData(libraryMissingError, MatchMakingGroupData(null))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun leaveGroup(matchId: Int, listener: MatchMakingResultListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId")
        hiveMatchMaking?.leaveGroup(matchId, listener) ?: listener.onMatchMakingResult(libraryMissingError)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Uses the group-data listener, like the other group changes, rather than a bare result.
     */
    @JvmStatic
    fun kickGroupUser(matchId: Int, targetPlayerId: Long, listener: MatchMakingGroupDataListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId, targetPlayerId = $targetPlayerId")
        hiveMatchMaking?.kickGroupUser(matchId, targetPlayerId, listener)
            ?: listener.onMatchMakingGroupData(libraryMissingError, MatchMakingGroupData(null))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun updateGroupUser(matchId: Int, ready: Boolean, point: Int, extraData: String?, listener: MatchMakingGroupDataListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId, ready = $ready, point = $point, extraData = $extraData")
        hiveMatchMaking?.updateGroupUser(matchId, ready, point, extraData, listener)
            ?: listener.onMatchMakingGroupData(libraryMissingError, MatchMakingGroupData(null))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getGroupInfoByUser(matchId: Int, listener: MatchMakingGroupDataListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId")
        hiveMatchMaking?.getGroupInfoByUser(matchId, listener)
            ?: listener.onMatchMakingGroupData(libraryMissingError, MatchMakingGroupData(null))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The only group lookup keyed by code alone, without a matchId.
     */
    @JvmStatic
    fun getGroupInfoByGroupCode(groupCode: String, listener: MatchMakingGroupDataListener) {
        LoggerImpl.apiCalledLog(TAG, "groupCode = $groupCode")
        hiveMatchMaking?.getGroupInfoByGroupCode(groupCode, listener)
            ?: listener.onMatchMakingGroupData(libraryMissingError, MatchMakingGroupData(null))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun requestGroupMatching(matchId: Int, listener: MatchMakingGroupDataListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId")
        hiveMatchMaking?.requestGroupMatching(matchId, listener)
            ?: listener.onMatchMakingGroupData(libraryMissingError, MatchMakingGroupData(null))
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Unlike deleteRequesting, cancelling a group match answers with group data rather than a bare
     * result.
     */
    @JvmStatic
    fun deleteGroupMatching(matchId: Int, listener: MatchMakingGroupDataListener) {
        LoggerImpl.apiCalledLog(TAG, "matchId = $matchId")
        hiveMatchMaking?.deleteGroupMatching(matchId, listener)
            ?: listener.onMatchMakingGroupData(libraryMissingError, MatchMakingGroupData(null))
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
