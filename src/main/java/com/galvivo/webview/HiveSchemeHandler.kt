package com.galvivo.webview

import android.content.Intent
import android.webkit.WebView
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching

/**
 * Handles the links with a custom scheme that a page of the SDK's web views opens. By default the
 * link goes to the app that handles it.
 */
open class HiveSchemeHandler {
    /** True when the link was handled, so the web view does not load it. */
    open fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
        view.context.startActivityCatching(Intent(Intent.ACTION_VIEW, scheme.uri))
        return true
    }
}
