/*
 * Tests AuthV4Impl's setup, sign-in, sign-out and reset flows against the sign-in server. Each
 * test checks the callback answers together with the server's players in auth, the stored player
 * and the lifecycle's did, account vid and setup flag. The SdkRun helpers run setup and sign-in
 * and wait for their answers. One test clears AuthV4Impl.isSetup so that setup runs again as it
 * would on a new launch.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SdkRun
import com.galvivo.core.webview.HiveWebView
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.stub.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game's AuthV4 calls through AuthV4Impl, against the stand-in sign-in server. */
@RunWith(RobolectricTestRunner::class)
class AuthV4ImplTest : SdkRun() {
    @Test
    fun setupProvisionsTheDeviceAndTellsTheLifecycle() {
        // The server lists three providers, and setup answers them as ProviderType values in the
        // same order.
        auth.providers = listOf("GUEST", "HIVE", "STEAM")
        // The four callback values are kept in one array, in the order result, isAutoSignIn, did
        // and providers.
        val answer = answer<Array<Any?>> { done ->
            AuthV4Impl.setup { result, isAutoSignIn, did, providers -> done(arrayOf(result, isAutoSignIn, did, providers)) }
        }
        assertTrue(answer[0].toString(), (answer[0] as ResultAPI).isSuccess)
        assertNotNull(answer[2])
        assertEquals(listOf(AuthV4.ProviderType.GUEST, AuthV4.ProviderType.HIVE, AuthV4.ProviderType.STEAM), answer[3])
        assertTrue(HiveLifecycle.isSdkSetup())
        // Setup whitelists the server's terms page for the SDK's WebView.
        assertTrue(HiveWebView.isWhitelistDomain("${server.url}/web/terms"))
        assertEquals(answer[2], HiveLifecycle.did)
    }

    @Test
    fun isSetupAndIsAutoSignInFollowTheStoredPlayer() {
        assertFalse(AuthV4Impl.isSetup())
        assertTrue(setup().isSuccess)
        assertTrue(AuthV4Impl.isSetup())
        // There is no stored player yet, so this is not an auto sign-in.
        assertFalse(AuthV4Impl.isAutoSignIn())
        assertTrue(signIn(AuthV4.ProviderType.GUEST).first.isSuccess)
        // The next launch finds the stored player.
        AuthV4Impl.isSetup = false
        assertTrue(setup().isSuccess)
        assertTrue(AuthV4Impl.isAutoSignIn())
    }

    @Test
    fun guestSignInCreatesAPlayer() {
        setup()
        val (result, player) = signIn(AuthV4.ProviderType.GUEST)
        assertTrue(result.toString(), result.isSuccess)
        // single() also checks that the guest sign-in made exactly one player on the server.
        val created = auth.players.values.single()
        assertEquals(created.id, player!!.playerId)
        assertEquals(created.session, player.playerToken)
        // The lifecycle account's vid is the player id as a string.
        assertEquals(created.id.toString(), HiveLifecycle.account.vid)
        assertEquals("Guest ${created.id}", player.playerName)
    }

    @Test
    fun autoSignInSignsTheStoredPlayerInAgain() {
        setup()
        val guest = signIn(AuthV4.ProviderType.GUEST).second!!
        // A profile answer that lists no profile leaves the stored name.
        server.route("POST", "/auth/v4/profile") { StandInServer.json(0, JSONObject().put("data", JSONObject().put("profiles", JSONArray()))) }
        val (result, player) = signIn(AuthV4.ProviderType.AUTO)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(guest.playerId, player!!.playerId)
        assertEquals(guest.playerName, player.playerName)
    }

    @Test
    fun signOutEndsTheSessionAndAutoSignInIsRefused() {
        setup()
        val player = signIn(AuthV4.ProviderType.GUEST).second!!
        assertTrue(signOut().isSuccess)
        // Sign-out clears the session on the server and the stored player, so an AUTO sign-in then
        // answers AuthV4SessionNotExist.
        assertNull(auth.players[player.playerId]!!.session)
        assertNull(AuthV4Account.readPlayerInfo())
        assertNull(HiveLifecycle.account.vid)
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist, signIn(AuthV4.ProviderType.AUTO).first.code)
    }

    @Test
    fun resetSignsOutAndResetAgreementForgetsTheTerms() {
        setup()
        val player = signIn(AuthV4.ProviderType.GUEST).second!!
        // reset is observed through onSignOut, which is registered before the call so the signal
        // cannot be missed.
        answer<Unit> { done ->
            HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
                override fun onSignOut() = done(Unit)
            })
            AuthV4Impl.reset()
        }
        assertNull(auth.players[player.playerId]!!.session)

        // An agreement value is stored first, so the test can check that resetAgreement removes
        // it.
        com.galvivo.base.Property.INSTANCE.setValue("authv4.agreement_agreed_data", "[]")
        AuthV4Impl.resetAgreement()
        assertNull(com.galvivo.base.Property.INSTANCE.getValue("authv4.agreement_agreed_data"))
    }

    @Test
    fun setupTwiceAnswersInProgress() {
        val answers = ArrayList<ResultAPI>()
        // Two setups start back to back: one succeeds and the other answers AuthV4InProgress, in
        // either order.
        answer<ResultAPI> { done ->
            AuthV4Impl.setup { result, _, _, _ -> answers.add(result); done(result) }
            AuthV4Impl.setup { result, _, _, _ -> answers.add(result) }
        }
        idleUntil { answers.size == 2 }
        // Sorting puts the success first, so the check holds whichever answer arrived first.
        assertEquals(listOf(true, false), answers.sortedBy { !it.isSuccess }.map { it.isSuccess })
        assertEquals(ResultAPI.Code.AuthV4InProgress, answers.first { it.isFailure }.code)
    }

    @Test
    fun signInBeforeSetupIsRefused() {
        // Without setup, sign-in is refused as AuthV4NotInitialized.
        assertEquals(ResultAPI.Code.AuthV4NotInitialized, signIn(AuthV4.ProviderType.GUEST).first.code)
    }

    @Test
    fun signInWhileOneIsInProgressIsRefused() {
        setup()
        val answers = ArrayList<ResultAPI>()
        // Started without waiting, so the calls below overlap it.
        AuthV4Impl.signIn(AuthV4.ProviderType.GUEST) { result, _ -> answers.add(result) }
        assertEquals(ResultAPI.Code.AuthV4InProgress, signIn(AuthV4.ProviderType.GUEST).first.code)
        // The refusal leaves the first sign-in's hold: a third call is refused too.
        assertEquals(ResultAPI.Code.AuthV4InProgress, signIn(AuthV4.ProviderType.GUEST).first.code)
        idleUntil { answers.isNotEmpty() }
        assertTrue(answers.single().isSuccess)
    }

    @Test
    fun aServerErrorIsReportedWithItsCode() {
        setup()
        // The server's result code -20 comes through as errorCode, with no player.
        server.route("POST", "/auth/v4/signin") { StandInServer.json(-20, JSONObject()) }
        val (result, player) = signIn(AuthV4.ProviderType.GUEST)
        assertEquals(-20, result.errorCode)
        assertNull(player)
    }
}
