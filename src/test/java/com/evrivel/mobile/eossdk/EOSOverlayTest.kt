/*
 * Drives the overlay, cookies and log calls the way the host makes them, then checks both the
 * views and the events EosHost records. The shadow WebView records loads and scripts but fetches
 * nothing. The test therefore plays the web engine itself: it fetches the page from MockWebServer
 * with OkHttp and calls the WebViewClient callbacks by hand.
 */
package com.evrivel.mobile.eossdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import eoshost.EosHost
import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The overlay browser, cookies and log redaction, called as the native host calls them. */
@RunWith(RobolectricTestRunner::class)
class EOSOverlayTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        EosHost.load()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        prepareDevice(activity)
        EOSSDK.init(activity)
        // Drains what init logged, so each test sees only its own events.
        EosHost.takeEvents()
    }

    /**
     * The overlay's calls post their work to the main looper; nothing shows on the views until it
     * is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The overlay adds its views directly to the decor view. This returns the first child of type
     * T, or null when there is none.
     */
    private inline fun <reified T : View> overlayView(): T? {
        val root = activity.window.decorView as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<T>().firstOrNull()
    }

    private fun overlayWebView(): EOSOverlayWebView? = overlayView()

    /**
     * Keeps only the host callbacks (lines starting with "On") and drops log lines.
     */
    private fun hostCalls() = EosHost.takeEvents().lines().filter { it.startsWith("On") }

    @Test
    fun overlayOpensOnTheServersPageAndCloses() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("<html><title>Overlay</title></html>"))
            // Port 0 lets the system pick a free port on the loopback address.
            server.start(InetAddress.getLoopbackAddress(), 0)
            val url = server.url("/overlay").toString()
            val settings = EOSOverlayWebviewDisplaySettings().apply { bHasCloseButton = true; ZIndex = 3f }

            // The two leading numbers identify the overlay in every later call and in each event
            // ("1 2"). The cookie array is applied to the page's URL.
            EOSOverlay.LoadURL(1, 2, url, arrayOf("session=s1"), "GameAgent/1.0", settings)
            idle()
            val webView = overlayWebView()!!
            val engine = shadowOf(webView)
            assertEquals(url, engine.lastLoadedUrl)
            assertEquals("GameAgent/1.0", webView.settings.userAgentString)
            assertEquals(View.VISIBLE, webView.visibility)
            // The display settings' z-order: the close button just above the web view.
            val closeButton = overlayView<EOSOverlayClosedButton>()!!
            // The close button sits 0.1 above the web view: a ZIndex of 3 gives 3 and 3.1, and
            // later 5 gives 5 and 5.1.
            assertEquals(listOf(3f, 3.1f), listOf(webView.elevation, closeButton.elevation))

            // The web engine's part: fetch the page with the overlay's cookies, then report the load.
            val request = Request.Builder().url(url).header("Cookie", CookieManager.getInstance().getCookie(url)).build()
            OkHttpClient().newCall(request).execute().use { assertTrue(it.body!!.string().contains("Overlay")) }
            // The server saw exactly the cookie LoadURL was given, which shows it was stored for
            // the overlay's URL.
            assertEquals("session=s1", server.takeRequest().getHeader("Cookie"))
            // These two callbacks produce the BEGIN_LOAD and END_LOAD events.
            engine.webViewClient.onPageStarted(webView, url, null)
            engine.webViewClient.onPageFinished(webView, url)

            // 7 is the request id, echoed in OnEvaluateJavascriptResult. The value the callback
            // receives reaches the host unchanged, quotes included.
            EOSOverlay.EvaluateJS(1, 2, 7, "document.title")
            idle()
            assertEquals("document.title", engine.lastEvaluatedJavascript)
            engine.lastEvaluatedJavascriptCallback.onReceiveValue("\"Overlay\"")

            // The page calls the bridge; the host's answer resolves that call's promise.
            (engine.getJavascriptInterface("eosBridgeJs") as EOSOverlayJavascriptInterface).ExecuteJavascriptFunction(0, "{\"q\":1}")
            EOSOverlay.InvokeJavascriptCallback("{\"a\":2}", 1, 2, true)
            idle()
            assertEquals("window.__eos_detail__.resolveBridgePromise( {\"callbackId\":0,\"isSuccess\":true,\"arguments\":{\"a\":2}})",
                    engine.lastEvaluatedJavascript)

            // Hiding makes the web view INVISIBLE rather than removing it.
            assertTrue(EOSOverlay.SetDisplaySettings(1, 2, EOSOverlayWebviewDisplaySettings().apply { bIsVisible = false; ZIndex = 5f }))
            idle()
            assertEquals(View.INVISIBLE, webView.visibility)
            assertEquals(listOf(5f, 5.1f), listOf(webView.elevation, closeButton.elevation))

            // Ending the overlay detaches its web view, forgets its display settings (so
            // GetDisplaySettings answers null) and reports CLOSED.
            EOSOverlay.EndWebview(1, 2, EOSOverlay.BrowserStatus.CLOSED.ordinal.toLong())
            idle()
            assertNull(webView.parent)
            assertNull(EOSOverlay.GetDisplaySettings(1, 2))
            assertEquals(listOf(
                    "OnLoadURL 1 2 true",
                    "OnBrowserStatusChange 1 2 BEGIN_LOAD",
                    "OnBrowserStatusChange 1 2 END_LOAD",
                    "OnEvaluateJavascriptResult 1 2 7 \"Overlay\"",
                    "OnExecuteJavascriptFunction 1 2 {\"q\":1}",
                    "OnBrowserStatusChange 1 2 CLOSED"), hostCalls())
        }
    }

    @Test
    fun cookiesReplaceTheOldOnes() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://game.example/", "old=1")
        val results = mutableListOf<Boolean>()

        // Neither callback needs the looper; both have answered true before the next line.
        // Removing first leaves only the two new cookies, in the order given.
        EOSCookies.RemoveAllCookies { results += it }
        EOSCookies.SetCookies("https://game.example/", listOf("a=1", "b=2")) { results += it }

        assertEquals(listOf(true, true), results)
        assertEquals("a=1; b=2", cookies.getCookie("https://game.example/"))
    }

    @Test
    fun logsReachTheHostRedacted() {
        EOSLog.OverlayInternal.VeryVerbose("URL: " + EOSLog.Redact("https://game.example/?token=t"))
        // A host log line reads "Log <category> <level> <message>". Redaction is on here;
        // EOSLogRedactionOffTest covers the host turning it off.
        assertEquals("Log OVERLAY_INTERNAL VERY_VERBOSE URL: <Redacted>", EosHost.takeEvents().trim())
        // RedactMid keeps the first and last three characters: "abcdefghij" becomes "abc...hij".
        assertEquals("abc...hij", EOSLog.RedactMid("abcdefghij"))
    }
}
