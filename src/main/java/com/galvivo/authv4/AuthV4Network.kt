/*
 * Wraps the sign-in and provisioning servers' requests and turns each answer into a ResultAPI
 * through toResultAPI. The sign-in calls follow the PKCE order: a fresh code verifier is made, its
 * S256 challenge goes out with the sign-in, and readPlayer then trades the answer's authorization
 * code and that same verifier for the player's tokens through oauthToken. Calls that take a
 * callback run in one shared IO scope, and their callbacks run on that IO thread, so listeners
 * that touch UI must post to the main looper. Several answers also carry maintenance notices,
 * which maintenanceInfo reads. The stored player in AuthV4Account is shared state: some calls read
 * it, and disconnect writes it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.putCommonInfo
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.AuthIdp
import com.galvivo.protocol.authv4.AuthV4Call
import com.galvivo.protocol.authv4.AuthV4Response
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.authv4.OauthToken
import com.galvivo.protocol.authv4.SelectIdp
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.protocol.authv4.SignInIdp
import com.galvivo.protocol.authv4.SignInPlayer
import com.galvivo.protocol.authv4.SignOut
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.Maintenance
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sign-in and provisioning servers' APIs. Calls that take a callback run on an IO thread and
 * answer there; the Provision steps of setup are blocking and run on the caller's thread.
 */
internal object AuthV4Network {
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later calls can
     * still start.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Lets the provider-friends lookup wait for each getIdpUid answer in turn. */
    object GetIdpUidCountDown {
        // Marked volatile so a latch set on one thread is seen by the IO thread that runs
        // GetIdpUidCallback. That callback counts it down only when it is not null.
        @Volatile
        var loopLatch: CountDownLatch? = null
    }

    /** The server's answer as a ResultAPI: its result_code and result_msg, or the transport failure. */
    fun toResultAPI(response: AuthV4Response): ResultAPI = when {
        // The transport failure is checked first, so the server's fields are never read for it.
        // For example, a dropped connection gives -1 whatever result code the response object
        // holds.
        !response.result.isSuccess -> ResultAPI(-1, ResultAPI.Code.AuthV4InvalidResponseData, "network error: ${response.result.message}")
        // A sign-in that went through, with a step the player must take first.
        response.isSuccess() && response.contentJSONObject.optBoolean("refund_user") -> ResultAPI(0, ResultAPI.Code.RefundUser, response.resultMsg)
        // refund_user is checked before real_name_verification. When both are true, the result is
        // RefundUser.
        response.isSuccess() && response.contentJSONObject.optBoolean("real_name_verification") -> ResultAPI(0, ResultAPI.Code.RealNameVerification, response.resultMsg)
        response.isSuccess() -> ResultAPI()
        // Only -9 and -10 get their own codes. Any other failing code, for example -12, keeps its
        // number with AuthV4InvalidResponseData, so callers can still test the number.
        response.resultCode == -9 -> ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, response.resultMsg)
        response.resultCode == -10 -> ResultAPI(-10, ResultAPI.Code.AuthV4InvalidSession, response.resultMsg)
        else -> ResultAPI(response.resultCode, ResultAPI.Code.AuthV4InvalidResponseData, response.resultMsg)
    }

    /** The device and game fields every sign-in request carries. */
    private fun <T : ProtocolRequest> Protocol<T>.setSignInParams(codeChallenge: String) {
        // The common device and game info is set first, and the sign-in fields below are set after
        // it.
        setParams(JSONObject().putCommonInfo())
        // When no agreement is stored, or it is blank or not a JSON array, the field is sent as
        // JSON null rather than left out.
        setParam(HiveKeys.KEY_agreement, agreedData() ?: JSONObject.NULL)
        setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
        setParam(HiveKeys.KEY_code_challenge, codeChallenge)
        // The challenge comes from the verifier through Crypto.generateCodeChallenge. The server
        // can then match it against the code_verifier that oauthToken sends for the same sign-in.
        setParam(HiveKeys.KEY_code_challenge_method, "S256")
    }

    /**
     * runCatching makes a malformed stored value give null instead of throwing.
     */
    private fun agreedData(): JSONArray? = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        ?.takeIf { it.isNotBlank() }?.let { runCatching { JSONArray(it) }.getOrNull() }

    /**
     * Reads the player a sign-in that answered [result] named ("data": player_id, player_token,
     * idp list) and exchanges the authorization code for its tokens. Returns the result (the
     * sign-in's, or the failure that stopped it), the player and the refresh token.
     */
    private fun readPlayer(result: ResultAPI, base: PlayerInfo?, data: JSONObject?, idps: JSONArray?, authorizationCode: String, codeVerifier: String): Triple<ResultAPI, PlayerInfo?, String?> {
        // A failed sign-in stops here, so no token exchange is tried.
        if (result.isFailure) return Triple(result, null, null)
        return try {
            // With a base player (auto sign-in), its id and token are kept and the object is
            // changed in place. This is why signInPlayer can hand its own playerInfo to the
            // callback.
            val playerInfo = base ?: PlayerInfo()
            if (base == null) {
                // A missing data object, or a missing player_id or player_token, throws here. The
                // catch below turns it into -8.
                playerInfo.playerId = (data ?: throw Exception("player id is empty")).getLong("player_id")
                playerInfo.playerToken = data.getString("player_token")
            }
            // An unset device id is stored as an empty string.
            playerInfo.did = HiveLifecycle.did ?: ""
            idps?.let { list ->
                for (index in 0 until list.length()) {
                    val idp = list.getJSONObject(index)
                    val userId = idp.getString("idp_user_id")
                    val idpId = idp.getString("idp_id")
                    // Guest and auto entries are skipped. An id that getProviderType does not know
                    // is kept under its raw id as a custom provider. A second entry of the same
                    // type overwrites the first.
                    when (val type = ProviderType.getProviderType(idpId)) {
                        ProviderType.GUEST, ProviderType.AUTO -> {}
                        null -> playerInfo.customProviderInfoData[idpId] = ProviderInfo(idpId, userId)
                        else -> playerInfo.providerInfoData[type] = ProviderInfo(type, userId)
                    }
                }
            }
            // This request blocks, which is fine because every caller is already inside an IO
            // coroutine. A failed exchange replaces the sign-in result and drops the player.
            val token = oauthToken(authorizationCode, codeVerifier)
            val tokenResult = toResultAPI(token)
            if (tokenResult.isFailure()) return Triple(tokenResult, null, null)
            playerInfo.accessToken = token.accessToken
            // The sign-in's own result is returned, so a RefundUser or RealNameVerification result
            // from toResultAPI still reaches the caller after a good exchange.
            Triple(result, playerInfo, token.refreshToken)
        } catch (e: Exception) {
            LoggerImpl.w("[AuthV4Network] invalid player data: $e")
            // Any parse error, for example a missing idp_user_id in one list entry, gives -8 with
            // no player.
            Triple(ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "invalid player data. $e"), null, null)
        }
    }

    /** Guest sign-in: the server creates a player for this device. */
    fun signIn(recaptchaToken: String?, callback: (ResultAPI, SignIn, PlayerInfo?, String?) -> Unit) {
        scope.launch {
            // The same local verifier is used for the challenge and for the exchange in
            // readPlayer, so both must come from this one value.
            val codeVerifier = Crypto.generateCodeVerifier()
            val protocol = Protocol { SignIn() }
            protocol.setSignInParams(Crypto.generateCodeChallenge(codeVerifier))
            // The recaptcha token is sent only when there is one.
            recaptchaToken?.let { protocol.setParam("recaptcha_token", it) }
            val signIn = protocol.request()
            val data = signIn.response.data
            val (result, playerInfo, refreshToken) =
                readPlayer(toResultAPI(signIn.response), null, data, data?.optJSONArray("idp_list"), signIn.response.authorizationCode, codeVerifier)
            callback(result, signIn, playerInfo, refreshToken)
        }
    }

    /** Auto sign-in: the saved player signs in again with its session token. */
    fun signInPlayer(playerInfo: PlayerInfo, callback: (ResultAPI, SignInPlayer, PlayerInfo, String?) -> Unit) {
        scope.launch {
            val codeVerifier = Crypto.generateCodeVerifier()
            val protocol = Protocol { SignInPlayer() }
            protocol.setSignInParams(Crypto.generateCodeChallenge(codeVerifier))
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_player_token.value, playerInfo.playerToken)
            val signInPlayer = protocol.request()
            val (result, _, refreshToken) =
                readPlayer(toResultAPI(signInPlayer.response), playerInfo, null, signInPlayer.response.data, signInPlayer.response.authorizationCode, codeVerifier)
            // The caller's playerInfo is passed back even when the sign-in failed. On success,
            // readPlayer has already updated it.
            callback(result, signInPlayer, playerInfo, refreshToken)
        }
    }

    /** Sign-in with an identity provider's account the adapter signed in. */
    fun signInIdp(provider: AuthV4ProviderAdapter, player: String?, callback: (ResultAPI, SignInIdp, PlayerInfo?, String?) -> Unit) {
        scope.launch {
            val codeVerifier = Crypto.generateCodeVerifier()
            val protocol = Protocol { SignInIdp() }
            protocol.setSignInParams(Crypto.generateCodeChallenge(codeVerifier))
            protocol.setParam(HiveKeys.KEY_idp_id, provider.myProviderInfo.providerType.value)
            protocol.setParam(HiveKeys.KEY_idp_user_id, provider.myProviderInfo.providerUserId)
            protocol.setParam(HiveKeys.KEY_idp_token, provider.userToken)
            // player may be null and is then sent as null.
            protocol.setParam(HiveKeys.KEY_player, player)
            val signInIdp = protocol.request()
            val data = signInIdp.response.data
            val (result, playerInfo, refreshToken) =
                readPlayer(toResultAPI(signInIdp.response), null, data, data?.optJSONArray("idp_list"), signInIdp.response.authorizationCode, codeVerifier)
            callback(result, signInIdp, playerInfo, refreshToken)
        }
    }

    /** Custom auth key sign-in (see customAuthSignInIdp). */
    fun customAuthSignInIdp(authKey: String, player: String, callback: (ResultAPI, CustomAuthSignInIdp, PlayerInfo?, String?, String?) -> Unit) {
        // This only moves the call onto the IO scope. The top-level customAuthSignInIdp does the
        // request and calls back.
        scope.launch { com.galvivo.authv4.customAuthSignInIdp(authKey, player, callback) }
    }

    /** Exchanges a sign-in's authorization code for the player's access and refresh tokens. */
    fun oauthToken(authorizationCode: String, codeVerifier: String): OauthToken.OauthTokenResponse {
        val protocol = Protocol { OauthToken() }
        // This request is the token exchange itself, so the automatic token refresh is turned off
        // for it.
        protocol.autoRefreshOauthToken = false
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
        protocol.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
        protocol.setParam(HiveKeys.KEY_grant_type, "authorization_code")
        protocol.setParam(HiveKeys.KEY_code, authorizationCode)
        protocol.setParam(HiveKeys.KEY_code_verifier, codeVerifier)
        // It blocks until the server answers, so it must run off the main thread.
        return protocol.request().response
    }

    /** Ends the player's session on the server. */
    fun signOut(playerInfo: PlayerInfo, callback: (ResultAPI, SignOut?) -> Unit) {
        scope.launch {
            val protocol = Protocol { SignOut() }
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_player_token.value, playerInfo.playerToken)
            val signOut = protocol.request()
            // The SignOut request object is passed back whether or not the sign-out succeeded.
            callback(toResultAPI(signOut.response), signOut)
        }
    }

    /** The identity providers the game offers. */
    fun idp(): Triple<ResultAPI, Idp, ArrayList<ProviderType>> {
        val protocol = Protocol { Idp() }
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
        val idp = protocol.request()
        val list = ArrayList<ProviderType>()
        // A missing idpList gives an empty list. Ids that getProviderType does not know are
        // dropped.
        idp.response.idpList?.let { ids ->
            for (index in 0 until ids.length()) ProviderType.getProviderType(ids.optString(index))?.let { list.add(it) }
        }
        // Unlike the sign-in calls, this blocks on the caller's thread.
        return Triple(toResultAPI(idp.response), idp, list)
    }

    /** Shows the blacklist notice a -12 answer carries, then calls back. */
    fun showBlacklistDialog(response: AuthV4Response, result: ResultAPI, callback: (ResultAPI) -> Unit) {
        // With no notices, the callback runs at once on the caller's thread. Otherwise the notices
        // are shown on the main looper, and either kind of dismissal calls back with the same
        // result.
        val notices = maintenanceInfo(response)
        if (notices.isEmpty()) {
            callback(result)
            return
        }
        AuthV4Impl.mainLooperHandler.post(AuthV4Impl.createMaintenanceRunnable(0, notices, object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: android.content.DialogInterface) = callback(result)
            override fun onDismissWithButtonAction(dialog: android.content.DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) = callback(result)
        }))
    }

    /** The notices ("data.maintenance") an answer carries. */
    fun maintenanceInfo(response: AuthV4Response): ArrayList<AuthV4.AuthV4MaintenanceInfo> {
        val list = ArrayList<AuthV4.AuthV4MaintenanceInfo>()
        // A missing data object or maintenance array gives an empty list.
        val notices = response.contentJSONObject.optJSONObject("data")?.optJSONArray("maintenance") ?: return list
        for (index in 0 until notices.length()) {
            // Entries that are not JSON objects are skipped.
            val notice = notices.optJSONObject(index) ?: continue
            list.add(AuthV4.AuthV4MaintenanceInfo().apply {
                title = notice.optString("title")
                message = notice.optString("message")
                button = notice.optString("button")
                // A missing action gives an empty string, which valueOf rejects. Both that case
                // and an unknown action become UNDEFINED.
                action = runCatching { AuthV4.AuthV4MaintenanceActionType.valueOf(notice.optString("action")) }
                    .getOrDefault(AuthV4.AuthV4MaintenanceActionType.UNDEFINED)
                url = notice.optString("url")
                // A missing remaining_time reads as 0.
                remainingTime = notice.optInt("remaining_time")
                startDate = notice.optString("start_date")
                endDate = notice.optString("end_date")
                customerButton = notice.optString("customer_button")
                customerLink = notice.optString("customer_link")
                // exButtons stays null when ex_buttons is absent. Entries that are not objects are
                // dropped.
                exButtons = notice.optJSONArray("ex_buttons")?.let { buttons ->
                    ArrayList((0 until buttons.length()).mapNotNull { buttons.optJSONObject(it) }.map { extra ->
                        AuthV4.AuthV4MaintenanceExtraButton().apply {
                            action = runCatching { AuthV4.AuthV4MaintenanceActionType.valueOf(extra.optString("action")) }
                                .getOrDefault(AuthV4.AuthV4MaintenanceActionType.UNDEFINED)
                            url = extra.optString("url")
                            button = extra.optString("button")
                        }
                    })
                }
            })
        }
        return list
    }

    /** A plain authentication call: the player's session, then [params]; answers on an IO thread. */
    private fun call(url: String, playerInfo: PlayerInfo?, params: Map<String, Any?>, callback: (ResultAPI, AuthV4Response) -> Unit) =
        call({ AuthV4Call(url) }, playerInfo, params, callback)

    /**
     * With a null playerInfo, the request goes without session fields. The extra params are set
     * after appid and did.
     */
    private fun call(create: () -> ProtocolRequest, playerInfo: PlayerInfo?, params: Map<String, Any?>, callback: (ResultAPI, AuthV4Response) -> Unit) {
        scope.launch {
            val protocol = Protocol(create)
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
            playerInfo?.let {
                protocol.setParam(HiveKeys.KEY_player_id, it.playerId)
                protocol.setParam(HiveKeys.KEY_player_token.value, it.playerToken)
            }
            params.forEach { (name, value) -> protocol.setParam(name, value) }
            // create must build an AuthV4Call, since the request is cast to it.
            val response = (protocol.request() as AuthV4Call).response
            callback(toResultAPI(response), response)
        }
    }

    /** The conflicting player an answer names ("data.conflict_player_id"), if any. */
    private fun conflictPlayer(response: AuthV4Response): PlayerInfo? =
        response.contentJSONObject.optJSONObject("data")?.optLong("conflict_player_id", 0L)
            ?.takeIf { it != 0L }?.let { PlayerInfo().apply { playerId = it } }

    /**
     * Links the provider's account to the player. When the server answers that another player holds
     * the account, that player (with the account) comes back as the conflict.
     */
    fun connect(playerInfo: PlayerInfo, provider: AuthV4ProviderAdapter, callback: (ResultAPI, PlayerInfo?) -> Unit) {
        scope.launch {
            // This sends the player's session together with the account the adapter signed in.
            val protocol = Protocol(AuthIdpRequestFactory)
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_player_token.value, playerInfo.playerToken)
            protocol.setParam(HiveKeys.KEY_idp_id, provider.myProviderInfo.providerType.value)
            protocol.setParam(HiveKeys.KEY_idp_user_id, provider.myProviderInfo.providerUserId)
            protocol.setParam(HiveKeys.KEY_idp_token, provider.userToken)
            // The callback object is built and then called at once with the request's answer. Of
            // the values it passes, only the result, the player id and the holder are used.
            AuthV4NetworkGetAuthIdpCallback { result, playerId, _, _, holder ->
                connectAnswer(playerInfo, result, playerId, holder, callback)
            }(protocol.request() as AuthIdp)
        }
    }

    /** A connect's answer: linked when the account's player is [playerInfo], else a conflict with its holder. */
    private fun connectAnswer(playerInfo: PlayerInfo, result: ResultAPI, playerId: Long, holder: PlayerInfo?, callback: (ResultAPI, PlayerInfo?) -> Unit) = when {
        // The checks run in order. For player 100: a failure passes through; an answer naming
        // player 100 is a success with no conflict; an answer naming 200 is -1 with player 200 as
        // the conflict.
        result.isFailure -> callback(result, null)
        // An answer that names no player, or player id 0, counts as invalid data.
        holder == null || playerId == 0L -> callback(ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData, "no player in the answer"), null)
        playerId == playerInfo.playerId -> callback(result, null)
        else -> callback(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderAlreadyConnected, "the account is connected to player $playerId"), holder)
    }

    /**
     * The provider is always GAMER_ID. The option is sent by its enum name, and a conflict is read
     * from data.conflict_player_id only when that id is not zero.
     */
    fun connectSavedToken(playerInfo: PlayerInfo, option: ConnectLaunchOption, callback: (ResultAPI, PlayerInfo?) -> Unit) =
        call(AuthIdpTokenRequestFactory, playerInfo, mapOf(
            HiveKeys.KEY_idp_id.value to ProviderType.GAMER_ID.value, "connect_option" to option.name,
        )) { result, response -> callback(result, conflictPlayer(response)) }

    /**
     * Links a custom auth key's account to the player: a custom sign-in that names the player. The
     * account's player comes back; another player than [playerInfo] is the conflict.
     */
    fun customAuthConnect(playerInfo: PlayerInfo, authKey: String, callback: (ResultAPI, PlayerInfo?) -> Unit) =
        customAuthSignInIdp(authKey, playerInfo.playerId.toString()) { result, _, holder, _, _ ->
            if (result.isSuccess && holder?.playerId == playerInfo.playerId) playerInfo.customProviderInfoData.putAll(holder.customProviderInfoData)
            // With no holder, the id is 0, so a successful call still ends as invalid data.
            connectAnswer(playerInfo, result, holder?.playerId ?: 0L, holder, callback)
        }

    /**
     * The callback gets back the same playerInfo it was given. A successful select does not change
     * it here.
     */
    fun selectIdp(playerInfo: PlayerInfo, conflictPlayerInfo: PlayerInfo, providerInfo: ProviderInfo, callback: (ResultAPI, SelectIdp, PlayerInfo) -> Unit) {
        scope.launch {
            val protocol = Protocol { SelectIdp() }
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_player_token.value, playerInfo.playerToken)
            // The conflicting player's id is the only extra field beyond the usual session and idp
            // fields.
            protocol.setParam("conflict_player_id", conflictPlayerInfo.playerId)
            protocol.setParam(HiveKeys.KEY_idp_id, providerInfo.providerName)
            protocol.setParam(HiveKeys.KEY_idp_user_id, providerInfo.providerUserId)
            val selectIdp = protocol.request()
            callback(toResultAPI(selectIdp.response), selectIdp, playerInfo)
        }
    }

    /**
     * Only the result is passed on; the answer's body is not read.
     */
    fun getPolicy(playerInfo: PlayerInfo, policy: String, callback: (ResultAPI) -> Unit) =
        call(UrlManager.AuthV4.policy, playerInfo, mapOf("policy" to policy)) { result, _ -> callback(result) }

    /**
     * A missing data.player_id gives 0. GetIdpUidCallback takes 0 to mean no player, so nothing is
     * added to its map.
     */
    fun getIdpUid(playerInfo: PlayerInfo, providerType: ProviderType, providerUserId: String, callback: (ResultAPI, String, Long) -> Unit) =
        call(GetIdpUidRequestFactory, playerInfo, mapOf(
            HiveKeys.KEY_idp_id.value to providerType.value, HiveKeys.KEY_idp_user_id.value to providerUserId,
        )) { result, response ->
            callback(result, providerUserId, response.contentJSONObject.optJSONObject("data")?.optLong("player_id", 0L) ?: 0L)
        }

    /**
     * The session is read from AuthV4Account when the request is sent, and read again when the
     * answer arrives. The callback sees any change made in between.
     */
    fun isGamerId(provider: AuthV4ProviderAdapter, callback: (ResultAPI, PlayerInfo?) -> Unit) =
        call(UrlManager.AuthV4.gamerId, AuthV4Account.playerInfo, mapOf(
            HiveKeys.KEY_idp_id.value to provider.myProviderInfo.providerType.value,
        )) { result, _ -> callback(result, AuthV4Account.playerInfo) }

    /**
     * A null authKey is sent as null.
     */
    fun isGamerId(authKey: String?, callback: (ResultAPI, PlayerInfo?) -> Unit) =
        call(UrlManager.AuthV4.gamerId, AuthV4Account.playerInfo, mapOf(HiveKeys.KEY_custom_auth_key.value to authKey)) { result, _ ->
            callback(result, AuthV4Account.playerInfo)
        }

    /**
     * A null playerInfo checks without a session. The notices are parsed even for a failed answer.
     */
    fun blacklist(playerInfo: PlayerInfo?, callback: (ResultAPI, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) =
        call(UrlManager.AuthV4.blacklist, playerInfo, emptyMap()) { result, response -> callback(result, maintenanceInfo(response)) }

    /**
     * The stored session is not touched here; PlayerDeleteCallback removes it on success.
     */
    fun playerDelete(playerInfo: PlayerInfo, callback: (ResultAPI) -> Unit) =
        call(UrlManager.AuthV4.playerDelete, playerInfo, emptyMap()) { result, _ -> callback(result) }

    /** Unlinks the account; once the server has, the player's stored copy no longer holds it. */
    fun disconnect(playerInfo: PlayerInfo, providerInfo: ProviderInfo, callback: (ResultAPI) -> Unit) =
        call(DisconnectRequestFactory, playerInfo, mapOf(
            HiveKeys.KEY_idp_id.value to providerInfo.providerName, HiveKeys.KEY_idp_user_id.value to providerInfo.providerUserId,
        )) { result, _ ->
            if (result.isSuccess) {
                // Custom accounts are keyed by provider name and the others by type, the same way
                // readPlayer stores them. The saved copy is written only after a success.
                if (providerInfo.providerType == ProviderType.CUSTOM) playerInfo.customProviderInfoData.remove(providerInfo.providerName)
                else playerInfo.providerInfoData.remove(providerInfo.providerType)
                AuthV4Account.writePlayerInfo(playerInfo)
            }
            callback(result)
        }

    /**
     * Profile requests always use the stored player's session.
     */
    object ProfileApi {
        /** The players' names and images ("data.profiles"). */
        fun getPlayer(playerIdList: ArrayList<Long>, callback: (ResultAPI, ArrayList<AuthV4.ProfileInfo>?) -> Unit) =
            call(UrlManager.AuthV4.profile, AuthV4Account.playerInfo, mapOf("player_id_list" to JSONArray(playerIdList))) { result, response ->
                val profiles = response.contentJSONObject.optJSONObject("data")?.optJSONArray("profiles")?.let { list ->
                    ArrayList((0 until list.length()).map { index ->
                        val profile = list.getJSONObject(index)
                        // Missing fields read as 0 or an empty string. profiles stays null when
                        // data.profiles is absent, even on success.
                        AuthV4.ProfileInfo().apply {
                            playerId = profile.optLong("player_id")
                            playerName = profile.optString("player_name")
                            playerImageUrl = profile.optString("player_img_url")
                        }
                    })
                }
                // The result does not depend on whether any profiles were read.
                callback(result, profiles)
            }
    }

    /** The provisioning steps of setup; each blocks until the server answers. */
    object Provision {
        /**
         * Provision requests carry the game language and no player session.
         */
        private fun <T : com.galvivo.protocol.provision.Provision> request(create: () -> T): T {
            val protocol = Protocol(create)
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
            protocol.setParam(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            return protocol.request()
        }

        /**
         * Each setup step returns the result, the request object and any maintenance notices, and
         * blocks until the server answers.
         */
        fun getMetadataInitInteraction(): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>> =
            request { MetadataInitInteraction() }.let { Triple(toResultAPI(it.response), it, maintenanceInfo(it.response)) }

        fun getAgreement(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>> =
            request { GetAgreement() }.let { Triple(toResultAPI(it.response), it, maintenanceInfo(it.response)) }

        fun integration(): Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>> =
            request { Integration() }.let { Triple(toResultAPI(it.response), it, maintenanceInfo(it.response)) }

        /**
         * The request is only built here. Sending it is left to the caller.
         */
        fun addDownload(): Protocol<AddDownload> = Protocol { AddDownload() }.also {
            it.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            it.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
        }

        /**
         * This is the one provision call with a callback. It runs on the IO scope and calls back
         * there.
         */
        fun getMaintenance(callback: (ResultAPI, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit) {
            scope.launch { request { Maintenance() }.let { callback(toResultAPI(it.response), maintenanceInfo(it.response)) } }
        }

        fun noticePopupSettleBill(noticeType: Int): ResultAPI {
            // Only the app id and the notice type are sent, with no device id.
            val protocol = Protocol { AuthV4Call(UrlManager.Provision.noticePopupSettleBill) }
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_type, noticeType)
            return toResultAPI(protocol.request().response)
        }

        fun agreementDetermineBasePlayer(playerInfo: PlayerInfo): Pair<ResultAPI, AgreementDetermineBasePlayer> {
            val protocol = Protocol { AgreementDetermineBasePlayer() }
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            // The raw request is returned beside the result, so the caller can read fields that
            // the result does not carry.
            return protocol.request().let { toResultAPI(it.response) to it }
        }

        fun addSetInfo(playerInfo: PlayerInfo): ResultAPI {
            val protocol = Protocol { AuthV4Call(UrlManager.Provision.addSetInfo) }
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
            protocol.setParam(HiveKeys.KEY_player_id, playerInfo.playerId)
            // The same stored agreement data as the sign-in requests, sent as JSON null when there
            // is none.
            protocol.setParam(HiveKeys.KEY_agreement, agreedData() ?: JSONObject.NULL)
            return toResultAPI(protocol.request().response)
        }
    }
}
