/*
 * Converts the web view entries of a promotion init response into view info objects for an
 * optional listener, each pairing a URL with a serialized POST body. Transport and server failures
 * are reported synchronously with a null list. The success result carries the server's result
 * message and is posted to the main looper.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.promotionv2.Init
import org.json.JSONObject

internal class ViewInfoCallback(private val apiName: String, private val listener: Promotion.PromotionViewInfoListener?) :
    (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    override fun invoke(
        it: Init,
        totalCount: Int,
        webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>
    ) {
        if (it.response.result.isFailure) {
            LoggerImpl.w("[Promotion::getViewInfo] request failed")
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, it.response.result.toString())
            listener?.onReceiveInfo(ResultAPI(-5, ResultAPI.Code.PromotionNetworkError), null)
            return
        }

        if (it.response.isFailure()) {
            LoggerImpl.w("[Promotion::getViewInfo] response failed")
            val result = ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError)
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
            listener?.onReceiveInfo(result, null)
            return
        }

        LoggerImpl.i("[Promotion::getViewInfo] success")
        val result: ArrayList<Promotion.PromotionViewInfo> = ArrayList<Promotion.PromotionViewInfo>()
        // Each entry gets its own detail object holding its content key, pid and web view type,
        // plus forced set to on. That object is nested under the promotion key inside the common
        // base post data, so an empty input list yields an empty result list.
        for (webViewInfo in webViewInfoList) {
            val detailJson: JSONObject = JSONObject()
            put(detailJson, HiveKeys.KEY_content_key, webViewInfo.contentKey)
            put(detailJson, HiveKeys.KEY_pid, webViewInfo.pid)
            put(detailJson, HiveKeys.KEY_type_webview, webViewInfo.typeWebView)
            put(detailJson, HiveKeys.KEY_forced, "on")
            val postJson: JSONObject = PromotionNetwork.putPromotionBasePostData(JSONObject())
            put(postJson, HiveKeys.KEY_promotion, detailJson)
            // The body is handed over as a JSON string, not as an object.
            result.add(Promotion.PromotionViewInfo(webViewInfo.url, postJson.toString()))
        }

        val resultApi: ResultAPI = ResultAPI(ResultAPI.Code.Success, it.response.resultMessage)
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, resultApi.toString())
        Handler(Looper.getMainLooper()).post {
            listener?.onReceiveInfo(resultApi, result)
        }
    }
}
