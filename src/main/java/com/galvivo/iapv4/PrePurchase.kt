/*
 * Starts a purchase by first sending pre-purchase data to the server and opening the market's
 * payment flow only when that response succeeds. The caller's listener is wrapped in an
 * InnerPurchaseListener carrying the market product id, unless it already is one. After the market
 * purchase call, a PURCHASE_START revenue event is sent to analytics. A failed pre-purchase
 * response is turned into a -8 IAPV4ResponseError result and passed to onPurchaseFinish with the
 * original listener.
 */
package com.galvivo.iapv4

import com.galvivo.Analytics
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.logger.LoggerImpl
import java.text.NumberFormat
import org.json.JSONObject

/**
 * 구매 시작(결제창 출력)
 */
suspend fun prePurchase(jsonPrePurchaseData: JSONObject,
                        marketPid: String,
                        iapPayload: String,
                        quantity: Int,
                        purchaseListener: IAPV4.IAPV4PurchaseListener,
                        gameProduct: IAPV4.IAPV4Product) {
    val purchase = IapV4Network.purchase(IapV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, jsonPrePurchaseData)
    if(purchase.response.isSuccess()) {
        IapV4Impl.markets[IapV4Impl.selectedMarket]!!.purchase(
            marketPid,
            iapPayload,
            quantity,
            if (purchaseListener is IapV4Impl.InnerPurchaseListener) purchaseListener else IapV4Impl.InnerPurchaseListener(
                purchaseListener
            ).apply { this.marketPid = marketPid })

        // Analytics errors are caught and only logged, so a failing revenue event cannot affect
        // the purchase already handed to the market.
        runCatching {
            val ev = Analytics.AnalyticsRevenue().apply {
                productType = gameProduct.productType
                currency = gameProduct.currency
                title = gameProduct.title
                pid = gameProduct.marketPid
                // Price is formatted with the default-locale NumberFormat, so the string's
                // grouping and decimal marks depend on the device locale.
                price = NumberFormat.getInstance().format(gameProduct.price)
                itemCount = quantity
            }
            AnalyticsImpl.sendStandardRevenueEvent(
                AnalyticsProviderAdapter.StandardEventType.PURCHASE_START,
                ev
            )
        }.onFailure { e ->
            LoggerImpl.d("[HiveIAP] Purchase sendStandardRevenueEvent exception : $e")
        }
    }
    else {
        // The message embeds the server result code and text so the log and the listener's
        // ResultAPI carry the same detail.
        val resultMsg = "[HiveIAP] Purchase pre-purchase response failed(${purchase.response.iapV4Result}): ${purchase.response.iapV4ResultMsg}"
        LoggerImpl.w(resultMsg)
        IapV4Impl.onPurchaseFinish(
            ResultAPI(
                -8,
                ResultAPI.Code.IAPV4ResponseError,
                resultMsg), null, purchaseListener)
    }
}
