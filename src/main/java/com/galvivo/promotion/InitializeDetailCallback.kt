/*
 * Handles the banner detail response during promotion initialization. It starts disk caching of
 * the listed images and records the open count of each pid in activateCrossPidList. Nothing is
 * returned to a caller, and a failed response is only logged.
 */
package com.galvivo.promotion

import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.promotionv2.Init
import org.json.JSONArray
import org.json.JSONObject

internal object InitializeDetailCallback : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    override fun invoke(
        it: Init,
        totalCount: Int,
        webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>
    ) {
        if (it.response.isFailure()) {
            LoggerImpl.wL("[Promotion::initialize] promotion banner detail request failed : ${it.response}")
            LoggerImpl.wR("[Promotion::initialize] promotion banner detail request failed")
            return
        }

        LoggerImpl.i("[Promotion::initialize] promotion banner detail success")
        val imageList: JSONArray? = it.response.imageList
        if (null != imageList) {
            PromotionImpl.loadImageOnDiskCacheAndSendLog(imageList)
        }

        val activateCrossPidList: JSONArray? = it.response.activateCrossPidList
        if (null != activateCrossPidList) {
            val pidOpenInfoArr: JSONArray = JSONArray()
            // Empty pid strings are skipped, and an empty stored open count is written as 0. For
            // example, pids [p1, p2] with counts 4 and none give [{pid: p1, count: 4}, {pid: p2,
            // count: 0}], with counts kept as strings.
            for (idx in 0 until activateCrossPidList.length()) {
                val pid: String = activateCrossPidList.optString(idx)
                if (0 < pid.length) {
                    val pidOpenCount: String = PromotionDialog.getPidOpenCountString(pid)
                    try {
                        val pidOpenInfo = JSONObject()
                        pidOpenInfo.put("pid", pid)
                        pidOpenInfo.put("count", if (pidOpenCount.isEmpty()) "0" else pidOpenCount)
                        pidOpenInfoArr.put(pidOpenInfo)
                    } catch (e: Exception) {
                        LoggerImpl.w("[Promotion::initialize] exception: ${e.message}")
                    }
                }
            }
            // Whenever the list is present, the stored value is replaced and persisted, even if
            // the array ended up empty.
            Property.INSTANCE.setValue("promotion.pid_open_info", pidOpenInfoArr.toString())
            Property.INSTANCE.writeProperties()
        }
    }
}
