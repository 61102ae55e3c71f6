package com.galvivo.authv4

import androidx.startup.AppInitializer
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.SdkRun
import com.galvivo.stub.provider.FacebookStandIn
import com.galvivo.stub.provider.ProviderStandIn
import com.galvivo.stub.provider.SteamStandIn
import com.galvivo.stub.provider.TelegramStandIn
import com.galvivo.stub.provider.VkStandIn
import com.galvivo.stub.provider.WeverseStandIn
import com.galvivo.stub.provider.XStandIn
import org.junit.Before

/**
 * A game's run for the account tests: a fresh launch against the stand-in server, the provider
 * modules' stand-ins started as the host starts a library's initializers, and setup done.
 */
abstract class AuthV4Run : SdkRun() {
    @Before
    fun start() {
        val initializer = AppInitializer.getInstance(app)
        initializer.initializeComponent(SteamStandIn::class.java)
        initializer.initializeComponent(TelegramStandIn::class.java)
        initializer.initializeComponent(VkStandIn::class.java)
        initializer.initializeComponent(WeverseStandIn::class.java)
        initializer.initializeComponent(XStandIn::class.java)
        initializer.initializeComponent(FacebookStandIn::class.java)
        // The users map and friends list are shared across tests, so they are emptied before each
        // test.
        ProviderStandIn.users.clear()
        FacebookStandIn.friends.clear()
        setup()
    }

    /** Signs in with [type]'s account [user]. */
    fun signIn(type: ProviderType, user: String): PlayerInfo {
        ProviderStandIn.users[type] = user
        return signedIn(type)
    }

    /**
     * The pair holds the result and the conflicting player that the callback passes, if there is
     * one.
     */
    fun connect(type: ProviderType): Pair<ResultAPI, PlayerInfo?> =
        answer { done -> AuthV4Impl.connect(type) { result, conflict -> done(result to conflict) } }

    fun disconnect(type: ProviderType): ResultAPI = answer { done -> AuthV4Impl.disconnect(type) { done(it) } }

    fun selectConflict(playerId: Long): Pair<ResultAPI, PlayerInfo?> =
        answer { done -> AuthV4Impl.selectConflict(playerId) { result, player -> done(result to player) } }
}
