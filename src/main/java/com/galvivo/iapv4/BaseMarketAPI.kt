package com.galvivo.iapv4

import android.app.Activity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.iapv4.MarketConnect
import java.util.concurrent.ConcurrentHashMap

/**
 * One market's purchase API. IapV4Impl keeps the markets by their IAPV4Type value and calls the
 * selected one; [market] holds the product ids the IAP server listed for this market at connect.
 */
abstract class BaseMarketAPI {
    /** This market's entry in the IAP server's market list. */
    var market: MarketConnect.Market = MarketConnect.Market(0, emptyList(), emptyList())

    @Volatile
    private var initialized = false

    /** True once the market has connected and found its products; IapV4Impl reads it for the selected market. */
    val isInitialized: Boolean
        get() = initialized

    fun setInitialized(initialized: Boolean) {
        this.initialized = initialized
    }

    /** The products last reported by the product info calls, by market pid. */
    private val productInfo = ConcurrentHashMap<String, IAPV4.IAPV4Product>()

    /** The product with [marketPid] from the last product info, or null if it has not been listed. */
    fun getProductInfo(marketPid: String): IAPV4.IAPV4Product? = productInfo[marketPid]

    /** Keeps [products] for purchases and receipts and answers [listener] with them; these markets carry no balance. */
    protected fun internalProductInfo(marketName: String, products: ArrayList<out IAPV4.IAPV4Product>, listener: IAPV4.IAPV4ProductInfoListener) {
        internalSubscriptionProductInfo(marketName, products) { result, list, balance -> listener.onIAPV4ProductInfo(result, list, balance) }
    }

    protected fun internalSubscriptionProductInfo(marketName: String, products: ArrayList<out IAPV4.IAPV4Product>,
                                                  callback: (ResultAPI, ArrayList<IAPV4.IAPV4Product>?, Int) -> Unit) {
        products.forEach { productInfo[it.marketPid] = it }
        LoggerImpl.d("[HiveIAP] $marketName product info: $products")
        callback(ResultAPI(), ArrayList(products), 0)
    }

    abstract fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener)
    abstract fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener)
    abstract fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener)
    abstract fun purchase(marketPid: String, iapPayload: String?, quantity: Int, listener: IAPV4.IAPV4PurchaseListener)
    abstract fun purchaseSubscription(param: IAPV4.IAPV4PurchaseParam, listener: IAPV4.IAPV4PurchaseListener)
    abstract fun restore(listener: IAPV4.IAPV4RestoreListener)
    abstract fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener)
    abstract fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener)
    abstract fun showInAppMessages(categoryId: Int, listener: ((Int) -> Unit)?)

    open fun onPause(activity: Activity) {}
    open fun onResume(activity: Activity) {}
    open fun onDestroy(activity: Activity) {}
}
