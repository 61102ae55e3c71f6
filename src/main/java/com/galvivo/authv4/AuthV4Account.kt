/*
 * Keeps the signed-in AuthV4 player and its OAuth token pair in one singleton, and keeps memory in
 * step with the persistent Property store. Assigning playerInfo rebuilds a HiveAccount through
 * toHiveAccount and publishes it to HiveLifecycle, so every player write, removal or memory reset
 * also updates that account. Token writes and removals change the in-memory fields first, then
 * flush the store with writeProperties, while loadToken only reads stored values back into memory.
 * refreshWithResultApi sends the stored refresh token to the OAuth token protocol and, on success,
 * persists the returned pair.
 */
package com.galvivo.authv4

import androidx.annotation.WorkerThread
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.protocol.authv4.OauthToken as OauthTokenProtocol

internal object AuthV4Account : OauthToken() {
    var playerInfo: AuthV4.PlayerInfo? = null
        set(value) {
            field = value
            // Runs on every assignment, null included; with no player the published account
            // carries only vidType "v4".
            HiveLifecycle.account = this.toHiveAccount()
        }

    // Keeps the singleton unique after deserialization
    private fun readResolve(): Any = AuthV4Account

    fun writePlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        this.playerInfo = playerInfo
        Property.INSTANCE.run {
            setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfo.serialize())
            writeProperties()
        }
    }

    fun readPlayerInfo(): AuthV4.PlayerInfo? {
        val nullableProperty: String? = Property.INSTANCE.getValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
        // A missing or unreadable stored value yields null, and the entry is then deleted so later
        // reads start clean. The result is returned but never assigned to playerInfo here.
        val playerInfo: AuthV4.PlayerInfo? = AuthV4.PlayerInfo.deserialize(nullableProperty)
        if (playerInfo == null) {
            Property.INSTANCE.run {
                removeValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
                writeProperties()
            }
        }
        return playerInfo
    }

    fun removePlayerInfo() {
        playerInfo = null
        Property.INSTANCE.run {
            removeValue(AuthV4Keys.PLAYER_INFO_SERIALIZE)
            writeProperties()
        }
    }

    fun removeToken() {
        LoggerImpl.d("[AuthV4Account] Remove OAuthToken")

        accessToken = null
        refreshToken = null
        Property.INSTANCE.apply {
            removeValue(CLIENT_ACCESS_TOKEN)
            removeValue(CLIENT_REFRESH_TOKEN)
            writeProperties()
        }
    }

    fun writeToken(accessToken: String, refreshToken: String) {
        LoggerImpl.d("[AuthV4Account] Write OAuthToken")

        this.accessToken = accessToken
        this.refreshToken = refreshToken
        Property.INSTANCE.apply {
            setValue(CLIENT_ACCESS_TOKEN, accessToken)
            setValue(CLIENT_REFRESH_TOKEN, refreshToken)
            writeProperties()
        }
    }

    fun loadToken() {
        this.accessToken = Property.INSTANCE.getValue(CLIENT_ACCESS_TOKEN)
        this.refreshToken = Property.INSTANCE.getValue(CLIENT_REFRESH_TOKEN)
    }

    /**
     * Clears memory only, so readPlayerInfo and loadToken can restore the persisted values
     * afterwards. Nulling playerInfo still republishes the account through the setter.
     */
    fun memoryReset() {
        this.playerInfo = null
        this.accessToken = null
        this.refreshToken = null
    }

    @WorkerThread
    override fun refresh(): Boolean {
        return refreshWithResultApi().isSuccess
    }

    @WorkerThread
    fun refreshWithResultApi(): ResultAPI {
        LoggerImpl.d("[AuthV4Account] refresh()")

        val did = HiveLifecycle.did
        val primaryClientId = Configuration.getPrimaryClientId()

        //network
        val protocol = Protocol<OauthTokenProtocol> {
            OauthTokenProtocol::class.java.getDeclaredConstructor().newInstance()
        }
        // Automatic token refresh is turned off for this request, which is itself the refresh
        // call.
        protocol.autoRefreshOauthToken = false
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_grant_type, "refresh_token")
        protocol.setParam(HiveKeys.KEY_did, did)
        protocol.setParam(HiveKeys.KEY_client_id, primaryClientId)
        protocol.setParam(HiveKeys.KEY_refresh_token, refreshToken)

        val response = protocol.request().response
        val resultAPI = AuthV4Network.toResultAPI(response)

        //handle result
        if (resultAPI.isSuccess) {
            // Mutating the existing player object does not go through the playerInfo setter, so
            // HiveLifecycle.account is not rebuilt here.
            playerInfo?.also {
                it.accessToken = response.accessToken
            }
            writeToken(response.accessToken, response.refreshToken)
            LoggerImpl.d("[AuthV4Account] refresh() success.")
        } else {
            LoggerImpl.w("[AuthV4Account] refresh() failed: $resultAPI\n")
        }
        return resultAPI
    }

    /** Links the saved gamer id session to the signed-in player (see AuthV4Network.connectSavedToken). */
    fun connectSavedToken(option: ConnectLaunchOption, listener: AuthV4.AuthV4ConnectListener) {
        // Without a player this reports code -9 with AuthV4NeedSignIn and makes no network call.
        val playerInfo = playerInfo ?: return listener.onAuthV4Connect(ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "no player"), null)
        AuthV4Network.connectSavedToken(playerInfo, option) { result, conflictPlayer -> listener.onAuthV4Connect(result, conflictPlayer) }
    }

    fun toHiveAccount(): HiveLifecycle.HiveAccount {
        val hiveAccount = HiveLifecycle.HiveAccount()
        hiveAccount.vidType = "v4"
        val playerInfo = this.playerInfo
        if (playerInfo != null) {
            // A playerId of 0 counts as no id, so vid and accountId become null; 12345L becomes
            // "12345".
            hiveAccount.vid = if (playerInfo.playerId == 0L) null else playerInfo.playerId.toString()
            hiveAccount.accountId = hiveAccount.vid
            hiveAccount.vidSession = playerInfo.playerToken
            hiveAccount.oauthToken = this
            hiveAccount.did = HiveLifecycle.did

            val providerInfo =
                playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
            if (providerInfo != null) {
                hiveAccount.uid = providerInfo.providerUserId
                hiveAccount.uidSession = AuthV4ProviderHive.getUserToken()
            }
            // A missing or blank Hive provider user id clears both uid and uidSession, so a
            // session is never published without a user id.
            if (hiveAccount.uid.isNullOrBlank()) {
                hiveAccount.uid = null
                hiveAccount.uidSession = null
            }
        }
        return hiveAccount
    }

    /**
     * Paired with readResolve for Java serialization of the singleton.
     */
    private const val serialVersionUID = 34827623457863L

    /**
     * Property keys for the persisted token pair, kept apart from the player info key.
     */
    private const val CLIENT_ACCESS_TOKEN = "authv4.client_access_token"
    private const val CLIENT_REFRESH_TOKEN = "authv4.client_refresh_token"
}
