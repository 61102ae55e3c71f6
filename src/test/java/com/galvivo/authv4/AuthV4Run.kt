package com.galvivo.authv4

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.stub.AuthV4Routes
import com.galvivo.stub.StandInServer
import com.galvivo.stub.provider.FacebookStandIn
import com.galvivo.stub.provider.ProviderStandIn
import com.galvivo.stub.provider.SteamStandIn
import com.galvivo.stub.provider.TelegramStandIn
import com.galvivo.stub.provider.VkStandIn
import com.galvivo.stub.provider.WeverseStandIn
import com.galvivo.stub.provider.XStandIn
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A game's run for the account tests: a fresh launch against the stand-in server, the provider
 * modules' stand-ins started as the host starts a library's initializers, and setup done.
 */
abstract class AuthV4Run {
    lateinit var server: StandInServer
    lateinit var routes: AuthV4Routes

    @Before
    fun start() {
        server = StandInServer()
        routes = AuthV4Routes(server)
        Configuration.serverUrl = server.url
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")
        val initializer = AppInitializer.getInstance(RuntimeEnvironment.getApplication())
        initializer.initializeComponent(SteamStandIn::class.java)
        initializer.initializeComponent(TelegramStandIn::class.java)
        initializer.initializeComponent(VkStandIn::class.java)
        initializer.initializeComponent(WeverseStandIn::class.java)
        initializer.initializeComponent(XStandIn::class.java)
        initializer.initializeComponent(FacebookStandIn::class.java)
        ProviderStandIn.users.clear()
        FacebookStandIn.friends.clear()
        // AuthV4Impl is process-wide: each test starts with nothing stored.
        AuthV4Account.removePlayerInfo()
        AuthV4Account.removeToken()
        AuthV4Impl.isSetup = false
        AuthV4Impl.isInProgressSetup = false
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.recentConflictPlayerInfo = null
        AuthV4Impl.recentCustomSignInAuthKey = null
        answer<ResultAPI> { done -> AuthV4Impl.setup { result, _, _, _ -> done(result) } }
    }

    @After
    fun stop() {
        server.close()
        Configuration.serverUrl = ""
    }

    /** Runs [call] and idles the main looper (where most listeners run) until it answers. */
    fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        val answers = java.util.Collections.synchronizedList(ArrayList<T>())
        call { answers.add(it) }
        val deadline = System.currentTimeMillis() + 10_000
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("no answer", answers.isNotEmpty())
        return answers.first()
    }

    fun signIn(type: ProviderType): Pair<ResultAPI, PlayerInfo?> =
        answer { done -> AuthV4Impl.signIn(type) { result, player -> done(result to player) } }

    /** Signs in with [type]'s account [user]. */
    fun signIn(type: ProviderType, user: String): PlayerInfo {
        ProviderStandIn.users[type] = user
        val (result, player) = signIn(type)
        assertTrue(result.toString(), result.isSuccess)
        return player!!
    }

    fun signOut(): ResultAPI = answer { done -> AuthV4Impl.signOut { done(it) } }

    fun connect(type: ProviderType): Pair<ResultAPI, PlayerInfo?> =
        answer { done -> AuthV4Impl.connect(type) { result, conflict -> done(result to conflict) } }

    fun disconnect(type: ProviderType): ResultAPI = answer { done -> AuthV4Impl.disconnect(type) { done(it) } }

    fun selectConflict(playerId: Long): Pair<ResultAPI, PlayerInfo?> =
        answer { done -> AuthV4Impl.selectConflict(playerId) { result, player -> done(result to player) } }
}
