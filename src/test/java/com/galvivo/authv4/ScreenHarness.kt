package com.galvivo.authv4

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.SdkRun
import com.galvivo.stub.WebPageRoutes
import com.galvivo.stub.modules.StandInModulesInitializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Robolectric's WebView keeps no posted page: this one keeps the last. */
@Implements(WebView::class)
class PostingShadowWebView : ShadowWebView() {
    var posted: Pair<String, String>? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        posted = url to String(postData)
    }
}

/**
 * A game run against the stand-ins: its activity, the SDK started as the host starts it, the
 * outside modules registered, and a browser's part for the SDK's screens (the page is fetched
 * from the stand-in server and a link on it followed).
 */
class ScreenHarness : SdkRun() {
    init {
        startSdk()
    }

    val web = WebPageRoutes(server, auth)
    private val gameController = Robolectric.buildActivity(Activity::class.java)
    private val http = OkHttpClient.Builder().followRedirects(false).build()

    init {
        StandInModulesInitializer().create(app)
        com.galvivo.base.Property.INSTANCE.removeValue("authv4.agreement_agreed_ever")
        com.galvivo.base.Property.INSTANCE.removeValue("authv4.agreement_agreed_data")
        game = gameController.setup().get()
    }

    fun close() = stopSdk()

    /** The SDK screen the last call started, as Android starts it. */
    fun openScreen(): ActivityController<*> {
        var intent: android.content.Intent? = null
        idleUntil { intent = intent ?: shadowOf(game).nextStartedActivity; intent != null }
        gameController.pause()
        return Robolectric.buildActivity(Class.forName(intent!!.component!!.className) as Class<Activity>, intent).setup()
            .also { lastScreen = it.get() }
    }

    /** The activity of the last screen opened. */
    lateinit var lastScreen: Activity

    /** The page [screen] shows: its address and the HTML the stand-in served for what was posted. */
    fun page(screen: ActivityController<*>): Pair<String, String> {
        val view = webView(screen)
        val shadow = Shadow.extract<PostingShadowWebView>(view)
        idleUntil { shadow.posted != null }
        val (url, data) = shadow.posted!!
        val html = http.newCall(Request.Builder().url(url).post(data.toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.body!!.string() }
        return url to html
    }

    /** Follows the link named [text] on the page [screen] shows, then lets Android close the screen. */
    fun click(screen: ActivityController<*>, text: String) {
        val html = page(screen).second
        var href = Regex("""<a href="([^"]+)">$text</a>""").find(html)?.groupValues?.get(1)
        assertNotNull("no link $text in $html", href)
        if (href!!.startsWith("http")) {
            href = http.newCall(Request.Builder().url(href).build()).execute().use { it.header("Location") }
        }
        val view = webView(screen)
        @Suppress("DEPRECATION")
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, href))
        finish(screen)
    }

    /** Android's part once the screen finished, or when the player leaves it with the back key. */
    fun finish(screen: ActivityController<*>) {
        screen.pause().stop().destroy()
        gameController.resume()
    }

    fun webView(screen: ActivityController<*>): WebView =
        screen.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
}
