package com.galvivo.hercules

import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.AuthV4
import com.galvivo.authv4.AuthV4Account
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.core.Configuration
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.stub.AuthV4Routes
import com.galvivo.stub.StandInServer
import herculeshost.HerculesHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Hercules start-up through the manifest's initializer, a game's setup and guest sign-in. */
@RunWith(RobolectricTestRunner::class)
class HerculesInitializerTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer()
        AuthV4Routes(server)
        Configuration.serverUrl = server.url
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")
        AuthV4Account.removePlayerInfo()
        AuthV4Account.removeToken()
        AuthV4Impl.isSetup = false
        HerculesHost.reset()
    }

    @After
    fun stop() {
        server.close()
        Configuration.serverUrl = ""
        Configuration.useHercules = false
    }

    /** Runs a setup and a guest sign-in as a game does; answers the signed-in player id. */
    private fun setupAndSignIn(): Long {
        var player: AuthV4.PlayerInfo? = null
        AuthV4Impl.setup { setup, _, _, _ ->
            assertTrue(setup.toString(), setup.isSuccess)
            AuthV4Impl.signIn(AuthV4.ProviderType.GUEST) { _, signedIn -> player = signedIn }
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (player == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return player!!.playerId
    }

    @Test
    fun startUpLoadsTheLibraryAndHandsItTheDeviceAndPlayerIds() {
        Configuration.useHercules = true
        val playerId = setupAndSignIn()
        assertEquals("initialized=1 did=${HiveLifecycle.did} player=$playerId", HerculesHost.state())
    }

    @Test
    fun withHerculesOffTheLibraryIsNotCalled() {
        setupAndSignIn()
        val state = HerculesHost.state()
        assertTrue(state, state == null || state == "initialized=0 did=null player=null")
    }
}
