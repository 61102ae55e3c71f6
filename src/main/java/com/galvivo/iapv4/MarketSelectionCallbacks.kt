package com.galvivo.iapv4

import android.os.Handler
import com.galvivo.IAPV4
import com.galvivo.ResultAPI

/**
 * What follows a market selection made for a product info call: the selected market's product
 * info, or the selection's failure, answered on [handler]'s thread when one is given.
 */
class ProductInfoMarketSelectionCallback(private val handler: Handler?, private val listener: IAPV4.IAPV4ProductInfoListener) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) = answer(handler) {
        if (result.isFailure) listener.onIAPV4ProductInfo(result, null, 0) else IapV4Impl.markets[IapV4Impl.selectedMarket]!!.getProductInfo(listener)
    }
}

/** The same for a subscription product info call. */
class SubscriptionProductInfoMarketSelectionCallback(private val handler: Handler?, private val listener: IAPV4.IAPV4ProductInfoListener) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) = answer(handler) {
        if (result.isFailure) listener.onIAPV4ProductInfo(result, null, 0) else IapV4Impl.markets[IapV4Impl.selectedMarket]!!.getSubscriptionProductInfo(listener)
    }
}

private fun answer(handler: Handler?, block: () -> Unit) {
    if (handler == null) block() else handler.post(block)
}
