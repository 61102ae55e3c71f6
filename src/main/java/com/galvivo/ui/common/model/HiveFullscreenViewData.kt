package com.galvivo.ui.common.model

import android.webkit.WebChromeClient
import com.galvivo.webview.HiveSchemeHandler

/**
 * A page shown full screen: its address, the data posted to it (none when blank), the title over
 * it (none when null), and the handlers of its custom-scheme links and of its browser events.
 */
class HiveFullscreenViewData(
    val url: String,
    val postData: String,
    val title: String?,
    val schemeHandler: HiveSchemeHandler,
    val chromeClient: WebChromeClient,
)
