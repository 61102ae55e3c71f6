/*
 * Runs a game's in-app purchase calls through IapV4Impl and the Google Play market it selects.
 * IapV4Routes answers for the IAP server and BillingStandIn answers for Billing. Setup gives the
 * server three in-app products and one subscription, gives Billing only two of those in-app
 * products, and clears IapV4Impl's process-wide market state. Each helper turns a callback API
 * into a blocking call through answer: product info and purchase are launched on the main
 * dispatcher, while restore and transactionFinish go straight to the selected market.
 * BillingStandIn.outcome decides whether a purchase ends cancelled, paid or pending.
 */
package com.galvivo.iapv4

import com.android.billingclient.api.BillingStandIn
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.SdkRun
import com.galvivo.iapv4.market.google.PlayStore
import com.galvivo.iapv4.market.google.PlayStoreReceipt
import com.galvivo.stub.IapV4Routes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A game's IAP calls through IapV4Impl and its selected market, against the stand-in IAP server and Google Play. */
@RunWith(RobolectricTestRunner::class)
class IapV4ImplTest : SdkRun(activity = true) {
    private lateinit var iap: IapV4Routes

    @Before
    fun start() {
        // The server sells gem_old too, but Google Play no longer has it on sale.
        iap = IapV4Routes(server, auth, listOf("gem_100", "gem_500", "gem_old"), listOf("vip_month"))
        BillingStandIn.reset()
        // Prices are in micros: 990_000 becomes 0.99 USD, which the product-info test reads back
        // as 0.99 and "$0.99".
        BillingStandIn.addProduct("gem_100", "inapp", "100 gems", 990_000, "USD")
        BillingStandIn.addProduct("gem_500", "inapp", "500 gems", 3_990_000, "USD")
        BillingStandIn.addProduct("vip_month", "subs", "VIP month", 4_990_000, "USD")
        // IapV4Impl is process-wide: each test starts as a fresh launch with no market.
        IapV4Impl.markets.clear()
        IapV4Impl.selectedMarket = 0
        // Without this the PlayStore market would still count as connected from an earlier test.
        PlayStore.setInitialized(false)
    }

    @After
    fun stop() = BillingStandIn.reset()

    private fun marketConnect(): Pair<ResultAPI, List<IAPV4.IAPV4Type>?> =
        answer { done -> IapV4Impl.marketConnect { result, types -> done(result to types) } }

    private fun productInfo(subscription: Boolean = false): Pair<ResultAPI, List<IAPV4.IAPV4Product>?> = answer { done ->
        val listener = IAPV4.IAPV4ProductInfoListener { result, list, _ -> done(result to list) }
        // Launched on the main dispatcher and left to run; answer waits for the listener to fire,
        // not for the coroutine to end.
        CoroutineScope(Dispatchers.Main).launch {
            if (subscription) IapV4Impl.getSubscriptionProductInfo(listener, null) else IapV4Impl.getProductInfo(listener, null)
        }
    }

    /**
     * Only valid after a connect has filled IapV4Impl.markets; before that, the !! throws instead
     * of returning a market.
     */
    private val market: BaseMarketAPI get() = IapV4Impl.markets[IapV4Impl.selectedMarket]!!

    private fun purchase(product: IAPV4.IAPV4Product): Pair<ResultAPI, IAPV4.IAPV4Receipt?> = answer { done ->
        CoroutineScope(Dispatchers.Main).launch {
            // The payload given here is the one the receipt must carry back as iapPayload.
            IapV4Impl.purchase(JSONObject().put("market_pid", product.marketPid), product.marketPid, "payload-1", 1,
                { result, receipt -> done(result to receipt) }, product)
        }
    }

    private fun restore(subscription: Boolean = false): Pair<ResultAPI, List<IAPV4.IAPV4Receipt>?> = answer { done ->
        val listener = IAPV4.IAPV4RestoreListener { result, receipts -> done(result to receipts) }
        if (subscription) market.restoreSubscription(listener) else market.restore(listener)
    }

    private fun transactionFinish(pid: String): ResultAPI = answer { done -> market.transactionFinish(pid) { result, _ -> done(result) } }

    /**
     * Fetches the product list afresh on every call, which also connects the market. It throws
     * unless exactly one product has the pid, so gem_old would throw because Play does not list
     * it.
     */
    private fun gem(pid: String) = productInfo().second!!.single { it.marketPid == pid }

    @Test
    fun marketConnectNeedsASignedInPlayerThenConnectsGooglePlay() {
        val refused = marketConnect()
        // Before sign-in the connect is refused with a response error in the result rather than an
        // exception.
        assertEquals(ResultAPI.Code.IAPV4ResponseError, refused.first.code)
        setupAndSignIn()
        val (result, types) = marketConnect()
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE), types)
        assertTrue(IapV4Impl.isInitialized)
    }

    @Test
    fun getProductInfoConnectsTheMarketAndListsTheInAppProducts() {
        setupAndSignIn()
        val (result, products) = productInfo()
        assertTrue(result.toString(), result.isSuccess)
        // gem_old is sold by the server but missing from Billing, so only two products come back,
        // and the subscription is not among them.
        assertEquals(listOf("gem_100", "gem_500"), products!!.map { it.marketPid }.sorted())
        val gem = products.single { it.marketPid == "gem_100" }
        assertEquals(0.99, gem.price, 1e-9)
        assertEquals("USD", gem.currency)
        assertEquals("$0.99", gem.displayPrice)
    }

    @Test
    fun getSubscriptionProductInfoListsTheSubscriptions() {
        setupAndSignIn()
        marketConnect()
        val (result, products) = productInfo(subscription = true)
        assertTrue(result.toString(), result.isSuccess)
        assertEquals(listOf("vip_month"), products!!.map { it.marketPid })
    }

    @Test
    fun anUnpaidPurchaseEndsCancelledAndRestoreFindsNothing() {
        setupAndSignIn()
        val (result, receipt) = purchase(gem("gem_100"))
        // With the outcome left as reset, Billing cancels the payment, yet the order already
        // reached the server, as iap.orders shows.
        assertEquals(ResultAPI.Code.IAPV4CancelPayment, result.code)
        assertNull(receipt)
        assertEquals(listOf("gem_100"), iap.orders.map { it.marketPid })
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, restore().first.code)
    }

    @Test
    fun aPaidPurchaseIsRestoredUntilItsTransactionIsFinished() {
        setupAndSignIn()
        BillingStandIn.outcome = BillingStandIn.Outcome.PAID
        val (result, receipt) = purchase(gem("gem_500"))
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("gem_500", receipt!!.product.marketPid)
        assertEquals("payload-1", receipt.iapPayload)
        val token = (receipt as PlayStoreReceipt).purchase.purchaseToken
        // bypassInfo embeds the Play purchase token of this purchase.
        assertTrue(receipt.bypassInfo.contains(token))
        // Owned and not consumed: buying it again is refused until it is finished.
        assertEquals(ResultAPI.Code.IAPV4NeedRestore, purchase(gem("gem_500")).first.code)
        val (restored, receipts) = restore()
        assertTrue(restored.toString(), restored.isSuccess)
        assertEquals(token, (receipts!!.single() as PlayStoreReceipt).purchase.purchaseToken)
        // Finishing an in-app purchase consumes it, so the next restore is empty.
        assertTrue(transactionFinish("gem_500").isSuccess)
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, restore().first.code)
        // A consumed purchase is no longer owned.
        assertEquals(10, transactionFinish("gem_500").errorCode)
    }

    @Test
    fun aPaidSubscriptionIsRestoredAndAcknowledged() {
        setupAndSignIn()
        // Loads the subscription list first, so the market is connected and knows vip_month before
        // purchaseSubscription is called on it directly.
        productInfo(subscription = true)
        BillingStandIn.outcome = BillingStandIn.Outcome.PAID
        val param = IAPV4.IAPV4PurchaseParam().apply { marketPid = "vip_month"; iapPayload = "sub" }
        val (result, receipt) = answer<Pair<ResultAPI, IAPV4.IAPV4Receipt?>> { done -> market.purchaseSubscription(param) { r, rc -> done(r to rc) } }
        assertTrue(result.toString(), result.isSuccess)
        assertEquals("sub", receipt!!.iapPayload)
        // A subscription is not returned by the in-app restore, only by restoreSubscription.
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, restore().first.code)
        assertEquals(listOf("vip_month"), restore(subscription = true).second!!.map { it.product.marketPid })
        // Subscriptions are acknowledged, not consumed: they stay owned.
        assertTrue(transactionFinish("vip_month").isSuccess)
        assertTrue(restore(subscription = true).first.isSuccess)
    }

    @Test
    fun aPendingPurchaseIsNotRestored() {
        setupAndSignIn()
        BillingStandIn.outcome = BillingStandIn.Outcome.PENDING
        val (result, receipt) = purchase(gem("gem_100"))
        // A pending payment gets its own code and no receipt, and restore does not count it as
        // owned.
        assertEquals(ResultAPI.Code.IAPV4PlayStorePending, result.code)
        assertNull(receipt)
        assertEquals(ResultAPI.Code.IAPV4NothingToRestore, restore().first.code)
    }

    @Test
    fun purchaseNeedsTheMarketConnectedAndAProductOnSale() {
        setupAndSignIn()
        val product = IAPV4.IAPV4Product("inapp", "gem_100", "USD", 0.99, "$0.99", "100 gems", "")
        val (early, _) = purchase(product)
        // A hand-built product used before any connect is refused before an order reaches the
        // server.
        assertEquals(ResultAPI.Code.IAPV4ResponseError, early.code)
        assertTrue(iap.orders.isEmpty())
        productInfo()
        val gone = IAPV4.IAPV4Product("inapp", "gem_old", "USD", 1.0, "$1.00", "old gems", "")
        // Once the market is connected, a pid that Play does not sell fails as an empty market
        // pid.
        assertEquals(ResultAPI.Code.IAPV4EmptyParamMarketPID, purchase(gone).first.code)
    }

    @Test
    fun showInAppMessagesAnswersWhenNothingIsWaiting() {
        setupAndSignIn()
        marketConnect()
        val code = answer<Int> { done -> market.showInAppMessages(2) { done(it) } }
        // With no in-app message waiting, the listener receives 0.
        assertEquals(0, code)
    }
}
