package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.stub.provider.ProviderStandIn
import com.galvivo.stub.provider.SteamStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SDK's web-page screens: each opens in HiveUiActivity at the stand-in's page and answers when closed. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingShadowWebView::class])
class AuthV4ScreensTest {
    private lateinit var h: ScreenHarness

    @Before
    fun start() {
        // Each test gets a new harness, which starts the SDK again; stop closes it.
        h = ScreenHarness()
        h.web.terms = emptyList()
    }

    @After
    fun stop() = h.close()

    /** Starts a screen with [show], checks its page, follows [link] and returns the listener's answer. */
    private fun <T> screen(path: String, link: String, show: ((T) -> Unit) -> Unit): T {
        // answers collects every listener call, so single() fails if the listener answers twice or
        // never.
        val answers = ArrayList<T>()
        show { answers.add(it) }
        val screen = h.openScreen()
        assertEquals(h.server.url + path, h.page(screen).first)
        h.click(screen, link)
        // The loop runs until the listener has answered at least once.
        h.idleUntil { answers.isNotEmpty() }
        return answers.single()
    }

    @Test
    fun showInquiry() {
        h.setup()
        assertTrue(screen<ResultAPI>("/web/inquiry", "Close") { done -> AuthV4Impl.showInquiry { done(it) } }.isSuccess)
    }

    @Test
    fun showChatbotInquiryPostsTheGamesInfo() {
        h.setup()
        // This first call's answer is ignored: it only opens a screen whose posted body is then
        // checked for the game info string.
        AuthV4Impl.showChatbotInquiry("level 7") { }
        val screen = h.openScreen()
        assertTrue(h.page(screen).second.contains("level 7"))
        // A second call, with other info, checks the answer that closing the screen gives.
        val answer = screen<ResultAPI>("/web/chatbot-inquiry", "Close") { done -> AuthV4Impl.showChatbotInquiry("x") { done(it) } }
        assertTrue(answer.isSuccess)
    }

    @Test
    fun showProfileOfAPlayer() {
        h.setup()
        // The profile shown is the signed-in guest's own, so its player id should appear in the
        // page.
        val me = h.signIn(AuthV4.ProviderType.GUEST).second!!
        AuthV4Impl.showProfile(me.playerId) { }
        assertTrue(h.page(h.openScreen()).second.contains("Profile of ${me.playerId}"))
        assertTrue(screen<ResultAPI>("/web/profile", "Close") { done -> AuthV4Impl.showProfile(me.playerId) { done(it) } }.isSuccess)
    }

    @Test
    fun showAdultConfirmConfirmsOrIsCanceled() {
        h.setup()
        h.signIn(AuthV4.ProviderType.GUEST)
        assertTrue(screen<ResultAPI>("/web/adult-confirm", "I am an adult") { done -> AuthV4Impl.showAdultConfirm { done(it) } }.isSuccess)
        // Finishing the screen without following a link stands for the back key, which the test
        // expects to answer AuthV4Cancel.
        val canceled = h.answer<ResultAPI> { done -> AuthV4Impl.showAdultConfirm { done(it) }; h.finish(h.openScreen()) }
        assertEquals(ResultAPI.Code.AuthV4Cancel, canceled.code)
    }

    @Test
    fun showSignInSignsInWithThePickedProvider() {
        h.auth.providers = listOf("GUEST", "HIVE", "STEAM")
        h.setup()
        SteamStandIn().create(h.game)
        ProviderStandIn.users[AuthV4.ProviderType.STEAM] = "alice"
        val (result, player) = screen<Pair<ResultAPI, AuthV4.PlayerInfo?>>("/web/signin", "STEAM") { done ->
            AuthV4Impl.showSignIn { r, p -> done(r to p) }
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(h.auth.accounts["STEAM:alice"]!!.id, player!!.playerId)
    }

    @Test
    fun showSignInClosedWithTheBackKeyIsCanceled() {
        h.setup()
        val result = h.answer<ResultAPI> { done -> AuthV4Impl.showSignIn { r, _ -> done(r) }; h.finish(h.openScreen()) }
        assertEquals(ResultAPI.Code.AuthV4CancelDialog, result.code)
        // isSetup is checked after the answer to show that a back-key close also ends the sign
        // operation.
        assertFalse(AuthV4Impl.isInProgressSign)
    }

    @Test
    fun showConflictSelectionSelectsThePickedPlayer() {
        h.setup()
        // Steam's "alice" is player a's; guest b, signed in, meets the conflict connecting it.
        SteamStandIn().create(h.game)
        ProviderStandIn.users[AuthV4.ProviderType.STEAM] = "alice"
        // a becomes the player that owns Steam's alice; second is the signed-in PlayerInfo.
        val a = h.signIn(AuthV4.ProviderType.STEAM).second!!
        h.answer<ResultAPI> { done -> AuthV4Impl.signOut { done(it) } }
        val b = h.signIn(AuthV4.ProviderType.GUEST).second!!
        // Connecting Steam while guest b is signed in meets a's account, which comes back as
        // AlreadyConnected.
        val conflict = h.answer<ResultAPI> { done -> AuthV4Impl.connect(AuthV4.ProviderType.STEAM) { r, _ -> done(r) } }
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyConnected, conflict.code)
        // The link text names player a, so following it picks the existing account over the guest;
        // each map gives one side's player_id.
        val (result, player) = screen<Pair<ResultAPI, AuthV4.PlayerInfo?>>("/web/conflict-selection", "Player ${a.playerId}") { done ->
            AuthV4Impl.showConflictSelection(mapOf("player_id" to b.playerId), mapOf("player_id" to a.playerId)) { r, p -> done(r to p) }
        }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(a.playerId, player!!.playerId)
        // The selection also changes the saved player to a.
        assertEquals(a.playerId, AuthV4Account.readPlayerInfo()!!.playerId)
    }

    @Test
    fun showTermsOpensTheReviewPage() {
        h.setup()
        assertTrue(screen<ResultAPI>("/web/terms", "Close") { done -> AuthV4Impl.showTerms { done(it) } }.isSuccess)
    }

    @Test
    fun showDeviceManagementThroughItsModule() {
        h.setup()
        h.signIn(AuthV4.ProviderType.GUEST)
        assertTrue(screen<ResultAPI>("/web/device-management", "Close") { done -> AuthV4Impl.showDeviceManagement { done(it) } }.isSuccess)
    }

    @Test
    fun membershipSignInPageThenMyInquiry() {
        h.setup()
        // The harness puts the link text into a regular expression, and the member number is not
        // known in advance, so \d+ matches whatever number the page shows.
        val (result, player) = screen<Pair<ResultAPI, AuthV4.PlayerInfo?>>("/web/membership", "Sign in as member \\d+") { done ->
            AuthV4Impl.signIn(AuthV4.ProviderType.HIVE) { r, p -> done(r to p) }
        }
        assertTrue(result.toString(), result.isSuccess)
        // The member id is read from the HIVE provider's own info after sign-in and must match the
        // server's HIVE account key.
        val member = AuthV4ProviderHive.myProviderInfo.providerUserId
        assertEquals(h.auth.accounts["HIVE:$member"]!!.id, player!!.playerId)
        assertEquals(member, player.providerInfoData[AuthV4.ProviderType.HIVE]!!.providerUserId)

        // My-inquiry is opened right after the member sign-in, while that member is signed in.
        assertTrue(screen<ResultAPI>("/web/my-inquiry", "Close") { done -> AuthV4Impl.showMyInquiry { done(it) } }.isSuccess)
    }
}
