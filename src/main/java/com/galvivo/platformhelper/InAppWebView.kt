/*
 * Opens a web page in a fullscreen in-app web view, optionally sending the player's session as a
 * POST body. show starts a main-thread coroutine that waits for makePostData, which runs on
 * Dispatchers.IO, then passes the URL, that body, a scheme handler and a chrome client to HiveUi.
 * makePostData either builds a JSON body of app, device and account fields, or, when the session
 * is not wanted, clears cookies for the URL and all WebStorage data. Caller-supplied post data is
 * then merged over that body. resultApi is the only state shared between the two steps and is
 * reported to the listener when the view closes.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView

import com.galvivo.PlatformHelper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.CookieManager
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.putCommonInfo
import com.galvivo.core.webview.HiveWebView
import com.galvivo.HiveActivity
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.webview.HiveSchemeHandler

import java.net.URLDecoder

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class InAppWebView (
    val activity: Activity,
    val param: PlatformHelper.InAppWebViewParam
) {
    /**
     * Set only when filling the session JSON throws. The close listener in show reads it at close
     * time and falls back to a default ResultAPI when it is null.
     */
    private var resultApi: ResultAPI? = null

    /**
     * Returns the request body, or an empty string when neither session data nor usable caller
     * data applies.
     */
    private suspend fun makePostData() : String {
        var postData = ""

        withContext(Dispatchers.IO) {
            // Session data is built only when both conditions hold. Otherwise the else branch
            // clears stored web state, so the page gets neither a body nor earlier cookies.
            if (HiveWebView.isWhitelistDomain(param.url) && param.useUserSession) {
                val json = JSONObject().putCommonInfo()
                val did = HiveLifecycle.getDid()
                val account = HiveLifecycle.getAccount()

                account.oauthToken?.let { oauthToken ->
                    if(oauthToken.isExpire(1800)) {
                        oauthToken.refresh()
                    }
                }
                val r = runCatching {
                    json.put(HiveKeys.KEY_appid,              ConfigurationImpl.getAppId())
                    json.put(HiveKeys.KEY_did,                did)
                    json.put(HiveKeys.KEY_sdk_version,        Configuration.sdkVersion)
                    json.put(HiveKeys.KEY_os_version,         Android.OSVersion)
                    json.put(HiveKeys.KEY_os_api_level,       Android.OSVersionCode.toString())
                    json.put(HiveKeys.KEY_os,                 Platform.platform)
                    json.put(HiveKeys.KEY_device_model,       Android.deviceModel)
                    json.put(HiveKeys.KEY_country,            Android.country)
                    json.put(HiveKeys.KEY_game_language,      ConfigurationImpl.getHiveLanguage())
                    json.put(HiveKeys.KEY_player_id,          account.vid)
                    json.put(HiveKeys.KEY_player_token,       account.vidSession)
                    account.oauthToken?.let { oauthToken ->
                        oauthToken.accessToken?.let { accessToken ->
                            json.put(HiveKeys.KEY_X_Access_Token, accessToken)
                        }
                    }
                }
                r.onFailure {
                    LoggerImpl.w("InAppWebView() useUserSession Invalid post data. $it")
                    // Marks the failure for onClosed only. The page still opens with whatever was
                    // filled.
                    resultApi = ResultAPI(-1, ResultAPI.Code.SocialInvalidParam)
                }
                postData = json.toString()
            } else {
                CookieManager.removeCookie(param.url)
                WebStorage.getInstance().deleteAllData()
            }

            // If there is no session body, the caller's string is used as is, even if it is not
            // JSON. Otherwise both are parsed and caller keys overwrite session keys of the same
            // name. For example, {"did":"a"} merged with {"did":"b","x":1} gives
            // {"did":"b","x":1}. If either fails to parse, the caller data is dropped and the
            // session body is kept.
            param.postData?.let {
                if(!it.isNullOrBlank()) {
                    if (postData.isBlank()) {
                        postData = it
                    }
                    else {
                        // Merge the caller's post data over the session data
                        val r = runCatching {
                            val paramPostJson = JSONObject(it)
                            val postJson = JSONObject(postData)

                            val keys = paramPostJson.keys()
                            while(keys.hasNext()) {
                                val k = keys.next()
                                postJson.put(k, paramPostJson.get(k))
                            }
                            postData = postJson.toString()
                        }
                        r.onFailure {
                            LoggerImpl.w("InAppWebView() param.PostData Invalid post data. $it")
                        }
                    }
                }
            }
        }
        return postData
    }

    /**
     * Returns at once. The view is shown later from the coroutine, and listener.onClosed fires
     * when it closes.
     */
    fun show(listener: PlatformHelper.InAppWebViewListener) {
        LoggerImpl.d("InAppWebView show()")
        CoroutineScope(Dispatchers.Main).launch {
            val postData = makePostData()

            val onClosedListener = HiveUi.OnClosedListener {
                listener.onClosed(resultApi ?: ResultAPI())
            }
            val schemeHandler = InAppWebViewSchemeHandler()
            val client = InAppWebViewChromeClient()
            val data = HiveFullscreenViewData(param.url, postData, null, schemeHandler, client)
            HiveUi(activity, data).addOnClosedListener(onClosedListener).show()
        }
    }

    /**
     * Routes web file inputs to HivePicture's chooser instead of the WebView default.
     */
    private class InAppWebViewChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView?,
                                       filePathCallback: ValueCallback<Array<Uri>>?,
                                       fileChooserParams: FileChooserParams?,
        ): Boolean {
            LoggerImpl.i("[InAppWebViewChromeClient] Call InAppWebViewChromeClient.onShowFileChooser()")
            HivePicture.getPictureFromChooser(object : HivePicture.ChooserResultListener {
                override fun onChooserResult(result: ResultAPI, cropUri: Uri?) {
                    LoggerImpl.i("[InAppWebViewChromeClient] HivePicture.onChooserResult()\nResultAPI: $result Uri: $cropUri")
                    // On success, read permission on the cropped URI is granted to the current
                    // activity's own package before the WebView receives it. On failure or a null
                    // URI, null is passed so the WebView's pending file request is cancelled.
                    if(result.isSuccess && cropUri != null) {
                        HiveActivity.recentActivity?.run { grantUriPermission(
                            packageName,
                            cropUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        ) }
                        filePathCallback?.onReceiveValue(arrayOf(cropUri))
                    }
                    else {
                        filePathCallback?.onReceiveValue(null)
                    }
                }
            })
            // Returning true tells the WebView this client owns filePathCallback and will invoke
            // it.
            return true
        }
    }

    private class InAppWebViewSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[InAppWebViewClient] schemeEvent: $scheme")
            var ret = false
            when {
                scheme.scheme == "hivesocial" && scheme.host == "sharesns" -> {
                    ret = true
                    LoggerImpl.d("[InAppWebViewClient] schemeEvent handle \"sharesns\"")
                    val title = scheme.parameter["title"] as String? ?: ""
                    val rawUrl = scheme.parameter["url"] as String?
                    var url = ""
                    if (rawUrl != null) {
                        try {
                            url = URLDecoder.decode(rawUrl, Charsets.UTF_8.name())
                        } catch (e:Exception) {
                            LoggerImpl.d("[InAppWebViewClient] schemeEvent handle \"sharesns\"\n exception: ${e.message}")
                        }
                    } else {
                        LoggerImpl.d("[InAppWebViewClient] schemeEvent handle url is null")
                    }

                    // If no HivePromotion module is available, nothing is shown, yet the event
                    // still counts as handled. The share result is only logged.
                    HiveModuleManager.getHiveModule<HivePromotion>()?.showUAShare(
                        title,
                        url,
                        false,
                        object :
                            Promotion.PromotionShareListener {
                            override fun onPromotionShare(result: ResultAPI) {
                                LoggerImpl.d("[InAppWebViewClient] schemeEvent showUAShare(result: $result)")
                            }
                        })
                }

                else -> {
                    ret = super.schemeEvent(view, scheme)
                }
            }
            // true means this handler consumed the scheme.
            return ret
        }
    }
}
