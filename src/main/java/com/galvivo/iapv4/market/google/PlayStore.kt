/*
 * Connects the SDK's in-app purchase layer to Google Play Billing through a lazily built
 * PlayStoreHelper. marketConnect must run first: it loads product details for the configured pids
 * into playStoreProducts and reports the outcome through setInitialized and the listener.
 * purchase, purchaseSubscription, restore and transactionFinish then look a pid up both in that
 * map and through the base class getProductInfo, and fail or skip the item when either lookup is
 * missing. Purchases and restores share the isPurchasing and isRestoring flags, so a new purchase
 * or restore is refused with an in-progress result while one is outstanding. Most billing work
 * runs in coroutines on ioDispatcher, and outcomes go out through IapV4Impl's onPurchaseFinish,
 * onRestoreFinish and onTransactionFinish.
 */
package com.galvivo.iapv4.market.google

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Impl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Google play 스토어와 통신하는 market API.
 */
object PlayStore : BaseMarketAPI() {

    /**
     * Every CoroutineScope(ioDispatcher) below shares this one SupervisorJob as parent, so a
     * failing coroutine does not cancel the shared job or the other coroutines started from it.
     */
    private val ioDispatcher = Dispatchers.IO + SupervisorJob()
    /**
     * Only marketConnect uses this, through withContext, to deliver its query-result callbacks on
     * the main thread.
     */
    private val mainDispatcher = Dispatchers.Main

    /**
     * Written from coroutines started on ioDispatcher and read from caller threads, hence the
     * concurrent map. The key is productDetails.productId, the same value purchase and transactionFinish
     * look up by marketPid.
     */
    private val playStoreProducts = ConcurrentHashMap<String, PlayStoreProduct>()

    /**
     * Created on first use with whatever HiveActivity.recentActivity is at that moment. Later
     * activity changes do not rebuild the helper. Purchases updated outside a purchase flow carry
     * no data: the game collects them with restore.
     */
    private val playStoreHelper: PlayStoreHelper by lazy { PlayStoreHelper(HiveActivity.recentActivity!!) { LoggerImpl.i("[HiveIAP] PlayStore purchases updated: restore collects them") } }

    /**
     * Set to true just before a purchase flow starts. It is cleared in finishPurchase and
     * onDestroy. While it is true, purchase, purchaseSubscription and both restores are refused.
     */
    private var isPurchasing = false
    /**
     * Set to true by internalRestore before its coroutine starts. Every restore exit path clears
     * it, as do finishPurchase and onDestroy.
     */
    private var isRestoring = false

    /**
     * Runs once, when the object is first accessed.
     */
    init {
        LoggerImpl.d("[HiveIAP] create PlayStore")
    }

    /**
     * Serves as the completion callback handed to playStoreHelper.purchaseFlow. It maps the
     * billing response and the purchase state to a ResultAPI, builds a receipt only for a
     * completed purchase, releases the busy flags and then reports the outcome.
     */
    private fun finishPurchase(
        product: PlayStoreProduct?,
        responseSubmit: BillingResult,
        purchase: Purchase?,
        iapPayload: String?,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        LoggerImpl.i("[HiveIAP] PlayStore finishPurchase: ${responseSubmit.responseCode} (${responseSubmit.debugMessage})")
        LoggerImpl.iL("\n    purchase: $purchase")

        val result = when {
            // Success needs both response code 0 and a non-null purchase. A response of 0 with a
            // null purchase skips this branch and falls through to the generic failure, for
            // example "purchase failed: 0".
            responseSubmit.responseCode == 0 && purchase != null -> {
                when (purchase.purchaseState) {
                    1 -> { // PURCHASED
                        LoggerImpl.d("[HiveIAP] PlayStore purchase successful")
                        ResultAPI(
                            0,
                            ResultAPI.Code.Success,
                            "[HiveIAP] PlayStore purchase successful"
                        )
                    }
                    2 -> { // PENDING
                        LoggerImpl.d("[HiveIAP] PlayStore purchase PENDING")
                        ResultAPI(
                            12,
                            ResultAPI.Code.IAPV4PlayStorePending,
                            "[HiveIAP] PlayStore purchase PENDING"
                        )
                    }
                    else -> { // Including UNSPECIFIED_STATE
                        val msg = "[HiveIAP] PlayStore purchase UNSPECIFIED_STATE"
                        LoggerImpl.w(msg)
                        ResultAPI(
                            -8,
                            ResultAPI.Code.IAPV4FailPayment,
                            msg
                        )
                    }
                }
            }
            // Branches are checked top to bottom, so only code 0 with a purchase reaches the
            // purchase-state mapping.
            responseSubmit.responseCode == 1 -> { // USER_CANCELED
                val msg = "[HiveIAP] PlayStore purchase user canceled"
                LoggerImpl.w(msg)
                ResultAPI(
                    -6,
                    ResultAPI.Code.IAPV4CancelPayment,
                    msg
                )
            }
            // An already-owned item is reported with IAPV4NeedRestore, which points the game to
            // restore rather than a new purchase.
            responseSubmit.responseCode == 7 -> { // ITEM_ALREADY_OWNED
                val msg = "[HiveIAP] PlayStore purchase BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED"
                LoggerImpl.w(msg)
                ResultAPI(
                    -10,
                    ResultAPI.Code.IAPV4NeedRestore,
                    msg
                )
            }
            else -> {
                val msg = "[HiveIAP] PlayStore purchase failed: ${responseSubmit.responseCode}"
                LoggerImpl.w(msg)
                ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4FailPayment,
                    msg
                )
            }
        }

        // Only the first product id of the purchase is used. If getProductInfo returns null for
        // it, the receipt is null even though the result reports success.
        val receipt = if (result.isSuccess && purchase != null && purchase.purchaseState == 1) {
            getProductInfo(purchase.products[0])?.let { PlayStoreReceipt(it, product, purchase, iapPayload, false) }
        } else {
            null
        }

        // Both flags are cleared before the result is delivered, so a listener that immediately
        // starts another purchase or restore is not refused.
        isPurchasing = false

        isRestoring = false

        // Runs on whichever thread the helper invokes its purchase listener from.
        IapV4Impl.onPurchaseFinish(result, receipt, listener)
    }

    /**
     * Shared by restore ("inapp") and restoreSubscription ("subs"). When both flags are set, the
     * purchasing check wins, so the caller gets IAPV4InProgressPurchasing.
     */
    private fun internalRestore(productType: String, listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.i("[HiveIAP] PlayStore $productType restore")
        if (isPurchasing) {
            LoggerImpl.e("[HiveIAP] PlayStore $productType restore error: now Purchasing!")
            IapV4Impl.onRestoreFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    "[HiveIAP] PlayStore $productType restore error: now Purchasing!"
                ),
                null,
                listener
            )
            return
        }

        if (isRestoring) {
            LoggerImpl.e("[HiveIAP] PlayStore $productType restore error: now Restoring!")
            IapV4Impl.onRestoreFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    "[HiveIAP] PlayStore $productType restore error: now Restoring!"
                ),
                null,
                listener
            )
            return
        }

        // Set on the caller's thread before the coroutine launches. A second restore call arriving
        // before the query finishes is therefore refused, and the @Synchronized callers make this
        // check and set one step.
        PlayStore.isRestoring = true

        // The handler only logs. runCatching below already catches throwables from the query and
        // receipt building, and onFailure reports them and clears the flag.
        CoroutineScope(ioDispatcher).launch(CoroutineExceptionHandler { _, throwable ->
            LoggerImpl.e("[HiveIAP] PlayStore $productType restore coroutine exception catch: $throwable")
        }) {
            kotlin.runCatching {
                val (responseSubmit, purchases) = playStoreHelper.queryPurchasesAsync(productType)
                // Only response code 0 with a non-null list counts as a successful query. Any
                // other code goes to IAPV4FailToRestore with the billing debug message.
                if (responseSubmit.responseCode == 0 && purchases != null) {
                    LoggerImpl.d("[HiveIAP] PlayStore $productType restore query was successful.")

                    val restoredList = arrayListOf<PlayStoreReceipt>()
                    for (purchase in purchases) {
                        // Purchases in any state other than 1 (PURCHASED), such as pending ones,
                        // are skipped without a log line.
                        if (purchase != null && purchase.purchaseState == 1) {
                            val storeProduct = playStoreProducts[purchase.products[0]]
                            val marketProduct = getProductInfo(purchase.products[0])
                            // Both the loaded Play product and the base class product info are
                            // required. For example, three owned purchases with one pid not loaded
                            // by marketConnect yield two receipts and one error log.
                            if (storeProduct == null || marketProduct == null) {
                                LoggerImpl.e("[HiveIAP] PlayStore $productType restored but unknown product: (${purchase.products[0]})")
                            } else {
                                restoredList.add(PlayStoreReceipt(marketProduct, storeProduct, purchase, null, true))
                            }
                        }
                    }

                    // No receipts at all, including an empty purchase list from Play, is reported
                    // as code 10 IAPV4NothingToRestore with a null list, not as a failure.
                    if (restoredList.isEmpty()) {
                        LoggerImpl.i("[HiveIAP] PlayStore $productType restore not owned.")
                        PlayStore.isRestoring = false

                        IapV4Impl.onRestoreFinish(
                            ResultAPI(
                                10,
                                ResultAPI.Code.IAPV4NothingToRestore,
                                "[HiveIAP] PlayStore $productType restore not owned"
                            ),
                            null,
                            listener
                        )
                    } else {
                        LoggerImpl.i("[HiveIAP] PlayStore $productType restore owned. : ${restoredList.size}")
                        PlayStore.isRestoring = false

                        // Success is a default-constructed ResultAPI passed together with the
                        // receipts. Each receipt is built with a null payload and the last flag
                        // set to true, whereas finishPurchase passes false.
                        IapV4Impl.onRestoreFinish(ResultAPI(), restoredList, listener)
                    }
                } else {
                    // Reached when the response code is non-zero or the purchase list is null.
                    val msg =
                        "[HiveIAP] PlayStore $productType restore queryPurchases failed: ${responseSubmit.responseCode} (${responseSubmit.debugMessage})"
                    LoggerImpl.w(msg)
                    PlayStore.isRestoring = false

                    IapV4Impl.onRestoreFinish(
                        ResultAPI(
                            -8,
                            ResultAPI.Code.IAPV4FailToRestore,
                            msg
                        ),
                        null,
                        listener
                    )
                }
            }
                .onFailure { exception ->
                    val msg = "[HiveIAP] PlayStore $productType restore queryPurchases exception: $exception"
                    // Any throwable from the block above ends up here. The flag is cleared so
                    // later purchases and restores are not blocked.
                    LoggerImpl.w(msg)
                    PlayStore.isRestoring = false

                    IapV4Impl.onRestoreFinish(
                        ResultAPI(
                            -8,
                            ResultAPI.Code.IAPV4FailToRestore,
                            msg
                        ),
                        null,
                        listener
                    )
                }
        }
    }

    /**
     * Google play 스토어에서 조회된 인앱 상품 정보를 [listener] 로 전달한다.
     */
    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        // Reads only what the last marketConnect stored and makes no billing call. The listener is
        // called synchronously on the caller's thread.
        LoggerImpl.i("[HiveIAP] PlayStore productInfo")

        // Only entries whose productDetails.productType equals "inapp" are kept. An entry with null
        // productDetails is left out of both the in-app and the subscription lists.
        val iapInfo = playStoreProducts.entries
            .filter { it.value.productDetails?.productType == "inapp" }
            .associate { it.key to it.value }

        // Empty when marketConnect has not run, failed before storing anything, or found only
        // subscriptions. The listener then gets a null list and a balance of 0.
        if (iapInfo.isEmpty()) {
            val msg = "[HiveIAP] PlayStore getProductInfo product detail is empty."
            LoggerImpl.w(msg)

            listener.onIAPV4ProductInfo(
                ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
                    msg
                ),
                null,
                0
            )
        } else {
            // The values are copied into a new ArrayList, so the list handed on does not read the
            // concurrent map.
            internalProductInfo("PlayStore", ArrayList(iapInfo.values), listener)
        }
    }

    /**
     * Google play 스토어에서 조회된 구독 상품 정보를 [listener] 로 전달한다.
     */
    override fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        // Mirrors getProductInfo, but keeps only entries whose productDetails.productType is
        // "subs".
        LoggerImpl.i("[HiveIAP] PlayStore getSubscriptionProductInfo")

        val subscriptionInfo = playStoreProducts.entries
            .filter { it.value.productDetails?.productType == "subs" }
            .associate { it.key to it.value }

        if (subscriptionInfo.isEmpty()) {
            val msg = "[HiveIAP] PlayStore getSubscriptionProductInfo product detail is empty."
            LoggerImpl.w(msg)
            listener.onIAPV4ProductInfo(
                ResultAPI(
                    -8,
                    ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
                    msg
                ),
                null,
                0
            )
        } else {
            // The lambda passes the base class result straight to the caller's listener,
            // unchanged.
            internalSubscriptionProductInfo(
                "PlayStore",
                ArrayList(subscriptionInfo.values)
            ) { result, productInfoList, balance ->
                listener.onIAPV4ProductInfo(result, productInfoList, balance)
            }
        }
    }

    /**
     * 설정된 상품 아이디와 Google play 마켓에 등록된 상품 정보를 연결한다.
     */
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        // Must complete successfully before purchases can find their products. It connects the
        // billing client, queries one-time products and then subscriptions, and reports exactly
        // one outcome to the listener.
        LoggerImpl.i("[HiveIAP] PlayStore marketConnect")

        // The same single-element list, containing only GOOGLE_PLAYSTORE, is passed with every
        // outcome, success or failure.
        val markets = ArrayList<IAPV4.IAPV4Type>().apply {
            add(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE)
        }
        // Both lists must be empty to fail here, and the failure is delivered synchronously on the
        // caller's thread without touching billing. With only subscription pids configured, setup
        // continues and the one-time query runs with an empty pid list.
        if (market.marketPidList.isEmpty() && market.marketSubscriptionPidList.isEmpty()) {
            val msg = "[HiveIAP] PlayStore pids is nothing"
            LoggerImpl.e("[HiveIAP] PlayStore pids is nothing.")

            setInitialized(false)

            listener.onIAPV4MarketInfo(
                ResultAPI(
                    -5,
                    ResultAPI.Code.IAPV4FailMarketConnect,
                    msg
                ),
                markets
            )
            return
        }

        // Only the one-time pids are logged here. Subscription pids are logged after their query.
        market.marketPidList.forEach {
            LoggerImpl.i("[HiveIAP] PlayStore pid : $it")
        }

        CoroutineScope(ioDispatcher).launch(CoroutineExceptionHandler { _, exception ->
                LoggerImpl.e("[HiveIAP] PlayStore starting setup coroutine exception catch: $exception")
            }) {
            LoggerImpl.i("[HiveIAP] PlayStore starting setup")

            // This failure callback runs on the IO coroutine, unlike the later outcomes, which
            // switch to mainDispatcher.
            if (!playStoreHelper.awaitStartConnection()) {
                val msg = "[HiveIAP] PlayStore connection failed"
                LoggerImpl.w(msg)

                setInitialized(false)

                listener.onIAPV4MarketInfo(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.IAPV4PlayStoreSetupFail,
                        msg
                    ),
                    markets
                )
                return@launch
            }

            // Query for consumable products available for sale
            val products = ArrayList(market.marketPidList)
            // A null list means the query itself failed, which aborts the whole connect even if
            // subscriptions could load. A returned product without oneTimePurchaseOfferDetails is
            // logged and not stored. The map is never cleared here, so entries from an earlier
            // marketConnect stay and are overwritten only by the same productId.
            playStoreHelper.awaitQueryConsumableProductDetails(products)?.let { productDetailsList ->
                productDetailsList.forEach { productDetails ->
                    productDetails.oneTimePurchaseOfferDetails?.let {
                        playStoreProducts[productDetails.productId] = PlayStoreProduct(productDetails)
                        LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[${productDetails.productId}]: $productDetails")
                    } ?: kotlin.run {
                        LoggerImpl.w("[HiveIAP] PlayStore consumable playStoreProducts[${productDetails.productId}] is not available")
                    }
                }

                // Diagnostic only: reports which configured pids did not come back from Play with
                // usable details.
                market.marketPidList.forEach {
                    if (playStoreProducts.containsKey(it)) {
                        LoggerImpl.d("[HiveIAP] PlayStore consumable playStoreProducts[$it]: ${playStoreProducts[it]}")
                    } else {
                        LoggerImpl.w("[HiveIAP] PlayStore consumable playStoreProducts[$it]: does not exist")
                    }
                }
            } ?: kotlin.run {
                val msg = "[HiveIAP] PlayStore consumable query product detail error"
                LoggerImpl.w(msg)

                setInitialized(false)

                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            -8,
                            ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
                            msg
                        ),
                        markets
                    )
                }

                return@launch
            }

            // The subscription query is skipped entirely when no subscription pids are configured.
            if (market.marketSubscriptionPidList.isEmpty().not()) {
                // Query for subscription products available for sale
                val subscriptions = ArrayList(market.marketSubscriptionPidList)
                // Same rules as the one-time query. A returned subscription without
                // subscriptionOfferDetails is not stored, and a null list aborts setup.
                playStoreHelper.awaitQuerySubsProductDetails(subscriptions)?.let { productDetailsList ->
                    productDetailsList.forEach { productDetails ->
                        productDetails.subscriptionOfferDetails?.let {
                            playStoreProducts[productDetails.productId] = PlayStoreProduct(productDetails)
                            LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[${productDetails.productId}]: $productDetails")
                        } ?: kotlin.run {
                            LoggerImpl.w("[HiveIAP] PlayStore subs playStoreProducts[${productDetails.productId}] is not available")
                        }
                    }

                    market.marketSubscriptionPidList.forEach {
                        if (playStoreProducts.containsKey(it)) {
                            LoggerImpl.d("[HiveIAP] PlayStore subs playStoreProducts[$it]: ${playStoreProducts[it]}")
                        } else {
                            LoggerImpl.w("[HiveIAP] PlayStore subs playStoreProducts[$it]: does not exist")
                        }
                    }
                } ?: kotlin.run {
                    val msg = "[HiveIAP] PlayStore subs query product detail error"
                    LoggerImpl.w(msg)

                    setInitialized(false)

                    withContext(mainDispatcher) {
                        listener.onIAPV4MarketInfo(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
                                msg
                            ),
                            markets
                        )
                    }

                    return@launch
                }
            }

            // Any stored entry counts as success. For example, three one-time pids of which only
            // one has offer details still succeed, with a single product available; a pid left
            // over from an earlier run also counts.
            if (playStoreProducts.isNotEmpty()) {
                LoggerImpl.i("[HiveIAP] PlayStore Query inventory was successful. setup finished.")

                setInitialized(true)

                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            0,
                            ResultAPI.Code.Success,
                            "[HiveIAP] PlayStore success"
                        ),
                        markets
                    )
                }
            } else {
                val msg = "[HiveIAP] PlayStore query product detail is all empty"
                LoggerImpl.w(msg)

                setInitialized(false)

                withContext(mainDispatcher) {
                    listener.onIAPV4MarketInfo(
                        ResultAPI(
                            -8,
                            ResultAPI.Code.IAPV4PlayStoreQueryInventoryFail,
                            msg
                        ),
                        markets
                    )
                }
            }
        }
    }

    /**
     * Resets initialization and both busy flags, then destroys the helper. The lazy property keeps
     * returning this same helper instance afterwards.
     */
    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore destroy")

        setInitialized(false)

        isPurchasing = false

        isRestoring = false

        playStoreHelper.onDestroy()

        super.onDestroy(activity)
    }

    /**
     * The helper is paused before the base class handles the pause.
     */
    override fun onPause(activity: Activity) {
        LoggerImpl.d("[HiveIAP] PlayStore pause")

        playStoreHelper.onPause()

        super.onPause(activity)
    }

    /**
     * The order is the reverse of onPause: the base class resumes first, then the helper.
     */
    override fun onResume(activity: Activity) {
        super.onResume(activity)
        LoggerImpl.d("[HiveIAP] PlayStore resume")

        playStoreHelper.onResume()
    }

    /**
     * [marketPid] 에 해당하는 상품을 구매한다. 상품은 Google play 에서 이미 등록되어 있어야 한다.
     *
     * @param marketPid 등록된 상품 아이디
     * @param iapPayload 사용자 정의 문자열
     * @param quantity 미지원
     * @param listener 구매 처리 결과를 받을 콜백 인터페이스
     */
    @Synchronized
    override fun purchase(
        marketPid: String,
        iapPayload: String?,
        quantity: Int,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // The @Synchronized modifier makes the flag checks and the flag set below one step
        // relative to the other synchronized methods of this object.
        LoggerImpl.i("[HiveIAP] PlayStore purchase: $marketPid")

        if (isPurchasing) {
            val msg = "[HiveIAP] PlayStore purchase error: now Purchasing!"
            LoggerImpl.e(msg)
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    msg
                ),
                null,
                listener
            )
            return
        }

        if (isRestoring) {
            val msg = "[HiveIAP] PlayStore purchase error: now Restoring!"
            LoggerImpl.e(msg)
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    msg
                ),
                null,
                listener
            )
            return
        }

        // The pid needs both base class product info and details stored by marketConnect. A blank
        // pid, or one marketConnect did not load, is reported as IAPV4EmptyParamMarketPID without
        // starting billing.
        val marketProduct = getProductInfo(marketPid)
        val storeProduct = playStoreProducts[marketPid]

        val productDetails = storeProduct?.productDetails
        if (marketPid.isBlank() || marketProduct == null || productDetails == null) {
            LoggerImpl.w("[HiveIAP] PlayStore purchase error: need product info for market pid: $marketPid")
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.IAPV4EmptyParamMarketPID,
                    "[HiveIAP] PlayStore purchase error: need product info for market pid"
                ),
                null,
                listener
            )
            return
        }

        LoggerImpl.i("[HiveIAP] PlayStore Purchasing: $marketPid")

        // Set before the flow starts so overlapping calls are refused. finishPurchase clears it
        // when the helper invokes the listener.
        PlayStore.isPurchasing = true

        // A one-time purchase passes no offer token and no old purchase. The closure captures
        // storeProduct and iapPayload so finishPurchase can build the receipt with them.
        playStoreHelper.purchaseFlow(
            activity = HiveActivity.recentActivity!!,
            productDetails = productDetails,
            offerToken = null,
            oldPurchase = null,
            obfuscatedAccountId = HiveLifecycle.getAccount().accountUuid,
            listener = { billingResult, purchase ->
                finishPurchase(storeProduct, billingResult, purchase, iapPayload, listener)
            }
        )
    }

    /**
     * 구독 상품을 결제한다.
     *
     * @param param 결제에 필요한 파라미터.
     * @param listener 구매 처리 결과를 받을 콜백 인터페이스
     */
    @Synchronized
    override fun purchaseSubscription(
        param: IAPV4.IAPV4PurchaseParam,
        listener: IAPV4.IAPV4PurchaseListener
    ) {
        // The full parameter object goes through iL and a short line through iR.
        LoggerImpl.iL("[HiveIAP] PlayStore purchaseSubscription: $param")
        LoggerImpl.iR("[HiveIAP] PlayStore purchaseSubscription")

        // The busy checks run on the caller's thread. Product lookup, the old-purchase query and
        // the flow start happen later, in the coroutine.
        if (isPurchasing) {
            val msg = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Purchasing!"
            LoggerImpl.e(msg)
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressPurchasing,
                    msg
                ),
                null,
                listener
            )
            return
        }

        if (isRestoring) {
            val msg = "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: now Restoring!"
            LoggerImpl.e(msg)
            IapV4Impl.onPurchaseFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.IAPV4InProgressRestoring,
                    msg
                ),
                null,
                listener
            )
            return
        }

        CoroutineScope(ioDispatcher).launch(CoroutineExceptionHandler { _, throwable ->
                LoggerImpl.e("[HiveIAP] PlayStore purchaseSubscriptionUpdate coroutine exception catch: $throwable")
            }
        ) {
            // Product checks are the same as in purchase, but here they run inside the coroutine.
            val marketProduct = getProductInfo(param.marketPid)
            val storeProduct = playStoreProducts[param.marketPid]

            val productDetails = storeProduct?.productDetails
            // 교체 대상이 되는 기존 구독 구매 내역 (없으면 null)
            val purchase = playStoreHelper.queryPurchasesAsync("subs").second?.firstOrNull {
                it?.products?.get(0) == param.oldMarketPid
            }

            // A refusal here is reported from the IO coroutine, and isPurchasing stays false.
            if (param.marketPid.isBlank() || marketProduct == null || productDetails == null) {
                LoggerImpl.w("[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid: ${param.marketPid}")
                IapV4Impl.onPurchaseFinish(
                    ResultAPI(
                        -1,
                        ResultAPI.Code.IAPV4EmptyParamMarketPID,
                        "[HiveIAP] PlayStore purchaseSubscriptionUpdate error: need product info for market pid"
                    ),
                    null,
                    listener
                )
                return@launch
            }

            LoggerImpl.i("[HiveIAP] PlayStore purchaseSubscriptionUpdate")

            // Set only after validation passes. finishPurchase clears it when the flow reports
            // back.
            isPurchasing = true

            // Unlike purchase, this passes the caller's offerToken and the matched old purchase to
            // the flow.
            playStoreHelper.purchaseFlow(
                activity = HiveActivity.recentActivity!!,
                productDetails = productDetails,
                offerToken = param.offerToken,
                oldPurchase = purchase,
                obfuscatedAccountId = HiveLifecycle.getAccount().accountUuid,
                listener = { billingResult, updatedPurchase ->
                    finishPurchase(storeProduct, billingResult, updatedPurchase, param.iapPayload, listener)
                }
            )
        }
    }

    /**
     * 구매 완료 상태인 인앱 상품의 구매 내역을 복원한다.
     *
     * @param listener 복원 처리 결과를 받을 콜백 인터페이스.
     */
    @Synchronized
    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        // The busy checks and the query are shared with restoreSubscription. Only the product type
        // differs.
        internalRestore("inapp", listener)
    }

    /**
     * 구매 완료 상태인 구독 상품의 구매 내역을 복원한다.
     *
     * @param listener 복원 처리 결과를 받을 콜백 인터페이스.
     */
    @Synchronized
    override fun restoreSubscription(listener: IAPV4.IAPV4RestoreListener) {
        // Restores subscriptions through the same path, with product type "subs".
        internalRestore("subs", listener)
    }

    /**
     * 인앱 메시지를 화면에 표시한다.
     *
     * @param categoryId 인앱 메시지 category id
     * @param listener 노출 후 결과 값을 받을 콜백
     */
    override fun showInAppMessages(categoryId: Int, listener: ((Int) -> Unit)?) {
        LoggerImpl.i("[HiveIAP] PlayStore showInAppMessages($categoryId)")
        // Forwards directly to the helper with the nullable listener as given. No busy flag or
        // initialization is checked.
        playStoreHelper.showInAppMessages(categoryId, listener)
    }

    /**
     * [marketPid] 에 해당하는 구매 상품을 완료 처리한다.
     *
     * 인앱 상품은 consume, 그 외 상품은 acknowledge 처리한다.
     *
     * @param marketPid transactionFinish 가 필요한 구매 내역에 해당하는 marketPid
     * @param listener transactionFinish 처리 결과를 받을 콜백 인터페이스
     */
    @Synchronized
    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        // Does not check or set the busy flags. The work runs in a coroutine and the result comes
        // back through IapV4Impl.onTransactionFinish.
        LoggerImpl.d("[HiveIAP] PlayStore transactionFinish : $marketPid")

        CoroutineScope(ioDispatcher).launch(CoroutineExceptionHandler { _, throwable ->
                LoggerImpl.e("[HiveIAP] PlayStore transactionFinish coroutine exception catch: $throwable")
            }
        ) {
            val storeProduct = playStoreProducts[marketPid]
            val marketProduct = getProductInfo(marketPid)
            var resultReceipt: PlayStoreReceipt? = null
            // A pid missing from either lookup gives ITEM_UNAVAILABLE. That code matches neither
            // named branch below, so it becomes the generic -8 IAPV4PlayStoreFinishFail result.
            val responseCode = if (storeProduct == null || marketProduct == null) {
                // 상품 정보가 없으면 ITEM_UNAVAILABLE(4) 로 처리한다.
                BillingResponseCode.ITEM_UNAVAILABLE
            } else {
                // Products whose type is "inapp" are consumed and all others are acknowledged.
                // Both helper calls return the billing result paired with the affected purchase,
                // if any.
                val (result, purchase) = if (storeProduct.type == "inapp") {
                    playStoreHelper.awaitConsumePurchase(marketPid)
                } else {
                    playStoreHelper.awaitAcknowledgePurchase(marketPid)
                }
                // A receipt needs both OK and a purchase. OK with a null purchase still yields a
                // success result, but with a null receipt.
                if (result.responseCode == BillingResponseCode.OK && purchase != null) {
                    resultReceipt = PlayStoreReceipt(marketProduct, storeProduct, purchase)
                }
                result.responseCode
            }

            val resultAPI = when (responseCode) {
                BillingResponseCode.OK -> {
                    LoggerImpl.i("[HiveIAP] PlayStore transactionFinish successful")
                    ResultAPI(
                        0,
                        ResultAPI.Code.Success,
                        "[HiveIAP] PlayStore transactionFinish successful"
                    )
                }
                // Not owning the purchase is logged only at debug level and reported with code 10,
                // separate from the -8 used for other failures.
                BillingResponseCode.ITEM_NOT_OWNED -> {
                    val msg = "[HiveIAP] PlayStore transactionFinish - not owned purchase item : $marketPid"
                    LoggerImpl.d(msg)
                    ResultAPI(
                        10,
                        ResultAPI.Code.IAPV4PlayStoreFinishFail,
                        msg
                    )
                }
                else -> {
                    val msg = "[HiveIAP] PlayStore transactionFinish consume failed: $responseCode"
                    LoggerImpl.w(msg)
                    ResultAPI(
                        -8,
                        ResultAPI.Code.IAPV4PlayStoreFinishFail,
                        msg
                    )
                }
            }

            // The receipt is null for every outcome except an OK response with a purchase.
            IapV4Impl.onTransactionFinish(resultAPI, marketPid, resultReceipt, listener)
        }
    }
}
