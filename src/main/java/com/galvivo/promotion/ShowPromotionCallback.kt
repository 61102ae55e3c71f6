/*
 * Decides whether a promotion init response should open the promotion screen and, if so, launches
 * it. Checks run in order: transport failure, server failure, a promotion already on screen, and
 * an empty web view list; each ends by telling the listener the view is CLOSED. Only when all of
 * them pass is the shared showing flag raised and the UI activity started, with a callback
 * carrying the list, the response and the display options.
 */
package com.galvivo.promotion

import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.ui.HiveUiActivity

internal class ShowPromotionCallback(
    private val apiName: String,
    private val listener: Promotion.PromotionViewListener?,
    private val bShowAlways: Boolean,
    private val promotionWebviewType: Promotion.PromotionWebviewType
) : (Init, Int, ArrayList<PromotionNetwork.WebViewInfo>) -> Unit {
    override fun invoke(
        it: Init,
        totalCount: Int,
        webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>
    ) {
        if (it.response.result.isFailure) {
            LoggerImpl.w("[Promotion::showPromotion] request failed")
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, it.response.result.toString())
            listener?.onPromotionView(
                ResultAPI(-5, ResultAPI.Code.PromotionNetworkError),
                Promotion.PromotionViewResultType.CLOSED
            )
            return
        }

        if (it.response.isFailure()) {
            LoggerImpl.w("[Promotion::showPromotion] response failed")
            val result = ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, it.response.resultMessage)
            LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        LoggerImpl.d("[Promotion::showPromotion] response success")

        // A repeated or concurrent call that finds the flag set gets PromotionAlreadyShowing
        // instead of opening a second screen.
        if (PromotionImpl.mShowingPromotion.get()) {
            val result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, "Duplicated Call of : $apiName")
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        if (webViewInfoList.isEmpty()) {
            LoggerImpl.d("[Promotion::showPromotion] WebViewInfo is null or empty.")
            // Having no content is not an error: the listener gets a default success result.
            listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // This class raises the flag; PromotionViewActivityCallback lowers it when the screen closes.
        PromotionImpl.mShowingPromotion.set(true)

        HiveUiActivity.launch(HiveActivity.recentActivity, Intent().putExtra("hive_ui_activity_child_style", "Promotion"),
            PromotionViewActivityCallback(webViewInfoList, bShowAlways, it, apiName, promotionWebviewType, listener))
    }
}
