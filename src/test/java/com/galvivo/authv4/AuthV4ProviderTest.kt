package com.galvivo.authv4

import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.stub.provider.FacebookStandIn
import com.galvivo.stub.provider.ProviderStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.HashMap

/** Provider sign-in, the provider check and the provider friends list, through AuthV4Impl. */
@RunWith(RobolectricTestRunner::class)
class AuthV4ProviderTest : AuthV4Run() {
    @Test
    fun providerSignInSignsInTheAccountsPlayer() {
        val player = signIn(ProviderType.STEAM, "alice")
        assertEquals("alice", player.providerInfoData[ProviderType.STEAM]?.providerUserId)
        assertEquals(player.playerId, auth.accounts["STEAM:alice"]!!.id)
        // readPlayerInfo reads the player AuthV4Account saved, so the sign-in must have stored the
        // player as well as answered with it.
        assertEquals(player.playerId, AuthV4Account.readPlayerInfo()!!.playerId)
        // The account's player again; another account is another player.
        assertTrue(signOut().isSuccess)
        assertEquals(player.playerId, signIn(ProviderType.STEAM, "alice").playerId)
        assertTrue(signOut().isSuccess)
        assertNotEquals(player.playerId, signIn(ProviderType.STEAM, "bob").playerId)
    }

    @Test
    fun eachProviderModuleSignsInItsUser() {
        for (type in listOf(ProviderType.TELEGRAM, ProviderType.VK, ProviderType.WEVERSE, ProviderType.X)) {
            // Each type gets its own user, "user-" plus the type's value, so one provider's user
            // can't pass for another's.
            val player = signIn(type, "user-${type.value}")
            // The type's name is the assertion message, so a failure names the provider whose
            // module answered wrong.
            assertEquals(type.toString(), "user-${type.value}", player.providerInfoData[type]?.providerUserId)
            assertTrue(signOut().isSuccess)
        }
    }

    @Test
    fun aCanceledLoginSignsNobodyIn() {
        // start() emptied ProviderStandIn.users, so X has no user here, and the test expects that
        // to come back as a canceled login; first is the result half of the pair.
        assertEquals(ResultAPI.Code.AuthV4ProviderLoginCancel, signIn(ProviderType.X).first.code)
        assertTrue(auth.players.isEmpty())
        // The cancel released the sign-in: the next one runs.
        signIn(ProviderType.X, "carol")
    }

    @Test
    fun aProviderWhoseModuleIsNotRegisteredIsMissing() {
        assertEquals(ResultAPI.Code.CommonLibraryMissing, signIn(ProviderType.LINE).first.code)
        // checkProvider must refuse in the same way; only the result is kept from its callback.
        val check = answer<ResultAPI> { done -> AuthV4Impl.checkProvider(ProviderType.LINE) { result, _ -> done(result) } }
        assertEquals(ResultAPI.Code.CommonLibraryMissing, check.code)
        // A guest is signed in so that connect is tried on a signed-in account.
        signIn(ProviderType.GUEST)
        assertEquals(ResultAPI.Code.CommonLibraryMissing, connect(ProviderType.LINE).first.code)
        // The refusals left no sign operation running.
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, disconnect(ProviderType.LINE).code)
    }

    @Test
    fun checkProviderLogsInAndReportsTheAccount() {
        // The user is set directly because checkProvider is called without the signIn helper.
        ProviderStandIn.users[ProviderType.VK] = "dave"
        val (result, account) = answer<Pair<ResultAPI, ProviderInfo?>> { done ->
            AuthV4Impl.checkProvider(ProviderType.VK) { result, info -> done(result to info) }
        }
        // The result's text becomes the failure message.
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("dave", account!!.providerUserId)
        // checkProvider only logs in to the provider: no player is created on the server.
        assertTrue(auth.players.isEmpty())
    }

    @Test
    fun providerFriendsListAnswersEveryProvider() {
        // gina is a Facebook account that has a player, which the friends list should map back to.
        val gina = signIn(ProviderType.FACEBOOK, "gina")
        signOut()
        // The guest is the player who asks; gina is signed out, so her id can only come back
        // through the friends lookup.
        signIn(ProviderType.GUEST)
        // Each call keeps the result and the friend map from getProviderFriendsList and drops the
        // callback's middle argument.
        val friends = { type: ProviderType ->
            answer<Pair<ResultAPI, HashMap<String, Long>?>> { done ->
                AuthV4Impl.getProviderFriendsList(type) { result, _, list -> done(result to list) }
            }
        }
        // Each friend that is a player comes back with the player's id.
        FacebookStandIn.friends.addAll(listOf("gina", "nobody"))
        val (facebook, players) = friends(ProviderType.FACEBOOK)
        assertTrue(facebook.toString(), facebook.isSuccess)
        assertEquals(mapOf("gina" to gina.playerId), players)
        // VK's module lists no friends: the provider's answer comes back.
        val (vk, list) = friends(ProviderType.VK)
        assertEquals(ResultAPI.Code.AuthV4NotSupportedProviderType, vk.code)
        assertNull(list)
        // X's module is started too, yet it gives the same answer as VK.
        assertEquals(ResultAPI.Code.AuthV4NotSupportedProviderType, friends(ProviderType.X).first.code)
    }
}
