/*
 * Fetches product info from the selected market, first running an internal market connect when the
 * IAP layer is not initialized. The caller suspends until that connect reports back. A failed
 * connect goes to the listener on the main dispatcher and ends the call. With no market selected,
 * market selection is shown; otherwise the market's getProductInfo receives the listener.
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
 * 상품 정보 요청
 *
 * @param productInfoListener 상품 정보 콜백 인터페이스
 * @see IAPV4.IAPV4ProductInfoListener
 *
 * @see BaseMarketAPI.getProductInfo
 */
suspend fun getProductInfo(productInfoListener: IAPV4.IAPV4ProductInfoListener, productInfoHandler: Handler) {
    if (false == IapV4Impl.isInitialized) {
        LoggerImpl.w("[HiveIAP] getProductInfo need market initialize. Try to internal marketConnect.")
        // Bridges the callback-based marketConnect into this coroutine so the initialization check
        // finishes before any market is used.
        val marketConnectResult = suspendCancellableCoroutine<ResultAPI> { continuation ->
            IapV4Impl.marketConnect(object : IAPV4.IAPV4MarketInfoListener {
                override fun onIAPV4MarketInfo(
                    result: ResultAPI,
                    iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?
                ) {
                    LoggerImpl.d("[HiveIAP] getProductInfo: internal marketConnect result: $result")
                    // Skips resuming if the coroutine was cancelled or already resumed, since a
                    // second resume on the continuation would throw.
                    if(continuation.isActive) {
                        continuation.resume(result)
                    }
                }
            })
        }
        if(marketConnectResult.isFailure()) {
            // Reports code -8 with IAPV4NeedMarketConnect, a null product list and 0, delivered on
            // the main thread.
            withContext(Dispatchers.Main) { productInfoListener.onIAPV4ProductInfo( ResultAPI(
                -8,
                ResultAPI.Code.IAPV4NeedMarketConnect,
                "[HiveIAP] getProductInfo need market initialize"), null, 0) }
            return
        }
    }

    // Zero means no market is chosen yet, so the handler and listener are handed to the selection
    // callback instead.
    if (IapV4Impl.selectedMarket == 0) {
        LoggerImpl.d("[HiveIAP] no selected market")
        IapV4Impl.showMarketSelection(ProductInfoMarketSelectionCallback(productInfoHandler, productInfoListener))
        return
    }
    IapV4Impl.markets[IapV4Impl.selectedMarket]!!.getProductInfo(productInfoListener)
}
