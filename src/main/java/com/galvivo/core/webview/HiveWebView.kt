/*
 * A WebView subclass that applies fixed display settings when built and decides, per request,
 * whether the target URL is on a JSON whitelist held in Configuration. Each load first runs
 * isWhitelistDomain, then blacklistDomain turns JavaScript and mixed content on or off to match. A
 * background coroutine then adds the theme value and, for whitelisted URLs only, the access token:
 * as a query parameter and header for GET, or as JSON fields for POST. It finally hands the
 * request to the base WebView on the main thread. The CommonInfo variants add common identifiers
 * to a JSON body and send it through postUrl.
 */
package com.galvivo.core.webview

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.webkit.WebSettings
import android.webkit.WebView

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.OauthToken
import com.galvivo.core.put
import com.galvivo.core.putCommonInfo

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class HiveWebView : WebView {

    companion object {
        /**
         * check hive whitelist domain
         * @param inputUrl
         * @return true : inputUrl is whitelist domain / false : otherwise
         */
        fun isWhitelistDomain(
            inputUrl: String,
        ): Boolean {
            try {
                val uri = Uri.parse(inputUrl)
                Logger.d("[HiveWebView - isWhitelistDomain] input protocol / domain : ${uri.scheme} / ${uri.host}")

                // Any scheme other than http or https passes without consulting the list, and so
                // does a null scheme, as from a string with no scheme.
                if (uri.scheme != "http" && uri.scheme != "https") {
                    return true
                }

                val whiteListDomainString = Configuration.whiteListDomains
                // With no list configured, every http or https URL is reported as not whitelisted.
                if (whiteListDomainString.isNullOrBlank()) {
                    Logger.w("[HiveWebView - isWhitelistDomain] whiteList is empty.")
                    return false
                }

                // check whitelist.
                Logger.d("[HiveWebView - isWhitelistDomain] domain checking...")
                // The list must be a JSON array of objects with "protocol" and "domain" keys; if
                // the string fails to parse, the outer catch runs and the method returns false.
                val whitelist = JSONArray(whiteListDomainString)

                for (i in 0 until whitelist.length()) {
                    // Array entries that are not objects are skipped.
                    val whiteDomain = whitelist.optJSONObject(i) ?: continue
                    try {
                        val whiteDomainProtocol = whiteDomain.optString("protocol")
                        val whiteDomainHost = whiteDomain.optString("domain")

                        // optString yields an empty string for a missing key and the text "null"
                        // for a JSON null, so both count as no protocol, which matches any scheme.
                        val isProtocolVerified = if (whiteDomainProtocol.isNullOrBlank() || whiteDomainProtocol == "null") {
                            true
                        } else {
                            whiteDomainProtocol == uri.scheme
                        }

                        // A host matches when it equals the entry exactly, or when it ends with a
                        // dot plus the entry, ignoring case. For the entry example.com,
                        // api.example.com matches, but badexample.com does not, because it lacks
                        // the leading dot.
                        val isDomainVerified = if (whiteDomainHost.isNullOrBlank() || whiteDomainHost == "null") {
                            false
                        } else if (uri.host != whiteDomainHost && uri.host?.endsWith(suffix = ".$whiteDomainHost", ignoreCase = true) != true) {
                            false
                        } else {
                            true
                        }
                        // The first entry whose protocol and domain both match ends the search.
                        if (isProtocolVerified && isDomainVerified) {
                            return true
                        }
                    } catch (e: Exception) {
                        Logger.w("[HiveWebView - isWhitelistDomain] whiteDomainJson Exception: $e")
                    }
                }
            } catch (e: Exception) {
                Logger.w("[HiveWebView - isWhitelistDomain] Exception: $e")
            }

            // NOT WHITELIST
            Logger.w("[HiveWebView - isWhitelistDomain] inputDomain was invalid: $inputUrl")
            return false
        }
    }

    /**
     * All three constructors apply the same settings and then adjust the scale last, so that
     * adjustment can override loadWithOverviewMode and useWideViewPort.
     */
    constructor(context: Context) : super(context) {
        with(settings) {
            setCacheMode(WebSettings.LOAD_DEFAULT)
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            defaultTextEncodingName = Charsets.UTF_8.name()
            setTextZoom(100)
        }
        setInitialScaleWhenDifferentDensity()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        with(settings) {
            setCacheMode(WebSettings.LOAD_DEFAULT)
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            defaultTextEncodingName = Charsets.UTF_8.name()
            setTextZoom(100)
        }
        setInitialScaleWhenDifferentDensity()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        with(settings) {
            setCacheMode(WebSettings.LOAD_DEFAULT)
            loadWithOverviewMode = true
            useWideViewPort = true
            domStorageEnabled = true
            defaultTextEncodingName = Charsets.UTF_8.name()
            setTextZoom(100)
        }
        setInitialScaleWhenDifferentDensity()
    }

    /**
     * supportHiveTheme controls whether loadUrl and postUrl add the theme value to the request.
     */
    inner class RequestOptions(
        var supportHiveTheme: Boolean = true
    )

    /**
     * 다른 dpi의 웹뷰를 보여줄 때 처리
     */
    private fun setInitialScaleWhenDifferentDensity() {
        try {
            val dm = context.resources.displayMetrics
            val density = dm.density
            val densityDpi = dm.densityDpi

            // scaling 설정 추가
            if (abs(density - scale) > 0.0001f) { // 서로 다르면 설정 추가

                with(settings) {
                    loadWithOverviewMode = false
                    useWideViewPort = false
                }

                // The scale is a percentage of the 160 dpi baseline. For example, a densityDpi of
                // 440 gives 440 / 160 * 100 = 275.
                val initialScale = (densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat() * 100).toInt() // int percentage for setInitialScale

                this.setInitialScale(initialScale)
            }
        } catch (exception: Throwable) {
            Logger.w("[HiveWebView] Failed setWebViewScale.\nmessage: ${exception.message}")
        }

    }


    /**
     * This is read inside the load coroutine, so a change made right after a load call can still
     * affect that pending request.
     */
    var requestOptions: RequestOptions =
        RequestOptions()
    /**
     * The token is taken once, when the view is built; assign a new value to use a different token
     * for later loads.
     */
    var oauthToken: OauthToken? = OauthToken.currentOauthToken

    @SuppressLint("SetJavaScriptEnabled")
    open fun blacklistDomain(isBlackList: Boolean) {
        Logger.w("[HiveWebView - blacklistDomain(${isBlackList})")
        // The previous value is kept so the page is reloaded only when JavaScript goes from off to
        // on.
        val prevJavaScriptEnabledValue: Boolean = settings.javaScriptEnabled

        // For URLs that are not whitelisted, scripts are disabled and mixed content is refused.
        if (isBlackList) {
            settings.javaScriptEnabled = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        } else {
            settings.javaScriptEnabled = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

            if (prevJavaScriptEnabledValue == false) {
                reload()
            }
        }
    }


    override fun loadUrl(url: String) {

        Logger.d("[HiveWebView - GET] $url")
        // The whitelist check and the settings change run synchronously, before the deferred load,
        // so they are in place when the page starts loading.
        val isWhitelistDomain = isWhitelistDomain(url)
        blacklistDomain(!isWhitelistDomain)

        val uri = Uri.parse(url)

        var modifiedUrl = url

        val headerMap = mutableMapOf<String, String>()
        // The actual load happens later, on another dispatcher, so this method returns before
        // loading begins.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                if (requestOptions.supportHiveTheme && (uri.scheme == "http" || uri.scheme == "https")) {
                    val uriBuilder: Uri.Builder = uri.buildUpon()
                    uriBuilder.appendQueryParameter(
                        HiveKeys.KEY_hive_theme.value,
                        Configuration.hiveTheme.lowerCaseValue
                    )
                    modifiedUrl = uriBuilder.build().toString()
                }

                /// oauthToken이 존재하면 headerMap 채워넣음
                oauthToken?.let {
                    withContext(Dispatchers.IO) {
                        // isExpire and refresh run on the IO dispatcher because refreshing may
                        // block; the token is refreshed before it is read.
                        if (it.isExpire(1800)) {
                            it.refresh()
                        }
                        it.accessToken
                    }
                }?.let {
                    // The token header is added only for whitelisted URLs.
                    if (isWhitelistDomain) {
                        headerMap[HiveKeys.KEY_X_Access_Token.value] = it
                    }
                }
            }.onFailure {
                // After a failure the load still goes ahead, using the URL and headers as built up
                // to that point.
                Logger.d("[HiveWebView - GET] Exception: $it")
            }

            withContext(Dispatchers.Main) {
                // no header
                when (headerMap.isEmpty()) {
                    true -> super.loadUrl(modifiedUrl)
                    false -> super.loadUrl(modifiedUrl, headerMap)
                }
            }
        }
    }

    /**
     * loadUrl with common identifiers, sent through postUrlWithCommonInfo.
     * @param url
     */
    open fun loadUrlWithCommonInfo(url: String) {
        // A null body still becomes a JSON object of common info, so this normally ends in a POST,
        // not a GET.
        postUrlWithCommonInfo(url, null)
    }

    override fun postUrl(url: String, postData: ByteArray) {
        Logger.d("[HiveWebView - POST] url: $url\ndata: ${postData.toString(Charsets.UTF_8)}")
        val isWhitelistDomain = isWhitelistDomain(url)
        blacklistDomain(!isWhitelistDomain)

        CoroutineScope(Dispatchers.Default).launch {
            // If the body is not a JSON object, parsing throws and the original bytes are sent
            // unchanged.
            val postDataBytes = runCatching {
                val json = JSONObject(postData.toString(Charsets.UTF_8))

                // support hive theme
                if (requestOptions.supportHiveTheme) {
                    // Unlike the GET path, the theme is added here whatever the URL scheme.
                    json.put(
                        HiveKeys.KEY_hive_theme.value,
                        Configuration.hiveTheme.lowerCaseValue)
                }

                // add token to post data
                oauthToken?.let {
                    withContext(Dispatchers.IO) {
                        if (it.isExpire(1800)) {
                            it.refresh()
                        }
                        it.accessToken
                    }
                }?.let {
                    // The token goes into the body only for whitelisted URLs.
                    if (isWhitelistDomain) {
                        json.put(HiveKeys.KEY_X_Access_Token, it)
                    }
                }

                json.toString().toByteArray(Charsets.UTF_8)
            }.onFailure {
                Logger.d("[HiveWebView - POST] postData is not json-string")
            }.getOrElse {
                postData
            }

            withContext(Dispatchers.Main) {
                // The base postUrl is called on the main thread, with the rebuilt body or the
                // original one.
                super.postUrl(url, postDataBytes)
            }
        }
    }

    /**
     * postUrl with common identifiers added to the json post data.
     * @param url
     * @param postData: json post data, or null.
     */
    open fun postUrlWithCommonInfo(url: String, postData: ByteArray?) {
        val postDataBytes = try {
            when (postData ==null){
                true ->{
                    JSONObject().putCommonInfo()
                }
                false ->{
                    JSONObject(postData.toString(Charsets.UTF_8)).putCommonInfo() }
            }.toString().toByteArray(Charsets.UTF_8)
        } catch (e: Exception) {
            // If the body cannot be parsed, the original bytes are used, which may be null.
            Logger.w("$e")
            postData
        }

        when(postDataBytes){
            null -> {   // no post data
                // This GET path is reached only when building the body failed and no body was
                // given.
                loadUrl(url)
            }
            else -> {   // has post data
                postUrl(url, postDataBytes)
            }
        }
    }
}
