/*
 * Checks how HiveWebView treats whitelisted and other URLs under Robolectric, with no network. The
 * whitelist is set through Configuration as a JSON list of protocol and domain pairs, and each
 * view is built on the test application. The load helper then reads back what the shadow WebView
 * recorded. The @After hook resets the whitelist to null because Configuration is shared by every
 * test in the process.
 */
package com.galvivo.core.webview

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.galvivo.core.Configuration
import com.galvivo.core.OauthToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK's WebView: whitelisted pages get the theme and a fresh access token; others run no script. */
@RunWith(RobolectricTestRunner::class)
class HiveWebViewTest {
    @After
    fun clear() {
        Configuration.setWhiteListDomains(null)
    }

    /**
     * Loading may finish asynchronously, so this runs the main looper in 5 ms steps for up to 5 s
     * until the shadow records a URL. It returns that recorded URL, which may differ from the one
     * passed in.
     */
    private fun load(view: HiveWebView, url: String): String {
        view.loadUrl(url)
        val deadline = System.currentTimeMillis() + 5_000
        while (shadowOf(view).lastLoadedUrl == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return shadowOf(view).lastLoadedUrl
    }

    @Test
    fun whitelistedPageGetsThemeAndRefreshedToken() {
        Configuration.setWhiteListDomains("""[{"protocol":"http","domain":"127.0.0.1"}]""")
        val view = HiveWebView(RuntimeEnvironment.getApplication())
        // Not a JWT, so it counts as expired and is refreshed before the page loads.
        view.oauthToken = object : OauthToken() {
            override fun refresh(): Boolean { accessToken = "fresh"; return true }
        }.apply { accessToken = "stale" }

        // The recorded URL has hive_theme=hivelight appended as a query parameter, so it is not
        // the address given to loadUrl.
        assertEquals("http://127.0.0.1/page?hive_theme=hivelight", load(view, "http://127.0.0.1/page"))
        // The header carries the token after refresh, which shows the refresh ran before the page
        // was loaded.
        assertEquals("fresh", shadowOf(view).lastAdditionalHttpHeaders["X-Access-Token"])
        assertTrue(view.settings.javaScriptEnabled)
    }

    @Test
    fun pageOffTheWhitelistGetsNoTokenAndNoScript() {
        Configuration.setWhiteListDomains("""[{"protocol":"http","domain":"127.0.0.1"}]""")
        val view = HiveWebView(RuntimeEnvironment.getApplication())
        view.oauthToken = object : OauthToken() { override fun refresh() = true }.apply { accessToken = "token" }

        load(view, "http://elsewhere.test/page")
        // Null here means the page was loaded with no additional headers at all, so not even an
        // empty token header went out.
        assertNull(shadowOf(view).lastAdditionalHttpHeaders)
        assertFalse(view.settings.javaScriptEnabled)
    }
}
