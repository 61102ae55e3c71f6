/*
 * Checks how Protocol sends a request and recovers from failures, using SignIn against a main test
 * server and a mirror. setUp initialises the core with the Robolectric application, points
 * Configuration.serverUrl at the main server and clears the current OAuth token; tearDown closes
 * both servers. The tests cover a retry after a 500, no retry when retryNetwork is off, falling
 * back to the mirror set with UrlManager.setMirrorUrl, and a single token refresh and resend after
 * a 401.
 */
package com.galvivo.protocol

import android.util.Base64
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.protocol.authv4.SignIn
import com.galvivo.stub.StandInServer
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private val server = StandInServer()
    private val mirror = StandInServer()
    private val signInPath = "/auth/v4/signin"

    @Before
    fun setUp() {
        HiveCoreInitializer().create(RuntimeEnvironment.getApplication())
        Configuration.serverUrl = server.url
        OauthToken.currentOauthToken = null
    }

    @After
    fun tearDown() {
        server.close()
        mirror.close()
    }

    /**
     * Builds a SignIn with the did parameter and sends it; the tests read the response right
     * after, once any retry or resend is done.
     */
    private fun signIn(retry: Boolean): SignIn =
        Protocol<SignIn>().apply { retryNetwork = retry }.setParam(HiveKeys.KEY_did, "device").request()

    @Test
    fun failedRequestIsRetriedOnce() {
        val calls = AtomicInteger()
        server.route("POST", signInPath) {
            // Only the first call fails with 500; the retried call gets a success JSON.
            if (calls.incrementAndGet() == 1) MockResponse().setResponseCode(500) else StandInServer.json()
        }
        assertTrue(signIn(retry = true).response.isSuccess)
        assertEquals(2, calls.get())
        // The retried request still carries did in its body.
        assertEquals("device", StandInServer.body(server.received.last()).getString("did"))
    }

    @Test
    fun withoutRetryTheFailureIsReturned() {
        server.route("POST", signInPath) { MockResponse().setResponseCode(500) }
        assertFalse(signIn(retry = false).response.isSuccess)
        // Only one request is made: with retry off, the 500 is returned as it is.
        assertEquals(1, server.received.size)
    }

    @Test
    fun mainServerFailureFallsBackToTheMirror() {
        server.route("POST", signInPath) { MockResponse().setResponseCode(503) }
        mirror.route("POST", signInPath) { StandInServer.json(fields = JSONObject().put("authorization_code", "from mirror")) }
        // The mirror map is keyed by the main server's URL, and the request goes to the mapped URL
        // after the 503.
        UrlManager.setMirrorUrl(JSONObject().put(server.url, mirror.url))

        val response = signIn(retry = false).response
        assertTrue(response.isSuccess)
        // The authorization code shows that the answer came from the mirror.
        assertEquals("from mirror", response.authorizationCode)
    }

    /** A token whose refresh swaps "stale" for "fresh"; both expire in an hour. */
    private class TestToken : OauthToken() {
        /**
         * Counts refresh calls so the tests can check that a 401 triggers exactly one.
         */
        var refreshes = 0
        override fun refresh(): Boolean {
            refreshes++
            accessToken = jwt("fresh")
            return true
        }
    }

    @Test
    fun unauthorizedRequestIsSentAgainOnceAfterARefresh() {
        // The server accepts only the fresh token in X-Access-Token and answers 401 to anything
        // else, so success requires the refresh to have run.
        server.route("POST", signInPath) { request ->
            if (request.getHeader("X-Access-Token") == jwt("fresh")) StandInServer.json() else MockResponse().setResponseCode(401)
        }
        val token = TestToken().apply { accessToken = jwt("stale") }

        assertTrue(signIn(retry = false).response.isSuccess)
        assertEquals(1, token.refreshes)
        // Two requests were made: the stale one was refused, then the resend with the fresh token
        // succeeded.
        assertEquals(2, server.received.size)
    }

    @Test
    fun secondUnauthorizedAnswerIsNotSentAgain() {
        server.route("POST", signInPath) { MockResponse().setResponseCode(401) }
        val token = TestToken().apply { accessToken = jwt("stale") }

        assertFalse(signIn(retry = false).response.isSuccess)
        assertEquals(1, token.refreshes)
        // Still one refresh and two requests: a 401 on the resend is returned rather than causing
        // another refresh.
        assertEquals(2, server.received.size)
    }

    companion object {
        fun jwt(subject: String): String {
            // URL-safe Base64 without padding or line breaks, the form used for JWT segments.
            val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            // exp is in seconds, one hour ahead, so the token reads as unexpired.
            val payload = JSONObject().put("sub", subject).put("exp", System.currentTimeMillis() / 1000 + 3600)
            // The first and last segments are fixed; only the payload's sub and exp vary.
            return "e30." + Base64.encodeToString(payload.toString().toByteArray(), flags) + ".sig"
        }
    }
}
