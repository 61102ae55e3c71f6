/*
 * Wraps the Play Billing client for one Activity, turning its callback APIs into suspend functions
 * plus a single callback-based purchase flow. One BillingClient is cached in getBillingClient and
 * rebuilt after it reports CLOSED or DISCONNECTED, and the query, purchase and find paths first
 * run awaitStartConnection when the client is not ready or isConnected is false. purchaseFlow
 * launches the billing UI and stores a PurchaseFlowListener. The client's purchases-updated
 * listener later hands the matching purchase to that listener and clears it, or calls
 * iapUpdatedListener when no flow is pending or nothing matches. onPause and onResume drive a
 * 5-second timer that fails a flow still pending after the Activity resumes, while acknowledge and
 * consume first look up the owned purchase by product id through queryPurchasesAsync.
 */
package com.galvivo.iapv4.market.google

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.SubscriptionUpdateParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResult.InAppMessageResponseCode
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsParams.Product
import com.android.billingclient.api.QueryPurchasesParams
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The activity builds the client and hosts the billing and in-app message UI, while
 * iapUpdatedListener runs on the main thread for purchase updates that no pending flow consumes
 * and for subscription status updates reported by in-app messages.
 */
class PlayStoreHelper constructor(val activity: Activity
                                  , val iapUpdatedListener: () -> Unit) {

    /**
     * Null until the first getBillingClient call, and reset to null whenever a connection ends,
     * fails or throws, so the next getBillingClient call builds a fresh client.
     */
    private var billingClient : BillingClient? = null

    /**
     * Every CoroutineScope built on this context shares this one SupervisorJob as parent, so a
     * coroutine that fails does not cancel the others launched here.
     */
    private val ioDispatcher : CoroutineContext = Dispatchers.IO + SupervisorJob()
    val mainDispatcher : MainCoroutineDispatcher = Dispatchers.Main

    /**
     * Written by onPause and onResume and read by the delayed check in onResume, so the timeout
     * does not fire if the Activity paused again within the 5 seconds.
     */
    private var isPause = false

    /**
     * Becomes true only when setup finishes with OK, and false on disconnect, failed setup or a
     * thrown exception; each operation checks it together with isReady before deciding to
     * reconnect.
     */
    var isConnected = false
        private set

    /**
     * Holds the single pending purchase flow. It is set only after launchBillingFlow returns OK
     * and cleared once a result is delivered or the onResume timeout fires, so starting a second
     * flow replaces the first.
     */
    var purchaseListener : PurchaseFlowListener? = null

    /**
     * Returns the cached client unless its state is CLOSED or DISCONNECTED, in which case a new
     * one is built; building does not connect, so callers rely on awaitStartConnection for that.
     */
    fun getBillingClient() : BillingClient {
        val connectionState = billingClient?.connectionState
        if(connectionState == BillingClient.ConnectionState.CLOSED
                || connectionState == BillingClient.ConnectionState.DISCONNECTED) {
            billingClient = null
        }
        if(billingClient != null)
            return billingClient!!

        val client = BillingClient.newBuilder(activity)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .setListener { billingResult, purchases ->
                fun productDetailWithPurchases(listener: PurchaseFlowListener) : Boolean {
                    purchases?.forEach { purchase ->
                        LoggerImpl.dL("[HiveIAP] PlayStoreHelper Billing State Updated $purchase")
                        LoggerImpl.dR("[HiveIAP] PlayStoreHelper Billing State Updated ")

                        if(listener.productDetail.productId == purchase.products.first() &&
                                listener.obfuscatedAccountId == purchase.accountIdentifiers?.obfuscatedAccountId
                            ) {
                            return true
                        }
                    }
                    return false
                }

                // The billing listener moves to the IO context and then back to main, so every
                // listener and iapUpdatedListener call below runs on the main thread.
                CoroutineScope(ioDispatcher).launch {

                    LoggerImpl.i("[HiveIAP] PlayStoreHelper billingResult: ${billingResult.responseCode} (${billingResult.debugMessage})")

                    // The field is read once so the null check and the branch below work on the
                    // same listener object.
                    val listener = purchaseListener
                    if(listener != null) {
                        withContext(mainDispatcher) {
                            // On OK with a list, a match delivers only the first purchase of the
                            // list to the flow and ends it. A non-OK code, such as a cancelled
                            // purchase, or a null list ends the flow with a null purchase.
                            if(billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                                purchases != null) {
                                if(productDetailWithPurchases(listener)) {
                                    listener.outerListener(billingResult, purchases.first())
                                    purchaseListener = null
                                } else {
                                    // No purchase matches the pending flow, so the flow stays
                                    // pending with purchaseListener kept, and the update goes to
                                    // iapUpdatedListener instead.
                                    LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $purchases \nbut now Purchasing!")
                                    LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated \nbut now Purchasing!")

                                    iapUpdatedListener()
                                }
                            } else {
                                listener.outerListener(billingResult, null)
                                purchaseListener = null
                            }
                        }
                    } else {
                        // With no flow pending, purchases are only logged here; iapUpdatedListener
                        // below is called for every result, error codes included.
                        if(billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                            purchases != null) {
                            purchases.forEach {
                                LoggerImpl.iL("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated : $it")
                                LoggerImpl.iR("[HiveIAP] PlayStoreHelper PurchaseUpdated queued interwork://iap/iapupdated")
                            }
                        }
                        withContext(mainDispatcher) {
                            iapUpdatedListener()
                        }
                    }

                }
            }
            .build()
        // The client is cached before returning so later calls reuse it until its connection
        // closes.
        billingClient = client
        return client
    }

    fun onPause() {
        isPause = true
    }
    /**
     * If a flow is still pending on resume, a check is posted to the main looper 5000 ms later. If
     * the Activity is still resumed and no purchase result has arrived, the flow ends with ERROR
     * and a null purchase, and is cleared.
     */
    fun onResume() {
        isPause = false
        if(purchaseListener != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                if(!isPause && purchaseListener != null) {
                    val billingResult = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                        .setDebugMessage("PlayStoreHelper onResume purchase failed, timeout")
                        .build()
                    LoggerImpl.w("[HiveIAP] PlayStoreHelper onResume purchase failed, timeout")
                    purchaseListener?.outerListener?.let{ it(billingResult, null) }
                    purchaseListener = null
                }
            }, 5000)
        }
    }
    /**
     * The connection is ended on the main thread and the client dropped; any later
     * getBillingClient call builds a fresh unconnected client.
     */
    fun onDestroy() {
        CoroutineScope(mainDispatcher).launch {
            billingClient?.endConnection()
            billingClient = null
        }
    }
    /**
     * Suspends until setup finishes or the service disconnects, returning true only for OK setup.
     * startConnection runs on the main thread, and every failure path ends the connection and
     * nulls the client. The isActive checks keep a later callback, such as a disconnect after a
     * successful setup, from resuming the continuation a second time; that disconnect still clears
     * isConnected so the next operation reconnects.
     */
    suspend fun awaitStartConnection() : Boolean {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitStartConnection")

        return suspendCancellableCoroutine { cont ->
            CoroutineScope(mainDispatcher).launch {
                try {
                    getBillingClient().startConnection(object : BillingClientStateListener {
                        override fun onBillingServiceDisconnected() {
                            LoggerImpl.w("[HiveIAP] PlayStoreHelper onBillingServiceDisconnected")
                            isConnected = false
                            billingClient?.endConnection()
                            billingClient = null
                            if(cont.isActive) cont.resume(false)
                        }

                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            LoggerImpl.d("[HiveIAP] PlayStoreHelper setup Result: ${billingResult.responseCode} (${billingResult.debugMessage})")

                            if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                                // The feature-support checks feed this log only; getBillingClient
                                // returns the same connected client here because its state is
                                // neither CLOSED nor DISCONNECTED.
                                LoggerImpl.d("[HiveIAP] PlayStoreHelper isSupported?"
                                        + "\n    PRODUCT_DETAILS : ${getBillingClient().isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).responseCode == BillingClient.BillingResponseCode.OK}"
                                        + "\n    SUBSCRIPTIONS : ${getBillingClient().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingClient.BillingResponseCode.OK}"
                                        + "\n    SUBSCRIPTIONS_UPDATE : ${getBillingClient().isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).responseCode == BillingClient.BillingResponseCode.OK}"
                                        + "\n    PRICE_CHANGE_CONFIRMATION : ${getBillingClient().isFeatureSupported(BillingClient.FeatureType.PRICE_CHANGE_CONFIRMATION).responseCode == BillingClient.BillingResponseCode.OK}"
                                        + "\n    IN_APP_MESSAGING : ${getBillingClient().isFeatureSupported(BillingClient.FeatureType.IN_APP_MESSAGING).responseCode == BillingClient.BillingResponseCode.OK}"
                                        + "\n" )

                                isConnected = true
                                if(cont.isActive) cont.resume(true)
                            } else {
                                LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting failed")
                                isConnected = false
                                billingClient?.endConnection()
                                billingClient = null
                                if(cont.isActive) cont.resume(false)
                            }
                        }
                    })
                } catch (e: Throwable) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper connecting exception : $e")
                    isConnected = false
                    billingClient?.endConnection()
                    billingClient = null
                    if(cont.isActive) cont.resume(false)
                }
            }

        }
    }

    /**
     * Reconnects first if needed and returns null when that fails. It builds one Product per id,
     * all of the given type, so ["a","b"] with INAPP gives two entries, and it resumes with the
     * library's list on OK, or null on any other code or on an exception thrown by the call.
     */
    private suspend fun queryProductDetailsAsync(
        productList: ArrayList<String>,
        productType: String) : List<ProductDetails>? {

        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryProductDetailsAsync ProductType: ($productType)")

        if(!getBillingClient().isReady || !isConnected) {
            val result = awaitStartConnection()
            if(!result) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync reconnect failed")
                return null
            }
        }
        return suspendCancellableCoroutine { cont ->
            val products = ArrayList<Product>()
            productList.forEach {
                val product = Product.newBuilder()
                    .setProductId(it)
                    .setProductType(productType)
                    .build()
                products.add(product)
            }

            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(products)
                    .build()
            try {
                getBillingClient().queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper queryProductDetailsAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")

                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        if(cont.isActive) cont.resume(productDetailsList)
                    } else {
                        if(cont.isActive) cont.resume(null)
                    }
                }
            } catch (e: Throwable) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryProductDetailsAsync exception: $e")
                if(cont.isActive) cont.resume(null)
            }
        }
    }

    /**
     * Product details for one-time (INAPP) products, with the same null rules as
     * queryProductDetailsAsync.
     */
    suspend fun awaitQueryConsumableProductDetails(
        productList: ArrayList<String>) : List<ProductDetails>? {

        return queryProductDetailsAsync(productList, BillingClient.ProductType.INAPP)
    }

    /**
     * Product details for subscription (SUBS) products, with the same null rules as
     * queryProductDetailsAsync.
     */
    suspend fun awaitQuerySubsProductDetails(
        productList: ArrayList<String>) : List<ProductDetails>? {

        return queryProductDetailsAsync(productList, BillingClient.ProductType.SUBS)
    }

    /**
     * Carries what the purchases-updated listener needs to match an incoming purchase to the
     * pending flow, plus the caller's callback that receives the result.
     */
    class PurchaseFlowListener(
        val productDetail: ProductDetails,
        val obfuscatedAccountId : String?,
        val outerListener: ((BillingResult, Purchase?) -> Unit)
    )

    /**
     * The callback receives exactly one outcome: SERVICE_UNAVAILABLE if reconnecting fails (called
     * from the IO context), the launch result if it is not OK, or BILLING_UNAVAILABLE if launching
     * throws. After an OK launch it comes later from the purchases-updated listener or the
     * onResume timeout.
     */
    fun purchaseFlow(activity: Activity
                     , productDetails: ProductDetails
                     , offerToken: String?
                     , oldPurchase : Purchase?
                     , obfuscatedAccountId : String?
                     , listener: ((BillingResult, Purchase?) -> Unit)) {

        LoggerImpl.iL("[HiveIAP] PlayStoreHelper purchaseFlow: $productDetails\n    offerToken: $offerToken\n    oldPurchase: $oldPurchase")
        LoggerImpl.iR("[HiveIAP] PlayStoreHelper purchaseFlow")

        CoroutineScope(ioDispatcher).launch {
            if(!getBillingClient().isReady || !isConnected) {
                val result = awaitStartConnection()
                if(!result) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow reconnect failed")
                    val billingResult = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                        .setDebugMessage("PlayStoreHelper purchaseFlow reconnect failed")
                        .build()
                    listener(billingResult, null)
                    return@launch
                }
            }

            val productParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
            val billingFlowParamsBuilder = BillingFlowParams.newBuilder()

            productParamsBuilder.setProductDetails(productDetails)

            // For subscriptions the given offer token is used; if it is null or blank the first
            // offer's token is used, and if there are no offers an empty string. For example,
            // offerToken=null with offers [t1, t2] uses t1. Every subscription purchase is marked
            // as a personalized offer.
            if(BillingClient.ProductType.SUBS == productDetails.productType) {
                if(offerToken.isNullOrBlank()) {
                    val newToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken.orEmpty()
                    productParamsBuilder.setOfferToken(newToken)
                } else {
                    productParamsBuilder.setOfferToken(offerToken)
                }
                billingFlowParamsBuilder.setIsOfferPersonalized(true)
            }

            billingFlowParamsBuilder.setProductDetailsParamsList(listOf(productParamsBuilder.build()))

            // upgrade process
            if(oldPurchase != null) {
                // The old purchase's token is replaced using time proration; this is applied
                // whenever oldPurchase is given, whatever the product type.
                val subscriptionUpgradeParams = SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldPurchase.purchaseToken)
                    .setSubscriptionReplacementMode(SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                    .build()
                billingFlowParamsBuilder.setSubscriptionUpdateParams(subscriptionUpgradeParams)
            }

            // The account id is set only when non-null; the same value is compared later when
            // matching purchases to this flow.
            obfuscatedAccountId?.let{
                billingFlowParamsBuilder.setObfuscatedAccountId(it)
            }

            val billingFlowParams = billingFlowParamsBuilder.build()

            // launchBillingFlow is called on the main thread, since the Play Billing Library
            // requires the UI thread for it.
            withContext(mainDispatcher) {
                try {
                    val result = getBillingClient().launchBillingFlow(activity, billingFlowParams)
                    LoggerImpl.d("HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow Result: ${result.responseCode} (${result.debugMessage})")
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The listener is stored only after an OK launch, so the purchases-updated
                        // callback can match against it.
                        purchaseListener = PurchaseFlowListener(productDetails, obfuscatedAccountId, listener)
                    } else {
                        listener(result, null)
                    }
                } catch(e: Throwable) {
                    LoggerImpl.e("[HiveIAP] PlayStoreHelper purchaseFlow launchBillingFlow exception: $e")
                    val billingResult = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                        .setDebugMessage("PlayStoreHelper purchaseFlow launchBillingFlow exception")
                        .build()
                    listener(billingResult, null)
                }
            }
        }
    }

    /**
     * Returns the library's result with the list only when the code is OK, otherwise a null list;
     * a failed reconnect gives SERVICE_UNAVAILABLE. Nothing here catches exceptions from the
     * client, so they reach the caller; awaitFindPurchase catches them.
     */
    suspend fun queryPurchasesAsync(productType : String) : Pair<BillingResult, List<Purchase>?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper queryPurchasesAsync")
        if(!getBillingClient().isReady || !isConnected) {
            val result = awaitStartConnection()
            if(!result) {
                LoggerImpl.e("[HiveIAP] PlayStoreHelper queryPurchasesAsync reconnect failed")
                val billingResult = BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE)
                    .setDebugMessage("PlayStoreHelper queryPurchasesAsync reconnect failed")
                    .build()
                return Pair(billingResult, null)
            }
        }
        return suspendCancellableCoroutine { cont ->

            val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build()

            getBillingClient().queryPurchasesAsync(queryPurchasesParams) { billingResult, purchaseList ->
                LoggerImpl.d("HiveIAP] PlayStoreHelper queryPurchasesAsync Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if(cont.isActive) cont.resume(Pair(billingResult, purchaseList))
                } else {
                    if(cont.isActive) cont.resume(Pair(billingResult, null))
                }
            }
        }
    }

    /**
     * Resolves to the first purchase of the given type whose first product id equals productId. It
     * resolves to null if reconnecting fails, the query is not OK, nothing matches or an exception
     * is thrown; queryPurchasesAsync repeats the connection check itself.
     */
    private suspend fun awaitFindPurchase(productId : String, productType : String) : Purchase? {
        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase: $productId")
        return suspendCancellableCoroutine { cont ->

            CoroutineScope(ioDispatcher).launch {
                if (!getBillingClient().isReady || !isConnected) {
                    val result = awaitStartConnection()
                    if (!result) {
                        LoggerImpl.e("[HiveIAP] PlayStoreHelper findPurchase reconnect failed")
                        if(cont.isActive) cont.resume(null)
                        return@launch
                    }
                }

                try {
                    val result = queryPurchasesAsync(productType)
                    result.second?.find{it.products?.get(0) == productId}?.let {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper awaitFindPurchase find on queryPurchasesAsync: $productId")
                        if(cont.isActive) cont.resume(it)
                        return@launch
                    }
                    // no owned purchase for this product
                    if(cont.isActive) cont.resume(null)
                } catch(e: Throwable) {
                    LoggerImpl.w("[HiveIAP] PlayStoreHelper awaitFindPurchase queryPurchasesAsync exception: $e")
                    if(cont.isActive) cont.resume(null)
                }
            }
        }
    }

    /**
     * Always searches SUBS purchases, so only subscriptions are acknowledged here. A missing
     * purchase yields ITEM_NOT_OWNED with a null purchase; otherwise the acknowledge result is
     * paired with the found purchase.
     */
    suspend fun awaitAcknowledgePurchase(productId : String) : Pair<BillingResult, Purchase?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase: $productId")

        return suspendCancellableCoroutine { cont ->
            CoroutineScope(ioDispatcher).launch {
                val findPurchase = awaitFindPurchase(productId, BillingClient.ProductType.SUBS)

                if (findPurchase != null) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(findPurchase.purchaseToken)
                        .build()

                    getBillingClient().acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitAcknowledgePurchase Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                        if(cont.isActive) cont.resume(Pair(billingResult, findPurchase))
                    }
                } else {
                    val billingResult = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                        .setDebugMessage("PlayStoreHelper awaitAcknowledgePurchase item not owned: $productId")
                        .build()
                    if(cont.isActive) cont.resume(Pair(billingResult, null))
                }
            }
        }
    }

    /**
     * Searches INAPP purchases and consumes the first match by its token. A missing purchase
     * yields ITEM_NOT_OWNED with a null purchase; otherwise the consume result is paired with the
     * found purchase.
     */
    suspend fun awaitConsumePurchase(productId : String) : Pair<BillingResult, Purchase?> {
        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase: $productId")

        return suspendCancellableCoroutine { cont ->

            CoroutineScope(ioDispatcher).launch {
                val findPurchase = awaitFindPurchase(productId, BillingClient.ProductType.INAPP)

                if (findPurchase != null) {
                    val consumeParams =
                        ConsumeParams.newBuilder()
                            .setPurchaseToken(findPurchase.purchaseToken)
                            .build()

                    getBillingClient().consumeAsync(consumeParams) { billingResult, _ ->
                        LoggerImpl.i("[HiveIAP] PlayStoreHelper awaitConsumePurchase Result: ${billingResult.responseCode} (${billingResult.debugMessage})")
                        if(cont.isActive) cont.resume(Pair(billingResult, findPurchase))
                    }
                } else {
                    val billingResult = BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_NOT_OWNED)
                        .setDebugMessage("PlayStoreHelper awaitConsumePurchase item not owned: $productId")
                        .build()
                    if(cont.isActive) cont.resume(Pair(billingResult, null))
                }
            }
        }
    }

    /**
     * Requests one message category on the main thread, without going through awaitStartConnection
     * first. The listener may receive an InAppMessageResponseCode from the callback, a
     * BillingResponseCode from the immediate result, or -99 for any other immediate code.
     */
    fun showInAppMessages(categoryId : Int, listener: ((Int) -> Unit)? = null) {
        var info = when(categoryId) {
            InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL -> "TRANSACTIONAL"
            3 -> "PROMOTIONAL"
            else -> categoryId.toString()
        }
        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages($info)")

        CoroutineScope(mainDispatcher).launch {
            var inAppMessageParams =
                InAppMessageParams.newBuilder()
                    .addInAppMessageCategoryToShow(categoryId)
                    .build()

            val result = getBillingClient().showInAppMessages(activity, inAppMessageParams) { inAppMessageResult ->
                when(inAppMessageResult.responseCode) {
                    InAppMessageResponseCode.NO_ACTION_NEEDED -> {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NO_ACTION_NEEDED")
                    }
                    // A subscription status update also notifies iapUpdatedListener, in addition
                    // to the listener call below.
                    InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED -> {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages SUBSCRIPTION_STATUS_UPDATED")
                        iapUpdatedListener()
                    }
                    2 -> {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages NAVIGATE_TO_DEV_APP_STORE")
                    }
                    else -> {
                        LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages ${inAppMessageResult.responseCode}")

                    }
                }
                // Runs for every callback result after the branch's own handling, with the raw
                // in-app message response code.
                listener?.invoke(inAppMessageResult.responseCode)
            }

            // An OK immediate result leaves reporting to the callback above, so the listener is
            // not called here for OK.
            when(result.responseCode) {
                BillingResponseCode.OK -> {
                }
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages FEATURE_NOT_SUPPORTED")
                    listener?.invoke(BillingResponseCode.FEATURE_NOT_SUPPORTED)
                }
                BillingResponseCode.SERVICE_DISCONNECTED -> {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages SERVICE_DISCONNECTED")
                    listener?.invoke(BillingResponseCode.SERVICE_DISCONNECTED)
                }
                else -> {
                    LoggerImpl.d("[HiveIAP] PlayStoreHelper showInAppMessages BillingResponseCode Error(${result.responseCode})")
                    listener?.invoke(-99) // Custom Error
                }
            }
        }
    }
}
