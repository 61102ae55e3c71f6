package com.galvivo.promotion

import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.core.putCommonInfo
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.promotionv2.Badge
import com.galvivo.protocol.promotionv2.Cpi
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.protocol.promotionv2.NewsLogClickBanner
import com.galvivo.protocol.promotionv2.NewsLogOpen
import com.galvivo.protocol.promotionv2.PromotionV2
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The promotion server's APIs. Each carries the game, the device and the signed-in player; the
 * callbacks run on the request's own thread.
 */
object PromotionNetwork {
    /** One promotion page as the server lists it ("webview": [{content_key, pid, type_webview, url, ...}]). */
    class WebViewInfo(val json: JSONObject) {
        val contentKey: String get() = json.optString("content_key")
        val pid: String get() = json.optString("pid")
        val typeWebView: String get() = json.optString("type_webview")
        val url: String get() = json.optString("url")

        override fun toString(): String = json.toString()
    }

    /** Puts the fields every promotion post carries: the game, the device and the signed-in player. */
    fun putPromotionBasePostData(json: JSONObject): JSONObject = json.putCommonInfo().apply {
        put(HiveKeys.KEY_player_id, HiveLifecycle.account.vid)
        put(HiveKeys.KEY_player_token, HiveLifecycle.account.vidSession)
    }

    private fun <T : PromotionV2<*>> Protocol<T>.setBaseParams(): Protocol<T> = apply {
        setParams(putPromotionBasePostData(JSONObject()))
    }

    /** The pages of [typeWebView] (or of custom contents [contentKey]); [isReset] lists hidden pages too. */
    fun init(typeWebView: String, isReset: Boolean, contentKey: String?, callback: (Init, Int, ArrayList<WebViewInfo>) -> Unit) {
        Protocol { Init() }.setBaseParams()
            .setParam(HiveKeys.KEY_type_webview, typeWebView)
            .setParam("is_reset", isReset)
            .setParam(HiveKeys.KEY_content_key, contentKey)
            .request { init ->
                val list = init.response.webViewList
                val webViewInfoList = ArrayList<WebViewInfo>()
                for (idx in 0 until (list?.length() ?: 0)) list?.optJSONObject(idx)?.let { webViewInfoList.add(WebViewInfo(it)) }
                callback(init, webViewInfoList.size, webViewInfoList)
            }
    }

    fun badge(callback: (Badge) -> Unit) {
        Protocol { Badge() }.setBaseParams().request(callback)
    }

    fun newsLogOpenAPI(info: WebViewInfo, callback: (NewsLogOpen) -> Unit) {
        Protocol { NewsLogOpen() }.setBaseParams().setParam(HiveKeys.KEY_pid, info.pid)
            .setParam(HiveKeys.KEY_content_key, info.contentKey).request(callback)
    }

    fun newsLogClickAPI(info: WebViewInfo, callback: (NewsLogClickBanner) -> Unit) {
        Protocol { NewsLogClickBanner() }.setBaseParams().setParam(HiveKeys.KEY_pid, info.pid)
            .setParam(HiveKeys.KEY_content_key, info.contentKey).request(callback)
    }

    /** Reports the app's download (CPI) for [authType], for [account] when the agreement goes by account. */
    suspend fun cpi(authType: String, account: HiveLifecycle.HiveAccount?, isAgreementDetermineBaseAccount: Boolean): Cpi =
        withContext(Dispatchers.IO) {
            val protocol = Protocol { Cpi() }.setBaseParams()
                .setParam("auth_type", authType)
                .setParam("is_agreement_determine_base_account", isAgreementDetermineBaseAccount)
                .setParam("download_info_version", PromotionImpl.downloadInfoVersion)
            if (account == null) protocol.setParam(HiveKeys.KEY_player_id, null)
            else protocol.setParam(HiveKeys.KEY_player_id, account.vid).setParam("account_id", account.accountId)
            protocol.request()
        }
}
