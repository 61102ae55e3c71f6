package com.galvivo.example

import android.os.Looper
import androidx.startup.InitializationProvider
import com.galvivo.core.Configuration
import com.galvivo.stub.AnalyticsRoutes
import com.galvivo.stub.AuthV4Routes
import com.galvivo.stub.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example game as Android would: the manifest's InitializationProvider, then the
 * Activity. The game's server setting points at the stand-in server on loopback (set in code
 * before setup, as the port is only known once the server runs).
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        StandInServer().use { server ->
            AuthV4Routes(server)
            AnalyticsRoutes(server)
            Configuration.serverUrl = server.url
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvivo.androidx-startup")
            Robolectric.buildActivity(ExampleGame::class.java).setup()
            // The SDK answers on the main looper.
            val deadline = System.currentTimeMillis() + 10_000
            while (!ExampleGame.signedIn && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
        }
    }
}
