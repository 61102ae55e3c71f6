package com.galvivo

import android.app.Activity
import android.app.Application
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.authv4.AuthV4Account
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.HiveInitializer
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.stub.AuthV4Routes
import com.galvivo.stub.StandInServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A game's launch for the tests: the stand-in server with its sign-in routes, the SDK pointed at it
 * and started as the host starts it (the manifest's androidx.startup initializers), nothing stored
 * from the test before. [freshStart] runs every initializer again; [activity] opens the game's Activity.
 */
abstract class SdkRun(private val freshStart: Boolean = false, private val activity: Boolean = false) {
    lateinit var server: StandInServer
    lateinit var auth: AuthV4Routes
    lateinit var game: Activity
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startSdk() {
        server = StandInServer()
        auth = AuthV4Routes(server)
        Configuration.serverUrl = server.url
        // androidx.startup runs each initializer once a process, and Robolectric gives each test a new
        // Application: the host's start-up is done again for this one.
        if (freshStart) ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")
        HiveCoreInitializer().create(app)
        HiveInitializer().create(app)
        // AuthV4Impl is process-wide: each test starts with nothing stored.
        AuthV4Account.removePlayerInfo()
        AuthV4Account.removeToken()
        AuthV4Impl.isSetup = false
        AuthV4Impl.isInProgressSetup = false
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.recentConflictPlayerInfo = null
        AuthV4Impl.recentCustomSignInAuthKey = null
        if (activity) game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopSdk() {
        server.close()
        Configuration.serverUrl = ""
    }

    /** What a test that waited in vain says. */
    protected open fun noAnswer() = "no answer"

    /** Idles the main looper (where most listeners run) until [done], for at most 10 s. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        var answered = done()
        while (!answered && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
            answered = done()
        }
        assertTrue(noAnswer(), answered)
    }

    /** Runs [call] and waits for its listener's answer. */
    fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        val answers = CopyOnWriteArrayList<T>()
        call { answers.add(it) }
        idleUntil { answers.isNotEmpty() }
        return answers.first()
    }

    fun setup(): ResultAPI = answer { done -> AuthV4Impl.setup { result, _, _, _ -> done(result) } }

    fun signIn(type: ProviderType = ProviderType.GUEST): Pair<ResultAPI, PlayerInfo?> =
        answer { done -> AuthV4Impl.signIn(type) { result, player -> done(result to player) } }

    fun signOut(): ResultAPI = answer { done -> AuthV4Impl.signOut { done(it) } }

    /** Signs in with [type] and answers the player; the sign-in must succeed. */
    fun signedIn(type: ProviderType = ProviderType.GUEST): PlayerInfo {
        val (result, player) = signIn(type)
        assertTrue(result.toString(), result.isSuccess)
        return player!!
    }

    /** Runs setup and signs a guest in, as a game starts; both must succeed. */
    fun setupAndSignIn(): PlayerInfo {
        val result = setup()
        assertTrue(result.toString(), result.isSuccess)
        return signedIn()
    }

    /** A new guest player, signed in as on a fresh install (nothing stored from the one before). */
    fun newGuest(): HiveLifecycle.HiveAccount {
        AuthV4Account.removePlayerInfo()
        AuthV4Account.removeToken()
        signedIn()
        return HiveLifecycle.account
    }
}
