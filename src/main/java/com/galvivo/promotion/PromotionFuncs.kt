package com.galvivo.promotion

import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.promotion.ui.PromotionView
import org.json.JSONObject

/** Handles a link that a promotion page asks to open. */
object SchemeEventFunc : (Scheme) -> Unit {
    override fun invoke(scheme: Scheme) = PromotionImpl.processPromotionScheme(scheme)
}

/** The POST body a promotion page is opened with: the base post data and the page's own fields. */
object GeneratePostDataFunc : (PromotionView.WebViewInfo) -> String {
    override fun invoke(webViewInfo: PromotionView.WebViewInfo): String {
        val info = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
        val detailJson = JSONObject()
        put(detailJson, HiveKeys.KEY_content_key, info.contentKey)
        put(detailJson, HiveKeys.KEY_pid, info.pid)
        put(detailJson, HiveKeys.KEY_type_webview, info.typeWebView)
        put(detailJson, HiveKeys.KEY_forced, "on")
        return put(PromotionNetwork.putPromotionBasePostData(JSONObject()), HiveKeys.KEY_promotion, detailJson).toString()
    }
}
