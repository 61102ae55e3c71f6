/*
 * Fetches subscription product info with the same flow as plain product info. When the IAP layer
 * is not initialized, the caller suspends on an internal market connect, and a failed connect is
 * reported to the listener on the main dispatcher. A selected market of zero opens market
 * selection through the subscription-specific callback. Otherwise the request goes to that
 * market's getSubscriptionProductInfo.
 */
package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

/**
 * 구독 상품 정보 요청
 *
 * @param productInfoListener 상품 정보 콜백 인터페이스
 * @see IAPV4.IAPV4ProductInfoListener
 *
 * @see BaseMarketAPI.getSubscriptionProductInfo
 */

suspend fun getSubscriptionProductInfo(productInfoListener: IAPV4.IAPV4ProductInfoListener, productInfoHandler: Handler) {
    if (false == IapV4Impl.isInitialized) {
        LoggerImpl.w("[HiveIAP] getSubscriptionProductInfo need market initialize. Try to internal marketConnect.")
        // Suspends until marketConnect calls back, turning the listener result into the value
        // checked below.
        val marketConnectResult = suspendCancellableCoroutine<ResultAPI> { continuation ->
            IapV4Impl.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(
                    result: ResultAPI,
                    iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?
                ) {
                    LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo: internal marketConnect result: $result")
                    // Only resumes a still-active continuation, so a late callback after
                    // cancellation or a repeated callback does not throw.
                    if(continuation.isActive) {
                        continuation.resume(result)
                    }
                }
            })
        }
        if(marketConnectResult.isFailure()) {
            // The listener sees code -8, IAPV4NeedMarketConnect, no product list and 0, posted to
            // the main thread before returning.
            withContext(Dispatchers.Main) { productInfoListener.onIAPV4ProductInfo( ResultAPI(
                -8,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] getSubscriptionProductInfo need market initialize"), null, 0) }
            return
        }
    }
    if (IapV4Impl.selectedMarket == 0) {
        LoggerImpl.d("[HiveIAP] no selected market")
        IapV4Impl.showMarketSelection(SubscriptionProductInfoMarketSelectionCallback(productInfoHandler, productInfoListener))
        return
    }
    // The double-bang lookup throws if the selected market number has no entry in markets.
    IapV4Impl.markets[IapV4Impl.selectedMarket]!!.getSubscriptionProductInfo(productInfoListener)
}
