/*
 * Checks EOSSDK's start, its browser login and its keychain through the host's calls. The game's
 * activity is kept as an ActivityController so a test can pause and resume it. setUp drains init's
 * events; authCalls keeps only the "auth " lines, which are what the host hears of a login's
 * outcome.
 */
package com.evrivel.mobile.eossdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import eoshost.EosHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The bridge's start, web login and keychain, called as the native host calls them. */
@RunWith(RobolectricTestRunner::class)
class EOSSDKTest {
    private val loginUrl = "https://login.example/authorize?client=game"
    private lateinit var game: ActivityController<Activity>
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        EosHost.load()
        game = Robolectric.buildActivity(Activity::class.java).setup()
        activity = game.get()
        prepareDevice(activity)
        EOSSDK.init(activity)
        EosHost.takeEvents()
    }

    private fun authCalls() = EosHost.takeEvents().lines().filter { it.startsWith("auth ") }

    @Test
    fun initBindsTheBrowsersCustomTabsService() {
        assertSame(activity, EOSSDK.GetActivity())
        shadowOf(Looper.getMainLooper()).idle()
        // Binding finishes on the main looper. After idling, the SDK's own connection is among the
        // bound ones, and BrowserTabs' true answers show in the log.
        assertTrue(shadowOf(activity.application).boundServiceConnections.contains(EOSSDK.customTabsConnection))
        val log = EosHost.takeEvents()
        assertTrue(log, log.contains("warmup successful") && log.contains("Custom Tab Session successful"))
    }

    @Test
    fun loginRedirectReachesTheHandlerAndIsReportedToTheHost() {
        // An https address is opened in the browser and returns SUCCESS as a long.
        assertEquals(LaunchUrlResult.SUCCESS.Value().toLong(), EOSSDK.LaunchURL(loginUrl))
        assertEquals(loginUrl, shadowOf(activity).nextStartedActivity.dataString)

        // The browser follows the redirect to the game's scheme, which the manifest gives the handler.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse("com.galvivo.eos://auth?code=c0de"))
        // The manifest maps this scheme to EOSAuthHandlerActivity. Creating the activity alone
        // passes the whole redirect to the host as "auth <uri>" and finishes the handler.
        assertEquals(EOSAuthHandlerActivity::class.java.name, redirect.resolveActivity(activity.packageManager).className)
        val handler = Robolectric.buildActivity(EOSAuthHandlerActivity::class.java, redirect).create().get()

        assertEquals(listOf("auth com.galvivo.eos://auth?code=c0de"), authCalls())
        assertTrue(handler.isFinishing)
    }

    @Test
    fun returningToTheGameWithoutRedirectCancelsTheLogin() {
        EOSSDK.LaunchURL(loginUrl)
        // Coming back to the game while a login is open and no redirect has arrived tells the host
        // the login was cancelled.
        game.pause().resume()
        assertEquals(listOf("auth auth?error=cancelled"), authCalls())
    }

    @Test
    fun nonHttpsUrlIsRefused() {
        // http is refused as INVALID_URL. Nothing is started, and a later resume reports nothing,
        // so no login was left pending.
        assertEquals(LaunchUrlResult.INVALID_URL.Value().toLong(), EOSSDK.LaunchURL("http://login.example/authorize"))
        assertNull(shadowOf(activity).nextStartedActivity)
        game.pause().resume()
        assertEquals(emptyList<String>(), authCalls())
    }

    @Test
    fun keychainValueIsStoredEncryptedAndReadBack() {
        assertTrue(EOSSDK.Keychain_WriteValue("refresh_token", "t0ken-v4lue"))
        assertEquals("t0ken-v4lue", EOSSDK.Keychain_ReadValue("refresh_token"))
        // Neither the value nor the key name appears in the stored preferences.
        val stored = activity.getSharedPreferences("EOS_KeychainPreferences", 0).all.toString()
        assertFalse(stored, stored.contains("t0ken-v4lue") || stored.contains("refresh_token"))
    }

    @Test
    fun missingKeyReadsEmptyWithoutFailure() {
        // An unwritten key reads as an empty string, and no failure is logged.
        assertEquals("", EOSSDK.Keychain_ReadValue("never_written"))
        val log = EosHost.takeEvents()
        assertFalse(log, log.contains("ReadValue failed"))
    }
}
