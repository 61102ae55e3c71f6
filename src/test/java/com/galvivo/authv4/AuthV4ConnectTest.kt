/*
 * Exercises linking and unlinking sign-in providers and custom auth keys on a signed-in player,
 * and the conflicts that arise when another player already holds the account. The tests build on
 * AuthV4Run helpers such as signIn, signOut, connect, disconnect, selectConflict and answer. They
 * read back both the stored player from AuthV4Account.readPlayerInfo and the server's account and
 * player maps in auth. A connect that fails with AuthV4ProviderAlreadyConnected leaves the other
 * player in AuthV4Impl.recentConflictPlayerInfo, and selectConflict or resolveConflict then
 * consumes it. ProviderStandIn.users sets the provider user id that a later connect receives.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.stub.StandInServer
import com.galvivo.stub.provider.ProviderStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Connect and disconnect, conflicts, custom auth keys, profiles, player delete and the blacklist
 * and maintenance checks, through AuthV4Impl.
 */
@RunWith(RobolectricTestRunner::class)
class AuthV4ConnectTest : AuthV4Run() {
    /**
     * Signs in as a new guest and returns its player, throwing if no player came back.
     */
    private fun guest(): PlayerInfo = signIn(ProviderType.GUEST).second!!

    /**
     * Wraps a key-taking AuthV4Impl call for answer, pairing its result and player so the tests
     * can destructure them.
     */
    private fun withKey(call: (String, (ResultAPI, PlayerInfo?) -> Unit) -> Unit, key: String) =
        answer<Pair<ResultAPI, PlayerInfo?>> { done -> call(key) { result, player -> done(result to player) } }

    private fun signInWithAuthKey(key: String) = withKey({ k, l -> AuthV4Impl.signInWithAuthKey(k, l) }, key)

    private fun connectWithAuthKey(key: String) = withKey({ k, l -> AuthV4Impl.connectWithAuthKey(k, l) }, key)

    /** Player A holds Steam's "alice"; guest B, signed in, meets the conflict connecting it. */
    private fun conflict(): Pair<PlayerInfo, PlayerInfo> {
        // Signing out after the Steam sign-in leaves alice's account bound to A, so B's connect
        // runs into it.
        val a = signIn(ProviderType.STEAM, "alice")
        signOut()
        val b = guest()
        val (result, conflictPlayer) = connect(ProviderType.STEAM)
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyConnected, result.code)
        assertEquals(a.playerId, conflictPlayer!!.playerId)
        assertEquals("alice", conflictPlayer.providerInfoData[ProviderType.STEAM]!!.providerUserId)
        // The same conflict object is kept in AuthV4Impl for the follow-up selectConflict or
        // resolveConflict.
        assertSame(conflictPlayer, AuthV4Impl.recentConflictPlayerInfo)
        return a to b
    }

    @Test
    fun connectLinksASecondProviderAndDisconnectUnlinksIt() {
        val player = guest()
        ProviderStandIn.users[ProviderType.STEAM] = "alice"
        // Refusing a second connect leaves the first one's hold: a third is refused too.
        val results = answer<List<Pair<ResultAPI, PlayerInfo?>>> { done ->
            val answers = ArrayList<Pair<ResultAPI, PlayerInfo?>>()
            // All three connects start before any finishes: the second and third answer
            // AuthV4InProgress at once, and only the first links alice.
            repeat(3) { AuthV4Impl.connect(ProviderType.STEAM) { result, conflict -> answers.add(result to conflict); if (answers.size == 3) done(answers) } }
        }
        assertEquals(listOf(ResultAPI.Code.AuthV4InProgress, ResultAPI.Code.AuthV4InProgress, ResultAPI.Code.Success), results.map { it.first.code })
        assertNull(results[2].second)
        // The link shows both in the stored player and in the server's accounts, keyed as
        // provider:user.
        assertEquals("alice", AuthV4Account.readPlayerInfo()!!.providerInfoData[ProviderType.STEAM]!!.providerUserId)
        assertEquals(player.playerId, auth.accounts["STEAM:alice"]!!.id)

        assertTrue(disconnect(ProviderType.STEAM).isSuccess)
        assertFalse(AuthV4Account.readPlayerInfo()!!.providerInfoData.containsKey(ProviderType.STEAM))
        assertNull(auth.accounts["STEAM:alice"])
        // Disconnecting the same provider again answers AuthV4ProviderAlreadyDisconnected.
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, disconnect(ProviderType.STEAM).code)
        assertTrue(connect(ProviderType.STEAM).first.isSuccess)

        // A profile answer that lists no profile still lets the connect answer.
        assertTrue(disconnect(ProviderType.STEAM).isSuccess)
        server.route("POST", "/auth/v4/profile") { StandInServer.json(0, JSONObject().put("data", JSONObject().put("profiles", JSONArray()))) }
        assertTrue(connect(ProviderType.STEAM).first.isSuccess)
    }

    @Test
    fun aConnectAnswerWithoutThePlayersTokenIsInvalid() {
        guest()
        ProviderStandIn.users[ProviderType.STEAM] = "alice"
        // This answer has no token field, so connect reports invalid data and records no conflict.
        server.route("POST", "/auth/v4/connect") {
            StandInServer.json(0, JSONObject().put("data", JSONObject().put("player_id", 1).put("idp_id", "STEAM").put("idp_user_id", "alice")))
        }
        val (result, conflictPlayer) = connect(ProviderType.STEAM)
        assertEquals(ResultAPI.Code.AuthV4InvalidResponseData, result.code)
        assertNull(conflictPlayer)
        assertNull(AuthV4Impl.recentConflictPlayerInfo)
    }

    @Test
    fun disconnectingTheLastProviderIsRefused() {
        val player = signIn(ProviderType.STEAM, "alice")
        val result = disconnect(ProviderType.STEAM)
        assertTrue(result.isFailure)
        // errorCode is -2 and the link stays on both sides, because removing the player's only
        // provider is refused.
        assertEquals(-2, result.errorCode)
        assertTrue(AuthV4Account.readPlayerInfo()!!.providerInfoData.containsKey(ProviderType.STEAM))
        assertEquals(player.playerId, auth.accounts["STEAM:alice"]!!.id)
    }

    @Test
    fun selectingTheSignedInPlayerBindsTheAccountToIt() {
        val (_, b) = conflict()
        // Choosing B keeps B signed in, moves alice's account to B and clears the held conflict.
        val (result, player) = selectConflict(b.playerId)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(b.playerId, player!!.playerId)
        assertEquals("alice", AuthV4Account.readPlayerInfo()!!.providerInfoData[ProviderType.STEAM]!!.providerUserId)
        assertEquals(b.playerId, auth.accounts["STEAM:alice"]!!.id)
        assertNull(AuthV4Impl.recentConflictPlayerInfo)
    }

    @Test
    fun selectingTheConflictPlayerSwitchesToIt() {
        val (a, _) = conflict()
        // Choosing A signs A in instead, both locally and in the stored player, and alice stays
        // bound to A.
        val (result, player) = selectConflict(a.playerId)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(a.playerId, player!!.playerId)
        assertEquals(a.playerId, AuthV4Account.readPlayerInfo()!!.playerId)
        assertEquals(a.playerId, auth.accounts["STEAM:alice"]!!.id)
    }

    @Test
    fun resolveConflictDropsTheConflict() {
        val (a, _) = conflict()
        val result = answer<ResultAPI> { done -> AuthV4Impl.resolveConflict { done(it) } }
        assertTrue(result.toString(), result.isSuccess)
        assertNull(AuthV4Impl.recentConflictPlayerInfo)
        // Once resolved, no conflict is held, so a later selectConflict is refused as
        // AuthV4InvalidConflictInfo.
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo, selectConflict(a.playerId).first.code)
    }

    @Test
    fun signInWithAuthKeySignsInTheKeysPlayer() {
        // The key "GAME:erin" shows up as user erin under the custom provider GAME.
        val (result, player) = signInWithAuthKey("GAME:erin")
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("erin", player!!.customProviderInfoData["GAME"]!!.providerUserId)
        assertTrue(signOut().isSuccess)
        // Signing in with the same key reaches the same player again.
        assertEquals(player.playerId, signInWithAuthKey("GAME:erin").second!!.playerId)
        assertTrue(signOut().isSuccess)
        // The key "no user" fails with errorCode -1.
        assertEquals(-1, signInWithAuthKey("no user").first.errorCode)
    }

    @Test
    fun connectWithAuthKeyLinksAndItsConflictSwitchesByTheKey() {
        val a = guest()
        assertTrue(connectWithAuthKey("GAME:frank").first.isSuccess)
        assertEquals("frank", AuthV4Account.readPlayerInfo()!!.customProviderInfoData["GAME"]!!.providerUserId)
        signOut()
        guest()
        val (result, conflictPlayer) = connectWithAuthKey("GAME:frank")
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyConnected, result.code)
        assertEquals(a.playerId, conflictPlayer!!.playerId)
        // The conflicting key is held in recentCustomSignInAuthKey until the conflict is chosen,
        // and is cleared afterwards.
        assertEquals("GAME:frank", AuthV4Impl.recentCustomSignInAuthKey)
        val (switched, player) = selectConflict(a.playerId)
        assertTrue(switched.toString(), switched.isSuccess)
        assertEquals(a.playerId, player!!.playerId)
        assertNull(AuthV4Impl.recentCustomSignInAuthKey)
        // The key stays the player's through a provider sign-in, and is disconnected by its name.
        ProviderStandIn.users[ProviderType.STEAM] = "alice"
        assertTrue(connect(ProviderType.STEAM).first.isSuccess)
        signOut()
        // Steam sign-in reaches A, which still holds the GAME key.
        assertEquals(a.playerId, signIn(ProviderType.STEAM, "alice").playerId)
        // A custom key is disconnected by its provider name alone.
        assertTrue(answer<ResultAPI> { done -> AuthV4Impl.disconnect("GAME") { done(it) } }.isSuccess)
        assertNull(AuthV4Account.readPlayerInfo()!!.customProviderInfoData["GAME"])
        assertNull(auth.accounts["GAME:frank"])
    }

    @Test
    fun getProfileReadsTheAskedPlayers() {
        val a = guest()
        signOut()
        val b = guest()
        val profiles = { ids: ArrayList<Long>? ->
            answer<Pair<ResultAPI, ArrayList<ProfileInfo>?>> { done -> AuthV4Impl.getProfile(ids) { result, list -> done(result to list) } }
        }
        // Profiles come back in the order asked, each guest named "Guest <id>".
        val (result, list) = profiles(arrayListOf(a.playerId, b.playerId))
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(a.playerId, b.playerId), list!!.map { it.playerId })
        assertEquals("Guest ${a.playerId}", list[0].playerName)
        // An empty list asks for nobody; a missing one is refused.
        assertEquals(true to 0, profiles(arrayListOf()).let { it.first.isSuccess to it.second!!.size })
        assertEquals(ResultAPI.Code.AuthV4InvalidPlayeridList, profiles(null).first.code)
    }

    @Test
    fun playerDeleteRemovesThePlayer() {
        val player = guest()
        // Deleting removes the player from the server and from local storage, so auto sign-in then
        // finds no session.
        val result = answer<ResultAPI> { done -> AuthV4Impl.playerDelete { done(it) } }
        assertTrue(result.toString(), result.isSuccess)
        assertNull(auth.players[player.playerId])
        assertNull(AuthV4Account.readPlayerInfo())
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist, signIn(ProviderType.AUTO).first.code)
    }

    @Test
    fun checksAnswerTheNoticesTheServerHas() {
        val player = guest()
        val check = { blacklist: Boolean ->
            answer<Pair<ResultAPI, ArrayList<AuthV4MaintenanceInfo>?>> { done ->
                if (blacklist) AuthV4Impl.checkBlacklist(false) { result, notices -> done(result to notices) }
                else AuthV4Impl.checkMaintenance(false) { result, notices -> done(result to notices) }
            }
        }
        // Both checks answer success with an empty list when the server has nothing for them.
        assertEquals(true to 0, check(true).let { it.first.isSuccess to it.second!!.size })
        // A blacklist entry for this player shows up in checkBlacklist but not in
        // checkMaintenance.
        auth.blacklist[player.playerId] = JSONObject().put("title", "Blocked").put("action", "EXIT")
        assertEquals("Blocked", check(true).second!!.single().title)
        assertEquals(0, check(false).second!!.size)
        // The action string "DONE" comes back as the DONE enum value.
        auth.maintenance.add(JSONObject().put("title", "Maintenance").put("action", "DONE"))
        val (result, notices) = check(false)
        assertTrue(result.isSuccess)
        assertEquals(AuthV4.AuthV4MaintenanceActionType.DONE, notices!!.single().action)
    }
}
