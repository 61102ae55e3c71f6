/*
 * Runs setup once per test, registers MatchMakingRoutes on the local server and signs in two
 * guests, a and b. The data, group and result helpers each make the given player's account current
 * and then run the call with a listener that passes its answer to answer. The call order in a test
 * is therefore the order the server sees. Server failures are checked by assertFails, which
 * expects the response-error code, errorCode -8 and a message beginning with the server's own
 * code.
 */
package com.galvivo.matchmaking

import com.galvivo.MatchMaking
import com.galvivo.ResultAPI
import com.galvivo.SdkRun
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.stub.MatchMakingRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The game's MatchMaking calls through the facade and the module that start-up registers, for two
 * guests signed in against the stand-in servers. The SDK keeps one signed-in account per process
 * (HiveLifecycle.account), so a test acts as a player by making that player's account current.
 */
@RunWith(RobolectricTestRunner::class)
class MatchMakingTest : SdkRun() {
    private lateinit var a: HiveLifecycle.HiveAccount
    private lateinit var b: HiveLifecycle.HiveAccount

    @Before
    fun start() {
        // The routes object is made only for its effect on server and is not kept.
        MatchMakingRoutes(server, auth)
        setup()
        a = newGuest()
        // The second player signs in as on a device of its own: nothing stored from the first.
        b = newGuest()
    }

    private fun data(player: HiveLifecycle.HiveAccount, call: (MatchMaking.MatchMakingDataListener) -> Unit) =
        answer<Pair<ResultAPI, MatchMaking.MatchMakingData>> { done ->
            HiveLifecycle.account = player
            call(object : MatchMaking.MatchMakingDataListener {
                override fun onMatchMakingData(result: ResultAPI, data: MatchMaking.MatchMakingData) = done(result to data)
            })
        }

    private fun group(player: HiveLifecycle.HiveAccount, call: (MatchMaking.MatchMakingGroupDataListener) -> Unit) =
        answer<Pair<ResultAPI, MatchMaking.MatchMakingGroupData>> { done ->
            HiveLifecycle.account = player
            call(object : MatchMaking.MatchMakingGroupDataListener {
                override fun onMatchMakingGroupData(result: ResultAPI, data: MatchMaking.MatchMakingGroupData) = done(result to data)
            })
        }

    private fun result(player: HiveLifecycle.HiveAccount, call: (MatchMaking.MatchMakingResultListener) -> Unit) =
        answer<ResultAPI> { done ->
            HiveLifecycle.account = player
            call(object : MatchMaking.MatchMakingResultListener {
                override fun onMatchMakingResult(result: ResultAPI) = done(result)
            })
        }

    /**
     * A player's id is its vid parsed as a Long, and a non-numeric vid throws here, so the bad-vid
     * test never reads a.id.
     */
    private val HiveLifecycle.HiveAccount.id get() = vid!!.toLong()

    /**
     * The server's code shows only as the message prefix. The trailing comma in the prefix keeps
     * "code=4," from matching a message that starts "code=40,".
     */
    private fun assertFails(code: Int, result: ResultAPI) {
        assertEquals(ResultAPI.Code.MatchMakingResponseError, result.code)
        assertEquals(-8, result.errorCode)
        assertTrue(result.message, result.message!!.startsWith("code=$code,"))
    }

    private fun members(data: MatchMaking.MatchMakingGroupData) = data.memberInfoList.map { it.playerId }

    @Test
    fun twoPlayersRequestAMatchAndSeeItMatched() {
        val (first, waiting) = data(a) { MatchMaking.requestMatchMaking(1, 100, "a", it) }
        assertTrue(first.toString(), first.isSuccess)
        // The first request finds no partner and waits, and its extraData comes back as sent.
        assertEquals(listOf(a.id, "waiting", "a"), listOf(waiting.playerId, waiting.matchingStatus, waiting.extraData))

        val (second, matched) = data(b) { MatchMaking.requestMatchMaking(1, 90, null, it) }
        assertTrue(second.isSuccess)
        assertEquals("matched", matched.matchingStatus)
        // The second request under the same match id pairs with a's request, and the waiting
        // player is listed first.
        assertEquals(listOf(a.id, b.id), matched.matchingPlayerIds)

        val status = data(a) { MatchMaking.getRequestingStatus(1, it) }.second
        assertEquals(listOf("matched", matched.matchingId), listOf(status.matchingStatus, status.matchingId))

        assertTrue(result(a) { MatchMaking.deleteRequesting(1, it) }.isSuccess)
        // The request is gone: the server's error comes back with its code.
        assertFails(MatchMakingRoutes.NOT_FOUND, data(a) { MatchMaking.getRequestingStatus(1, it) }.first)
        assertFails(MatchMakingRoutes.NOT_FOUND, result(a) { MatchMaking.deleteRequesting(1, it) })
    }

    @Test
    fun oneCreatesAGroupThatTheOtherJoinsUpdatesAndLeaves() {
        val (created, groupA) = group(a) { MatchMaking.createGroup(2, 10, "x", it) }
        assertTrue(created.toString(), created.isSuccess)
        // The creator is both the group's only member and its owner.
        assertEquals(listOf(a.id), members(groupA))
        assertEquals(a.id, groupA.ownerPlayerId)

        val (joined, groupB) = group(b) { MatchMaking.joinGroup(2, groupA.groupCode, 20, null, it) }
        assertTrue(joined.isSuccess)
        assertEquals(listOf(a.id, b.id), members(groupB))
        // Looking the group up by its code gives the same member order, with the creator first.
        assertEquals(listOf(a.id, b.id), members(group(b) { MatchMaking.getGroupInfoByGroupCode(groupA.groupCode, it) }.second))

        // updateGroupUser changes only the caller's entry; b joined last, so its entry is the last
        // member.
        val updated = group(b) { MatchMaking.updateGroupUser(2, true, 25, "y", it) }.second.memberInfoList.last()
        assertEquals(listOf(b.id, true, 25, "y"), listOf(updated.playerId, updated.ready, updated.point, updated.extraData))
        assertEquals(groupA.groupCode, group(b) { MatchMaking.getGroupInfoByUser(2, it) }.second.groupCode)

        assertTrue(result(b) { MatchMaking.leaveGroup(2, it) }.isSuccess)
        // After b leaves, only a remains, and b's lookup by user fails as not found.
        assertEquals(listOf(a.id), members(group(a) { MatchMaking.getGroupInfoByUser(2, it) }.second))
        assertFails(MatchMakingRoutes.NOT_FOUND, group(b) { MatchMaking.getGroupInfoByUser(2, it) }.first)
        // A code that names no group.
        assertFails(MatchMakingRoutes.NOT_FOUND, group(b) { MatchMaking.joinGroup(2, "NOGROUP", 0, null, it) }.first)
    }

    @Test
    fun onlyTheOwnerKicksAMember() {
        val code = group(a) { MatchMaking.createGroup(3, 0, null, it) }.second.groupCode
        group(b) { MatchMaking.joinGroup(3, code, 0, null, it) }
        // A member who is not the owner cannot kick anyone, here trying to remove the owner.
        assertFails(MatchMakingRoutes.NOT_OWNER, group(b) { MatchMaking.kickGroupUser(3, a.id, it) }.first)

        val (kicked, left) = group(a) { MatchMaking.kickGroupUser(3, b.id, it) }
        assertTrue(kicked.isSuccess)
        assertEquals(listOf(a.id), members(left))
        assertFails(MatchMakingRoutes.NOT_FOUND, group(b) { MatchMaking.getGroupInfoByUser(3, it) }.first)
    }

    @Test
    fun groupMatchingIsRequestedCancelledAndMatched() {
        group(a) { MatchMaking.createGroup(4, 0, null, it) }
        // A group whose only member has not set ready cannot request matching.
        assertFails(MatchMakingRoutes.NOT_READY, group(a) { MatchMaking.requestGroupMatching(4, it) }.first)
        group(a) { MatchMaking.updateGroupUser(4, true, 0, null, it) }
        assertEquals("waiting", group(a) { MatchMaking.requestGroupMatching(4, it) }.second.matchingStatus)

        val (cancelled, groupA) = group(a) { MatchMaking.deleteGroupMatching(4, it) }
        assertTrue(cancelled.isSuccess)
        // Cancelling returns the group with status "none", and a second cancel finds nothing to
        // delete.
        assertEquals("none", groupA.matchingStatus)
        assertFails(MatchMakingRoutes.NOT_FOUND, group(a) { MatchMaking.deleteGroupMatching(4, it) }.first)

        group(a) { MatchMaking.requestGroupMatching(4, it) }
        group(b) { MatchMaking.createGroup(4, 0, null, it) }
        group(b) { MatchMaking.updateGroupUser(4, true, 0, null, it) }
        // Two ready groups requesting under the same match id are matched, and a sees the same
        // matchingId on its own group.
        val matched = group(b) { MatchMaking.requestGroupMatching(4, it) }.second
        assertEquals("matched", matched.matchingStatus)
        assertNotNull(matched.matchingId)
        assertEquals(matched.matchingId, group(a) { MatchMaking.getGroupInfoByUser(4, it) }.second.matchingId)
    }

    @Test
    fun callsNeedSetupAndASignedInPlayer() {
        val signedOut = HiveLifecycle.HiveAccount()
        // An account that never signed in is refused with MatchMakingNeedSignIn.
        assertEquals(ResultAPI.Code.MatchMakingNeedSignIn, data(signedOut) { MatchMaking.requestMatchMaking(5, 0, null, it) }.first.code)
        // onReset undoes setup, so even the signed-in a is refused with MatchMakingNotInitialized.
        HiveLifecycle.onReset()
        assertEquals(ResultAPI.Code.MatchMakingNotInitialized, group(a) { MatchMaking.createGroup(5, 0, null, it) }.first.code)
        // Both refusals happen inside the SDK: no request under /matchmaking reached the server.
        assertTrue(server.received.none { it.path!!.startsWith("/matchmaking") })
    }

    @Test
    fun aBadVidIsAnsweredThroughTheListener() {
        // This changes vid on the account object that the helper then makes current.
        a.vid = "not-a-number"
        // The request goes without the Hive-Auth header, and the server refuses it.
        assertFails(MatchMakingRoutes.UNAUTHORIZED, group(a) { MatchMaking.createGroup(6, 0, null, it) }.first)
    }
}
