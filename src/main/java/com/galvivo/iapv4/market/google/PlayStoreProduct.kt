package com.galvivo.iapv4.market.google

import com.android.billingclient.api.ProductDetails
import com.galvivo.IAPV4

/**
 * A Google Play product as the game sees it, read from its [productDetails]: a one-time product's
 * price, or a subscription's recurring price (the last pricing phase of its first offer).
 */
class PlayStoreProduct(val productDetails: ProductDetails?) : IAPV4.IAPV4Product(
    productDetails?.productType, productDetails?.productId,
    productDetails.price()?.priceCurrencyCode, (productDetails.price()?.priceAmountMicros ?: 0L) / 1_000_000.0,
    productDetails.price()?.formattedPrice, productDetails?.title, productDetails?.description
) {
    /** The market's product type, "inapp" or "subs". */
    val type: String = productDetails?.productType.orEmpty()
}

private class Price(val priceCurrencyCode: String, val priceAmountMicros: Long, val formattedPrice: String)

private fun ProductDetails?.price(): Price? {
    this?.oneTimePurchaseOfferDetails?.let { return Price(it.priceCurrencyCode, it.priceAmountMicros, it.formattedPrice) }
    return this?.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()
        ?.let { Price(it.priceCurrencyCode, it.priceAmountMicros, it.formattedPrice) }
}
