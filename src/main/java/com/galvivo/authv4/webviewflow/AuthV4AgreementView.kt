package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebViewClient
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.core.webview.HiveWebView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The terms screen: the terms page (the first agreement with a page to show) in the SDK's WebView,
 * posted the agreements it asks for. The page answers through the JavaScript interface
 * [JS_INTERFACE]: `agree(message)` with its JSON answer (age gate, hwIds consents), or `decline()`.
 */
class AuthV4AgreementView(
    private val activity: Activity,
    private val agreements: ArrayList<AuthV4Impl.Agreement>,
    private val listener: AuthV4AgreementDialogListener,
) {
    interface AuthV4AgreementDialogListener {
        fun onAgreementDeny(resultAPI: ResultAPI)
        fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, jsMessage: String)
    }

    private val webView = HiveWebView(activity)
    private var answered = false

    init {
        // Links on the page (the full text of a term) open in the page's own view.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(JsBridge(), JS_INTERFACE)
    }

    /** What the page calls; it runs off the main thread, so each answer is posted to it. */
    inner class JsBridge {
        @JavascriptInterface
        fun agree(message: String) = activity.runOnUiThread { answer { listener.onAgreementFinish(agreements, message) } }

        @JavascriptInterface
        fun decline() = activity.runOnUiThread { answer { deny() } }
    }

    private fun answer(block: () -> Unit) {
        if (answered) return
        answered = true
        block()
    }

    private fun deny() = listener.onAgreementDeny(ResultAPI(-6, ResultAPI.Code.AuthV4Cancel, "agreement declined"))

    fun show() {
        activity.setContentView(webView)
        // Agreements with only a scheme have no page: they are agreed as they stand.
        val url = agreements.firstOrNull { it.show && !it.url.isNullOrBlank() }?.url
            ?: return answer { listener.onAgreementFinish(agreements, "") }
        val list = JSONArray()
        agreements.forEach { list.put(JSONObject().put("type", it.type).put("view_mode", it.VIEWMODE?.value).put("url", it.url)) }
        val data = JSONObject().put("agreement", list)
        agreements.forEach { agreement -> agreement.parameter?.forEach { (key, value) -> data.put(key, value) } }
        webView.postUrlWithCommonInfo(url, data.toString().toByteArray())
    }

    fun dismiss() {
        webView.removeJavascriptInterface(JS_INTERFACE)
        webView.destroy()
    }

    /** The back key declines. */
    fun onBackPressed(): Boolean {
        answer { deny() }
        return true
    }

    companion object {
        const val JS_INTERFACE = "hiveAgreement"
    }
}
