package com.galvivo.iapv4.market.google

import com.android.billingclient.api.Purchase
import com.galvivo.IAPV4

/**
 * A Google Play purchase's receipt: the game's product, the store's product and purchase, and
 * whether restore found it. Its bypass info is the purchase's JSON, for the game server.
 */
class PlayStoreReceipt(
    marketProduct: IAPV4.IAPV4Product,
    val storeProduct: PlayStoreProduct?,
    val purchase: Purchase,
    iapPayload: String? = null,
    val isRestore: Boolean = false
) : IAPV4.IAPV4Receipt(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE, marketProduct, iapPayload, purchase.originalJson)
