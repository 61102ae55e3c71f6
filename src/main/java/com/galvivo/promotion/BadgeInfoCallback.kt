/*
 * Turns a badge response into a list of promotion badges for an optional listener. A transport
 * failure and a server-side failure are each reported with a null list, directly on the thread
 * that invoked the callback. Otherwise every usable badge entry is converted, and the list is
 * posted to the main looper with a default success result.
 */
package com.galvivo.promotion

import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.promotionv2.Badge
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements (Badge) -> Unit so it can be passed wherever such a function is expected; apiName
 * only tags the callback log lines.
 */
internal class BadgeInfoCallback(private val apiName: String, private val listener: Promotion.PromotionBadgeInfoListener?) : (Badge) -> Unit {
    override fun invoke(it: Badge) {
        val promotionBadgeList: ArrayList<Promotion.PromotionBadge> = ArrayList<Promotion.PromotionBadge>()
        if (it.response.result.isFailure) {
            LoggerImpl.w("[Promotion::getBadgeInfo] request failed")
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, it.response.result.toString())
            listener?.onReceiveInfo(ResultAPI(-5, ResultAPI.Code.PromotionNetworkError), null)
            return
        }
        if (it.response.isFailure()) {
            LoggerImpl.w("[Promotion::getBadgeInfo] response failed")
            val resultAPI = ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, it.response.toString())
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, resultAPI.toString())
            listener?.onReceiveInfo(resultAPI, null)
            return
        }
        LoggerImpl.i("[Promotion::getBadgeInfo] success")
        val badgeJsonArray: JSONArray? = it.response.badgeJsonArray
        // A missing badge array still reaches the success path, giving an empty list.
        if (badgeJsonArray != null) {
            for (idx in 0 until badgeJsonArray.length()) {
                val badgeJson: JSONObject? = badgeJsonArray.optJSONObject(idx)
                if (badgeJson != null) {
                    val target: String? = badgeJson.optString("target")
                    // Only the four known target strings are accepted; an entry with any other
                    // or missing target is skipped through continue.
                    val promotionBadgeTarget: Promotion.PromotionBadgeTarget = when (target) {
                        "news" -> Promotion.PromotionBadgeTarget.NEWS
                        "notice" -> Promotion.PromotionBadgeTarget.NOTICE
                        "customview" -> Promotion.PromotionBadgeTarget.CUSTOMVIEW
                        "customboard" -> Promotion.PromotionBadgeTarget.CUSTOMBOARD
                        else -> continue
                    }
                    // A blank or missing contentsKey or badgeType also drops the entry. For
                    // example, {target: notice, contentsKey: k1, badgeType: new} becomes
                    // PromotionBadge(NOTICE, k1, new), while the same object with a blank
                    // badgeType is skipped.
                    val contentsKey: String? = badgeJson.optString("contentsKey").ifBlank { null }
                    if (contentsKey != null) {
                        val badgeType: String? = badgeJson.optString("badgeType").ifBlank { null }
                        if (badgeType != null) {
                            promotionBadgeList.add(Promotion.PromotionBadge(promotionBadgeTarget, contentsKey, badgeType))
                        }
                    }
                }
            }
        }
        val resultAPI = ResultAPI()
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, resultAPI.toString())
        Handler(Looper.getMainLooper()).post {
            listener?.onReceiveInfo(resultAPI, promotionBadgeList)
        }
    }
}
