package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The post-sign-in flow's steps a sign-in's answer asks for: real-name verification and repayment. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingShadowWebView::class])
class AuthV4SignInFinishTest {
    private lateinit var h: ScreenHarness
    private lateinit var me: AuthV4.PlayerInfo

    @Before
    fun start() {
        h = ScreenHarness()
        h.web.terms = emptyList()
        h.setup()
        me = h.signIn(AuthV4.ProviderType.GUEST).second!!
    }

    @After
    fun stop() = h.close()

    /** An auto sign-in that opens the module's page at [path]; [link] is followed, or the page left with the back key. */
    private fun autoSignInThrough(path: String, link: String?): Pair<ResultAPI, AuthV4.PlayerInfo?> {
        val answers = ArrayList<Pair<ResultAPI, AuthV4.PlayerInfo?>>()
        AuthV4Impl.signIn(AuthV4.ProviderType.AUTO) { r, p -> answers.add(r to p) }
        val screen = h.openScreen()
        assertEquals(h.server.url + path, h.page(screen).first)
        if (link != null) h.click(screen, link) else h.finish(screen)
        h.idleUntil { answers.isNotEmpty() }
        return answers.single()
    }

    @Test
    fun realNameVerifiedPlayerIsSignedIn() {
        // Putting the player in realNameDue is what leads the auto sign-in to the real-name page
        // checked below.
        h.web.realNameDue.add(me.playerId)
        val (result, player) = autoSignInThrough("/web/real-name", "Verify")
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(ResultAPI.Code.Success, result.code)
        assertEquals(me.playerId, player!!.playerId)
    }

    @Test
    fun realNameLeftUnverifiedFailsTheSignIn() {
        h.web.realNameDue.add(me.playerId)
        val (result, player) = autoSignInThrough("/web/real-name", null)
        assertEquals(ResultAPI.Code.AuthV4Cancel, result.code)
        assertNull(player)
    }

    @Test
    fun refundedPlayerRepaysThenIsSignedIn() {
        h.web.refundDue.add(me.playerId)
        val (result, player) = autoSignInThrough("/web/repayment", "Pay")
        assertEquals(ResultAPI.Code.Success, result.code)
        assertEquals(me.playerId, player!!.playerId)
        assertTrue(h.web.refundDue.isEmpty())
    }

    @Test
    fun deviceCheckLetsThePlayersDeviceInAndRefusesAnother() {
        h.web.deviceManagement = true
        // isSetup is set false so that h.setup() runs setup again now that deviceManagement is
        // switched on.
        AuthV4Impl.isSetup = false
        h.setup()
        assertTrue(h.signIn(AuthV4.ProviderType.AUTO).first.isSuccess)
        assertEquals(me.did, h.web.devices[me.playerId])

        h.web.devices[me.playerId] = "another device"
        val (result, player) = h.signIn(AuthV4.ProviderType.AUTO)
        assertTrue(result.isFailure)
        assertNull(player)
    }
}
