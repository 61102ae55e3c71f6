/*
 * Static entry point for chat features that hands every call to a HiveChat module looked up lazily
 * through HiveModuleManager. Each public function logs its call, forwards to the module, and logs
 * its return. When the module is absent, functions that take a result listener answer at once with
 * a CommonLibraryMissing ResultAPI plus empty lists or nulls, while listener registration,
 * listener removal and sendMessage do nothing. Request parameter classes can be built from named
 * values or from a JSONObject, and the result and event classes turn back into JSONObject through
 * toJSON. Event listeners are added and removed by a caller-chosen key string, so removal must
 * pass the same key used when adding.
 */
package com.galvivo

import com.galvivo.core.optStringOrNull
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveChat
import org.json.JSONObject

object Chat {
    /**
     * Resolves to the simple class name, Chat, and is the tag on every call and return log below.
     */
    @JvmStatic
    val TAG: String = Chat::class.java.simpleName
    /**
     * The lazy initializer runs on first access and its value is kept from then on, a null result
     * included, so a module that becomes available after that first access is not seen by this
     * object. Every function tests it with ?. before use.
     */
    private val hiveChat by lazy { HiveModuleManager.getHiveModule<HiveChat>() }

    /**
     * A getter, so a new ResultAPI is built on every read rather than one shared instance; it
     * carries the CommonLibraryMissing code and the module name string.
     */
    private val libraryMissingError get() = ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveChat")

    interface ConnectListener {
        fun onResult(result: ResultAPI)
    }

    /**
     * Kept for older callers: extraData is only written to the log and never reaches the module,
     * so this behaves like connect(listener) apart from the added warning.
     */
    @Deprecated("This method is no longer used. Please use [connect(listener: ConnectListener)] instead")
    @JvmStatic
    fun connect(extraData: String?, listener: ConnectListener) {
        LoggerImpl.apiCalledLog(TAG, "extraData = $extraData")

        LoggerImpl.w("This method is no longer used. Please use [connect(listener: ConnectListener)] instead")

        // The fallback after ?: runs when the left side is null, which is the case whenever
        // hiveChat is null; the listener then gets the library-missing result synchronously,
        // before this function returns.
        hiveChat?.connect(listener) ?: listener.onResult(libraryMissingError)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun connect(listener: ConnectListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        // Same delegation as the deprecated overload; no connection state is kept in this object,
        // so isConnected asks the module each time.
        hiveChat?.connect(listener) ?: listener.onResult(libraryMissingError)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun disconnect(listener: DisconnectListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        // When the module is missing, the listener still gets one callback carrying the
        // library-missing result rather than being left waiting.
        hiveChat?.disconnect(listener) ?: listener.onResult(libraryMissingError)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun isConnected(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")

        // Reports false, not an error, when no module is loaded, so this value alone does not tell
        // "not connected" apart from "chat module missing".
        val result = hiveChat?.isConnected() ?: false

        LoggerImpl.apiReturnLog(TAG, "result = ${result}")

        return result
    }

    @JvmStatic
    fun addConnectionListener(uniqueKey: String, listener: ConnectionListener) {
        LoggerImpl.apiCalledLog(TAG, "uniqueKey = ${uniqueKey}")

        // Without a module this is a silent no-op: the listener is neither stored nor called, and
        // a later removeConnectionListener with the same key also does nothing.
        hiveChat?.addConnectionListener(uniqueKey,listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun removeConnectionListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, "uniqueKey = ${uniqueKey}")

        hiveChat?.removeConnectionListener(uniqueKey)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface DisconnectListener {
        fun onResult(result: ResultAPI)
    }

    /**
     * Connection events pushed from the module after registration through addConnectionListener;
     * onReconnected receives two lists of channel id strings as the module reports them.
     */
    interface ConnectionListener {
        fun onConnected()
        fun onDisconnected()
        fun onReconnected(
            channelIds: ArrayList<String>,
            failChannelIds: ArrayList<String>)
    }

    @JvmStatic
    fun reconnect(listener: ReconnectListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        // The fallback passes two new empty lists, so onResult implementations can iterate both
        // without null checks even on failure.
        hiveChat?.reconnect(listener)
            ?: listener.onResult(libraryMissingError, arrayListOf(), arrayListOf())

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface ReconnectListener {
        fun onResult(result: ResultAPI, channelIds: ArrayList<String>, failChannelIds: ArrayList<String>)
    }

    // region Channel
    data class CreateChannelParams(
        val channelId: String,
        val password: String?,
        val channelName: String,
        val maxMemberCount: Int,
        val type: ChannelType
    ) {
        /**
         * Built from JSON through org.json's opt getters, which give "" for a missing string and 0
         * for a missing int. As a result, password becomes "" rather than null when absent, and an
         * absent or unknown type becomes PUBLIC. Example: {"channelId":"c1","type":"group"} yields
         * channelName "", maxMemberCount 0 and type PUBLIC, because the name match is
         * case-sensitive.
         */
        constructor(jsonObject: JSONObject) : this(
            channelId = jsonObject.optString("channelId"),
            password = jsonObject.optString("password"),
            channelName = jsonObject.optString("channelName"),
            maxMemberCount = jsonObject.optInt("maxMemberCount"),
            type = ChannelType.getValueOrDefault(jsonObject.optString("type"))
        )
    }

    enum class ChannelType {
        PRIVATE, PUBLIC, GROUP;

        companion object {
            @JvmStatic
            fun getValueOrDefault(name:String): ChannelType {
                return try {
                    valueOf(name)
                } catch (e: Exception) {
                    PUBLIC
                }
            }
        }
    }

    interface CreateChannelListener {
        fun onResult(result: ResultAPI)
    }

    @JvmStatic
    fun createChannel(params: CreateChannelParams, listener: CreateChannelListener) {
        LoggerImpl.apiCalledLog(TAG, "params = ${params}")

        // params are logged through the data-class toString and then handed to the module
        // unchanged.
        hiveChat?.createChannel(params, listener) ?: listener.onResult(libraryMissingError)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    data class EnterChannelParams(
        val channelId: String,
        val password: String?
    ) {
        /**
         * Same JSON rules as CreateChannelParams: a missing password key yields "" instead of
         * null, and a missing channelId yields "".
         */
        constructor(jsonObject: JSONObject) : this(
            channelId = jsonObject.optString("channelId"),
            password = jsonObject.optString("password")
        )
    }

    interface EnterChannelListener {
        fun onResult(result: ResultAPI)
    }

    @JvmStatic
    fun enterChannel(params: EnterChannelParams, listener: EnterChannelListener) {
        LoggerImpl.apiCalledLog(TAG, "params = ${params}")

        hiveChat?.enterChannel(params, listener) ?: listener.onResult(libraryMissingError)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun exitChannel(channelId: String, listener: ExitChannelListener) {
        LoggerImpl.apiCalledLog(TAG, "channelId = ${channelId}")

        hiveChat?.exitChannel(channelId, listener) ?: listener.onResult(libraryMissingError)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface ExitChannelListener {
        fun onResult(result: ResultAPI)
    }

    @JvmStatic
    fun deleteChannel(channelId: String, listener: DeleteChannelListener) {
        LoggerImpl.apiCalledLog(TAG, "channelId = ${channelId}")

        hiveChat?.deleteChannel(channelId, listener) ?: listener.onResult(libraryMissingError)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface DeleteChannelListener {
        fun onResult(result: ResultAPI)
    }

    @JvmStatic
    fun getChannelInfo(channelId: String, listener: GetChannelInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "channelId = ${channelId}")

        // On the missing-module path channel is null and members is an empty list, so listeners
        // must null-check channel but not members.
        hiveChat?.getChannelInfo(channelId, listener)
            ?: listener.onResult(libraryMissingError, null, arrayListOf())

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface GetChannelInfoListener {
        fun onResult(result: ResultAPI, channel: Channel?, members: ArrayList<Member>)
    }

    @JvmStatic
    fun getChannels(params: GetChannelsParams?, listener: GetChannelsListener) {
        LoggerImpl.apiCalledLog(TAG, "params = ${params}")

        // params may be null and is passed through as is; the fallback gives an empty channel list
        // and a null page.
        hiveChat?.getChannels(params, listener)
            ?: listener.onResult(libraryMissingError, arrayListOf(), null)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface GetChannelsListener {
        fun onResult(result: ResultAPI, channels: ArrayList<Channel>, channelPage: ChannelPage?)
    }

    data class GetChannelsParams(
        val type: ChannelType? = null,
        val channelId: String? = null,
        val channelName: String? = null,
        val pageOrder: String? = null,
        val pageSize: Int? = null,
        val pageNumber: Int? = null
    ) {
        /**
         * The JSON constructor never leaves a field null, even though the primary constructor
         * defaults all six to null: a missing type becomes PUBLIC, strings become "" and pageSize
         * and pageNumber become 0. Example: an empty JSONObject gives type PUBLIC, channelId ""
         * and pageSize 0, whereas GetChannelsParams() keeps every field null.
         */
        constructor(jsonObject: JSONObject) : this(
            type = ChannelType.getValueOrDefault(jsonObject.optString("type")),
            channelId = jsonObject.optString("channelId"),
            channelName = jsonObject.optString("channelName"),
            pageOrder = jsonObject.optString("pageOrder"),
            pageSize = jsonObject.optInt("pageSize"),
            pageNumber = jsonObject.optInt("pageNumber")
        )
    }

    /**
     * Channel record handed back by the module; toJSON writes each of the seven properties under a
     * key equal to its property name, with type written as the enum constant name.
     */
    data class Channel(
        val channelId: String,
        val type: ChannelType,
        val owner: String,
        val channelName: String,
        val maxMemberCount: Int,
        val regTime: String,
        val regTimeMillis: Long
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            // Any exception thrown while filling the object is logged as a warning and swallowed,
            // so the method still returns a JSONObject, holding only the keys put before the
            // failure; every toJSON below follows this pattern.
            try {
                json.put("channelId", channelId)
                json.put("type", type.name)
                json.put("owner", owner)
                json.put("channelName", channelName)
                json.put("maxMemberCount", maxMemberCount)
                json.put("regTime", regTime)
                json.put("regTimeMillis", regTimeMillis)
            } catch (e: Exception) {
                LoggerImpl.w("Channel toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * Paging details delivered alongside getChannels results; toJSON mirrors the four Int
     * properties under their own names.
     */
    data class ChannelPage(
        val size: Int,
        val currentPage: Int,
        val totalElements: Int,
        val totalPages: Int
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("size", size)
                json.put("currentPage", currentPage)
                json.put("totalElements", totalElements)
                json.put("totalPages", totalPages)
            } catch (e: Exception) {
                LoggerImpl.w("ChannelPage toJSON(e: ${e.message})")
            }
            return json
        }
    }

    @JvmStatic
    fun getChannelMembers(channelId: String, listener: GetChannelMembersListener) {
        LoggerImpl.apiCalledLog(TAG, "channelId = ${channelId}")

        // The fallback hands the listener an empty member list together with the library-missing
        // result.
        hiveChat?.getChannelMembers(channelId, listener)
            ?: listener.onResult(libraryMissingError, arrayListOf())

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface GetChannelMembersListener {
        fun onResult(result: ResultAPI, members: ArrayList<Member>)
    }

    @JvmStatic
    fun getChannelsByUser(listener: GetChannelsByUserListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        // Only the listener is passed on, with no user argument; the fallback is an empty channel
        // list.
        hiveChat?.getChannelsByUser(listener)
            ?: listener.onResult(libraryMissingError, arrayListOf())

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface GetChannelsByUserListener {
        fun onResult(result: ResultAPI, channels: ArrayList<Channel>)
    }

    /**
     * Member entry as listed by getChannelInfo and getChannelMembers, with playerId as a Long and
     * the connection time given both as text and as milliseconds.
     */
    data class Member(
        val playerId: Long,
        val connectedTime: String,
        val connectedTimeMillis: Long
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("playerId", playerId)
                json.put("connectedTime", connectedTime)
                json.put("connectedTimeMillis", connectedTimeMillis)
            } catch (e: Exception) {
                LoggerImpl.w("Member toJSON(e: ${e.message})")
            }
            return json
        }
    }
    // endregion

    // region Message
    data class ChannelSendMessageParams(
        val channelId: String,
        val message: String,
        val extraData: String? = null
    ) {
        /**
         * extraData is read with optStringOrNull rather than optString, unlike channelId and
         * message, which fall back to "" through org.json when absent.
         */
        constructor(jsonObject: JSONObject) : this(
            channelId = jsonObject.optString("channelId"),
            message = jsonObject.optString("message"),
            extraData = optStringOrNull(jsonObject, "extraData")
        )
    }

    @JvmStatic
    fun sendMessage(params: ChannelSendMessageParams) {
        LoggerImpl.apiCalledLog(TAG, "")

        // Fire-and-forget: no listener is taken, nothing is returned, and the call is dropped
        // without notice when the module is missing; the call log records no params.
        hiveChat?.sendMessage(params)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Incoming channel message where from is a Long and to is a String; every property has a
     * default, so ChannelMessage() builds an instance with zeros and empty strings.
     */
    data class ChannelMessage(
        val from: Long = 0L,
        val to: String = "",
        val message: String = "",
        val extraData: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0L
    ) {
        /**
         * extraData is forced to "" when the helper yields null, keeping the property non-null;
         * optLong gives 0 for a missing from or timestampMillis.
         */
        constructor(jsonObject: JSONObject) : this(
            from = jsonObject.optLong("from"),
            to = jsonObject.optString("to"),
            message = jsonObject.optString("message"),
            extraData = optStringOrNull(jsonObject, "extraData") ?: "",
            timestamp = jsonObject.optString("timestamp"),
            timestampMillis = jsonObject.optLong("timestampMillis")
        )

        /**
         * extraData is written even when it is "", so the output holds all six keys unless an
         * exception cuts it short.
         */
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("from", from)
                json.put("to", to)
                json.put("message", message)
                json.put("extraData", extraData)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("ChannelMessage toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * Notice event for a channel; unlike ChannelMessage, from is a String and there is no
     * extraData.
     */
    data class ChannelNoticeMessage(
        val channelId: String = "",
        val from: String = "",
        val message: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0L
    ) {
        constructor(jsonObject: JSONObject) : this(
            channelId = jsonObject.optString("channelId"),
            from = jsonObject.optString("from"),
            message = jsonObject.optString("message"),
            timestamp = jsonObject.optString("timestamp"),
            timestampMillis = jsonObject.optLong("timestampMillis")
        )

        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("channelId", channelId)
                json.put("from", from)
                json.put("message", message)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("ChannelNoticeMessage toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * Event passed to ChannelListener.onDeletedChannel; when built from JSON, absent keys become
     * "" for strings and 0 for timestampMillis.
     */
    data class DeletedChannel(
        val channelId: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0L
    ) {
        constructor(jsonObject: JSONObject) : this(
            channelId = jsonObject.optString("channelId"),
            timestamp = jsonObject.optString("timestamp"),
            timestampMillis = jsonObject.optLong("timestampMillis")
        )

        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("channelId", channelId)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("DeletedChannel toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * EnteredMember and ExitedMember have identical properties and JSON keys; only the
     * ChannelListener method that receives them differs.
     */
    data class EnteredMember(
        val channelId: String = "",
        val playerId: Long = 0L,
        val timestamp: String = "",
        val timestampMillis: Long = 0L
    ) {
        constructor(jsonObject: JSONObject) : this(
            channelId = jsonObject.optString("channelId"),
            playerId = jsonObject.optLong("playerId"),
            timestamp = jsonObject.optString("timestamp"),
            timestampMillis = jsonObject.optLong("timestampMillis")
        )

        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("channelId", channelId)
                json.put("playerId", playerId)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("EnteredMember toJSON(e: ${e.message})")
            }
            return json
        }
    }

    data class ExitedMember(
        val channelId: String = "",
        val playerId: Long = 0L,
        val timestamp: String = "",
        val timestampMillis: Long = 0L
    ) {
        constructor(jsonObject: JSONObject) : this(
            channelId = jsonObject.optString("channelId"),
            playerId = jsonObject.optLong("playerId"),
            timestamp = jsonObject.optString("timestamp"),
            timestampMillis = jsonObject.optLong("timestampMillis")
        )

        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("channelId", channelId)
                json.put("playerId", playerId)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("ExitedMember toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * Five event callbacks come in through one registration: a single key adds the whole set, and
     * removeChannelListener with that key takes it back.
     */
    interface ChannelListener {
        fun onChannelMessage(message: ChannelMessage)
        fun onNoticeMessage(message: ChannelNoticeMessage)
        fun onEnteredMember(member: EnteredMember)
        fun onExitedMember(member: ExitedMember)
        fun onDeletedChannel(channel: DeletedChannel)
    }

    @JvmStatic
    fun addChannelListener(uniqueKey: String, listener: ChannelListener) {
        LoggerImpl.apiCalledLog(TAG, "uniqueKey = ${uniqueKey}")

        // Like the other add functions, this stores nothing when the module is missing, and no
        // callback reports it.
        hiveChat?.addChannelListener(uniqueKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun removeChannelListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, "uniqueKey = ${uniqueKey}")

        hiveChat?.removeChannelListener(uniqueKey)

        LoggerImpl.apiReturnLog(TAG, "")
    }
    // endregion

    // region DM
    data class DirectSendMessageParams(
        val toPlayerId: Long,
        val message: String,
        val extraData: String? = null
    ) {
        /**
         * optLong gives 0 for a missing or non-numeric toPlayerId, so a JSON payload without that
         * key still builds params with toPlayerId 0.
         */
        constructor(jsonObject: JSONObject) : this(
            toPlayerId = jsonObject.optLong("toPlayerId"),
            message = jsonObject.optString("message"),
            extraData = optStringOrNull(jsonObject, "extraData")
        )
    }

    /**
     * Overload of sendMessage chosen by parameter type: ChannelSendMessageParams targets a channel
     * id, this one a single Long player id; both are fire-and-forget.
     */
    @JvmStatic
    fun sendMessage(params: DirectSendMessageParams) {
        LoggerImpl.apiCalledLog(TAG, "")

        hiveChat?.sendMessage(params)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Direct message event; unlike ChannelMessage, to is a Long, matching
     * DirectSendMessageParams.toPlayerId.
     */
    data class DirectMessage(
        val from: Long = 0L,
        val to: Long = 0L,
        val message: String = "",
        val extraData: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0L
    ) {
        constructor(jsonObject: JSONObject) : this(
            from = jsonObject.optLong("from"),
            to = jsonObject.optLong("to"),
            message = jsonObject.optString("message"),
            extraData = optStringOrNull(jsonObject, "extraData") ?: "",
            timestamp = jsonObject.optString("timestamp"),
            timestampMillis = jsonObject.optLong("timestampMillis")
        )

        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("from", from)
                json.put("to", to)
                json.put("message", message)
                json.put("extraData", extraData)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("DirectMessage toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * Single-callback listener registered per key through addDirectMessageListener and dropped
     * with the same key.
     */
    interface DirectMessageListener {
        fun onDirectMessage(message: DirectMessage)
    }

    @JvmStatic
    fun addDirectMessageListener(uniqueKey: String, listener: DirectMessageListener) {
        LoggerImpl.apiCalledLog(TAG, "uniqueKey = ${uniqueKey}")

        hiveChat?.addDirectMessageListener(uniqueKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun removeDirectMessageListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, "uniqueKey = ${uniqueKey}")

        hiveChat?.removeDirectMessageListener(uniqueKey)

        LoggerImpl.apiReturnLog(TAG, "")
    }
    // endregion

    // region BlockMember
    interface BlockMemberListener {
        fun onResult(result: ResultAPI)
    }

    @JvmStatic
    fun blockMember(blockPlayerId: Long, listener: BlockMemberListener) {
        LoggerImpl.apiCalledLog(TAG, "blockPlayerId = ${blockPlayerId}")

        // Block and unblock both take the player id as a Long and report one ResultAPI; without
        // the module the listener still receives the library-missing result.
        hiveChat?.blockMember(blockPlayerId, listener)
            ?: listener.onResult(libraryMissingError)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface UnblockMemberListener {
        fun onResult(result: ResultAPI)
    }

    @JvmStatic
    fun unblockMember(blockPlayerId: Long, listener: UnblockMemberListener) {
        LoggerImpl.apiCalledLog(TAG, "blockPlayerId = ${blockPlayerId}")

        hiveChat?.unblockMember(blockPlayerId, listener)
            ?: listener.onResult(libraryMissingError)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Entry in the block list returned by getBlockMembers; unlike the event classes it has no JSON
     * constructor, and toJSON writes its three properties under their own names.
     */
    data class BlockMember(
        val playerId: Long,
        val blockedTime: String,
        val blockedTimeMillis: Long
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("playerId", playerId)
                json.put("blockedTime", blockedTime)
                json.put("blockedTimeMillis", blockedTimeMillis)
            } catch (e: Exception) {
                LoggerImpl.w("BlockMember toJSON(e: ${e.message})")
            }
            return json
        }
    }

    interface GetBlockMembersListener {
        fun onResult(result: ResultAPI, blockMembers: ArrayList<BlockMember>)
    }

    @JvmStatic
    fun getBlockMembers(listener: GetBlockMembersListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        // The fallback is an empty block list with the library-missing result.
        hiveChat?.getBlockMembers(listener) ?: listener.onResult(libraryMissingError, arrayListOf())

        LoggerImpl.apiReturnLog(TAG, "")
    }
    // endregion
}
