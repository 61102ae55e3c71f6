/*
 * Shows a page full screen inside HiveUiActivity. show launches the activity with an anonymous
 * lifecycle. On create it inflates the layout, sets the title and close button, and loads the page
 * into the HiveWebView. Back steps through the page history. On destroy it frees the web view and
 * calls every closed listener.
 */
package com.galvivo.ui.common

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.galvivo.R
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.common.model.HiveFullscreenViewData

/**
 * A full-screen page in the SDK's WebView, shown in HiveUiActivity over [activity], with a close
 * button; links with a custom scheme go to the data's scheme handler. The closed listeners hear
 * when it goes away.
 */
class HiveUi(private val activity: Activity, private val data: HiveFullscreenViewData) {
    fun interface OnClosedListener {
        fun onClosed()
    }

    /**
     * Read only when the activity is destroyed, so a listener added after show but before the page
     * closes is still called.
     */
    private val onClosedListeners = ArrayList<OnClosedListener>()

    fun addOnClosedListener(listener: OnClosedListener): HiveUi = apply { onClosedListeners.add(listener) }

    fun show() {
        HiveUiActivity.launch(activity, object : OnActivityLifecycle() {
            private var webView: HiveWebView? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                activity.setContentView(R.layout.hive_fullscreen_view)
                activity.requireViewById<TextView>(R.id.hive_fullscreen_title).text = data.title.orEmpty()
                activity.requireViewById<TextView>(R.id.hive_fullscreen_close).setOnClickListener {
                    // Marks that the screen itself asked to finish, as opposed to the system or
                    // the back key ending it.
                    isCalledFinish = true
                    activity.finish()
                }
                val view = activity.requireViewById<HiveWebView>(R.id.hive_fullscreen_webview)
                webView = view
                view.webChromeClient = data.chromeClient
                view.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val uri: Uri = request.url
                        // Returning false lets the WebView load http and https itself. Any other
                        // scheme goes to the data's handler, whose answer decides whether the
                        // WebView skips the link.
                        if (uri.scheme == "http" || uri.scheme == "https") return false
                        return data.schemeHandler.schemeEvent(view, Scheme(uri))
                    }
                }
                // A blank postData opens the page with a plain load. Otherwise its UTF-8 bytes are
                // posted as the request body.
                if (data.postData.isBlank()) view.loadUrl(data.url) else view.postUrl(data.url, data.postData.toByteArray())
            }

            override fun onBackPressed(): Boolean {
                // Before onCreate has set the view there is no history, so the activity's default
                // back closes the screen.
                val view = webView ?: return false
                if (!view.canGoBack()) return false
                view.goBack()
                return true
            }

            override fun onDestroy(activity: Activity) {
                // Runs however the activity ends (close button, back or system), so listeners
                // always hear of the close once the screen was created.
                webView?.destroy()
                onClosedListeners.forEach { it.onClosed() }
            }
        })
    }
}
