/*
 * Drives PlatformHelper.showInAppWebView as a game would and checks the screen it opens under
 * Robolectric. open() makes the call with a listener that collects onClosed answers, waits on the
 * main looper for the started intent, and builds a HiveUiActivity from it, because Robolectric
 * only records activity starts and does not run them. The tests then reach the HiveWebView inside
 * that activity and call its shadowed WebViewClient and WebChromeClient directly, using request()
 * to build the WebResourceRequest those clients take. Pages are served through PlatformRoutes on
 * the server SdkRun provides, and PlatformRoutes is rebuilt before each test.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.widget.Button
import com.galvivo.PlatformHelper
import com.galvivo.R
import com.galvivo.ResultAPI
import com.galvivo.SdkRun
import com.galvivo.core.webview.HiveWebView
import com.galvivo.stub.PlatformRoutes
import com.galvivo.ui.HiveUiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A game's in-app web view through PlatformHelper.showInAppWebView, on a stand-in server page. */
@RunWith(RobolectricTestRunner::class)
class InAppWebViewTest : SdkRun(activity = true) {
    private lateinit var pages: PlatformRoutes

    @Before
    fun start() {
        // file() on this object serves a page and answers the URL it is served at, which the tests
        // then open and compare against what the web view loads.
        pages = PlatformRoutes(server)
    }

    /** Idles the main looper until [value] answers non-null, for at most 10 s. */
    private fun <T> await(value: () -> T?): T {
        var answer: T? = null
        // The lambda stores each result as it is tested, so the value that ended the wait is the
        // one returned, and value() is not called again afterwards.
        idleUntil { value().also { answer = it } != null }
        return answer!!
    }

    /** Opens [url] as a game does; answers the web view's activity and the closed answers heard. */
    private fun open(url: String): Pair<ActivityController<HiveUiActivity>, List<ResultAPI>> {
        // Collects onClosed answers in call order; the first test expects the listener to fire
        // only once the activity is destroyed, not when it is merely finishing.
        val closed = ArrayList<ResultAPI>()
        PlatformHelper.showInAppWebView(PlatformHelper.InAppWebViewParam(url), object : PlatformHelper.InAppWebViewListener {
            override fun onClosed(result: ResultAPI) { closed.add(result) }
        })
        // The SDK's screen starts asynchronously, so the intent is polled for; nextStartedActivity
        // also removes it from the recorded starts, so later reads see only newer ones.
        val started = await { shadowOf(app).nextStartedActivity }
        // Building HiveUiActivity from the same intent and calling setup() takes it through
        // create, start and resume, so its views exist for the test to find.
        return Robolectric.buildActivity(HiveUiActivity::class.java, started).setup() to closed
    }

    @Test
    fun opensTheServersPageAndAnswersWhenClosed() {
        val url = pages.file("/pages/notice.html", "<html><body>Notice</body></html>".toByteArray(), "text/html")
        val (screen, closed) = open(url)
        val webView = screen.get().requireViewById<HiveWebView>(R.id.hive_fullscreen_webview)
        // The web view loads the served URL with hive_theme=hivelight added as its query; the
        // value is polled because the load may come after setup returns.
        assertEquals("$url?hive_theme=hivelight", await { shadowOf(webView).lastLoadedUrl })

        // A link with a custom scheme goes to the app that handles it; a web link stays in the page.
        val client = shadowOf(webView).webViewClient
        // A plain web link, here a fragment on the same page, returns false so the WebView loads
        // it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$url#more")))
        // A mailto: link returns true, meaning the client handled it, and the next started intent
        // carries the link as its data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:help@example.com")))
        assertEquals(Uri.parse("mailto:help@example.com"), shadowOf(app).nextStartedActivity.data)

        screen.get().requireViewById<Button>(R.id.hive_fullscreen_close).performClick()
        assertTrue(screen.get().isFinishing)
        // Clicking close only finishes the activity; the listener has not been answered yet.
        assertTrue(closed.isEmpty())
        screen.pause().stop().destroy()
        // Driving the activity through pause, stop and destroy yields exactly one answer, and it
        // is a success.
        assertEquals(listOf(true), closed.map { it.isSuccess })
    }

    @Test
    fun theFileChooserHandsThePickedPictureToThePage() {
        val (screen, _) = open(pages.file("/pages/upload.html", "<html></html>".toByteArray(), "text/html"))
        val webView = screen.get().requireViewById<HiveWebView>(R.id.hive_fullscreen_webview)
        val picked = ArrayList<Array<Uri>?>()
        // onShowFileChooser returns true to take the request; the page's answer arrives later
        // through the ValueCallback, which appends it to picked.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked.add(it) }, null))

        // The chooser runs in its own HiveUiActivity, started the same way as the web view's,
        // which then asks the system chooser for a result.
        val chooser = Robolectric.buildActivity(HiveUiActivity::class.java, await { shadowOf(app).nextStartedActivity }).setup().get()
        val asked = shadowOf(chooser).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, asked.intent.action)
        val image = Uri.parse("content://media/picture/1")
        // A picked picture comes back as the result intent's data and reaches the callback as a
        // one-element array.
        shadowOf(chooser).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(listOf(image), picked.single()!!.toList())

        // Cancelling the chooser answers the page with nothing.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked.add(it) }, null))
        val again = Robolectric.buildActivity(HiveUiActivity::class.java, await { shadowOf(app).nextStartedActivity }).setup().get()
        // A cancelled result with no data reaches the callback as null, recorded as the second
        // entry while the first pick is kept.
        shadowOf(again).receiveResult(shadowOf(again).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(picked[1])
        assertNotNull(picked[0])
    }

    /**
     * A main-frame GET with a user gesture; shouldOverrideUrlLoading takes a WebResourceRequest,
     * and only the URL differs between the calls here.
     */
    private fun request(url: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
