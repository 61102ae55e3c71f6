package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import org.json.JSONObject

/**
 * One promotion page, shown in the SDK's WebView: the page's address is posted with [postData];
 * a link to anything but a web page goes to [schemeEventFunc].
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class PromotionView(
    context: Context,
    val webViewInfo: WebViewInfo,
    postData: String,
    schemeEventFunc: ((Scheme) -> Unit)?,
    webChromeClient: WebChromeClient?
) : FrameLayout(context) {
    /** A promotion page as the server lists it; its text is that JSON. */
    class WebViewInfo(private val json: JSONObject) {
        /** The banner of a page shown as an image, with the link it opens. */
        class BannerDetail(json: JSONObject) {
            val image: String? = json.optString("image").ifBlank { null }
            val bannerLink: String? = json.optString("banner_link").ifBlank { null }
            val interworkUrl: String? = json.optString("interwork_url").ifBlank { null }
        }

        val bannerDetail: BannerDetail? get() = json.optJSONObject("banner_detail")?.let { BannerDetail(it) }
        val pid: String get() = json.optString("pid")
        val url: String get() = json.optString("url")

        override fun toString(): String = json.toString()
    }

    val webView = HiveWebView(context)

    init {
        webView.settings.javaScriptEnabled = true
        webChromeClient?.let { webView.webChromeClient = it }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri: Uri = request.url
                if (uri.scheme == "http" || uri.scheme == "https") return false
                schemeEventFunc?.invoke(Scheme(uri))
                return true
            }
        }
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.postUrl(webViewInfo.url, postData.toByteArray(Charsets.UTF_8))
    }
}
