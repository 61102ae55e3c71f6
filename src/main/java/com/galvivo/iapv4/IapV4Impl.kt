package com.galvivo.iapv4

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.galvivo.Analytics
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.iapv4.market.google.PlayStore
import com.galvivo.logger.LoggerImpl

import java.text.NumberFormat
import java.util.ArrayList

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject

object IapV4Impl {
	private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
	private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

	/** The markets of this build, by IAPV4Type value; marketConnect puts in those the IAP server lists. */
	val markets = ConcurrentHashMap<Int, BaseMarketAPI>()

	/** The IAPV4Type value of the market in use; 0 until one is selected. */
	@Volatile
	var selectedMarket = 0

	/** The selected market has connected and found its products. */
	val isInitialized: Boolean
		get() = markets[selectedMarket]?.isInitialized ?: false

	/**
	 * Asks the IAP server for the game's markets and their product ids, keeps the ones this build
	 * has (Google Play), selects it when it is the only one and connects it. [listener] is answered
	 * on the main thread.
	 */
	fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
		activityLifecycle
		val mainListener = IAPV4.IAPV4MarketInfoListener { result, types -> mainHandler.post { listener.onIAPV4MarketInfo(result, types) } }
		scope.launch {
			val connect = IapV4Network.marketConnect()
			if (!connect.response.isSuccess) {
				val msg = "[HiveIAP] marketConnect response failed(${connect.response.iapV4Result}): ${connect.response.iapV4ResultMsg}"
				LoggerImpl.w(msg)
				mainListener.onIAPV4MarketInfo(ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError, msg), null)
				return@launch
			}
			connect.markets.filter { it.id == IAPV4.IAPV4Type.GOOGLE_PLAYSTORE.value }.forEach {
				PlayStore.market = it
				markets[it.id] = PlayStore
			}
			if (selectedMarket == 0 && markets.size == 1) {
				selectedMarket = markets.keys.first()
			}
			val market = markets[selectedMarket]
			if (market == null) {
				val msg = "[HiveIAP] marketConnect: no market of this build is listed"
				LoggerImpl.w(msg)
				mainListener.onIAPV4MarketInfo(ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, msg), null)
			} else {
				market.marketConnect(mainListener)
			}
		}
	}

	/**
	 * Hands the game's activity pauses, resumes and ends on to the markets, from the first market
	 * connect on: Google Play times out a purchase flow left pending after a resume.
	 */
	private val activityLifecycle by lazy {
		(HiveCoreInitializer.initContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
			override fun onActivityPaused(activity: Activity) = markets.values.forEach { it.onPause(activity) }
			override fun onActivityResumed(activity: Activity) = markets.values.forEach { it.onResume(activity) }
			override fun onActivityDestroyed(activity: Activity) = markets.values.forEach { it.onDestroy(activity) }
			override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
			override fun onActivityStarted(activity: Activity) {}
			override fun onActivityStopped(activity: Activity) {}
			override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
		})
	}

	/**
	 * Selects the market for a caller that found none selected, then runs [listener] with the
	 * outcome. This build has one market, so it is selected without asking the player.
	 */
	fun showMarketSelection(listener: (ResultAPI) -> Unit) {
		val market = markets.keys.singleOrNull()
		if (market == null) {
			listener(ResultAPI(-5, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] no market to select"))
		} else {
			selectedMarket = market
			listener(ResultAPI())
		}
	}

	fun productInfoMarketSelection(handler: Handler?, listener: IAPV4.IAPV4ProductInfoListener) =
		ProductInfoMarketSelectionCallback(handler, listener)

	fun subscriptionInfoMarketSelection(handler: Handler?, listener: IAPV4.IAPV4ProductInfoListener) =
		SubscriptionProductInfoMarketSelectionCallback(handler, listener)

	/** The game's purchase listener, with the market pid it was given for. */
	class InnerPurchaseListener(private val listener: IAPV4.IAPV4PurchaseListener) : IAPV4.IAPV4PurchaseListener {
		var marketPid: String? = null

		override fun onIAPV4Purchase(result: ResultAPI, iapV4Receipt: IAPV4.IAPV4Receipt?) {
			LoggerImpl.d("[HiveIAP] purchase($marketPid) finished: $result")
			listener.onIAPV4Purchase(result, iapV4Receipt)
		}
	}

	/** Answers a purchase's [listener] on the main thread. */
	fun onPurchaseFinish(result: ResultAPI, receipt: IAPV4.IAPV4Receipt?, listener: IAPV4.IAPV4PurchaseListener) {
		mainHandler.post { listener.onIAPV4Purchase(result, receipt) }
	}

	/** Answers a restore's [listener] on the main thread. */
	fun onRestoreFinish(result: ResultAPI, receipts: List<IAPV4.IAPV4Receipt>?, listener: IAPV4.IAPV4RestoreListener) {
		mainHandler.post { listener.onIAPV4Restore(result, receipts?.let { ArrayList(it) }) }
	}

	/** Answers a transaction finish's [listener] on the main thread. */
	fun onTransactionFinish(result: ResultAPI, marketPid: String, receipt: IAPV4.IAPV4Receipt?, listener: IAPV4.IAPV4TransactionFinishListener) {
		LoggerImpl.d("[HiveIAP] transactionFinish($marketPid): $result, receipt: ${receipt?.bypassInfo}")
		mainHandler.post { listener.onIAPV4TransactionFinish(result, marketPid) }
	}

	suspend fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler?) : Unit = withContext(Dispatchers.Main) {
		if(isInitialized == false) {
			LoggerImpl.w("[HiveIAP] getProductInfo need market initialize. Try to internal marketConnect.")
			// Suspends until marketConnect reports back. The isActive check drops a callback that
			// arrives after cancellation or after a first resume, since resuming twice would
			// throw.
			val result = suspendCancellableCoroutine<ResultAPI> { cont ->
				marketConnect(object : IAPV4.IAPV4MarketInfoListener {
					override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type?>?) {
						LoggerImpl.d("[HiveIAP] getProductInfo: internal marketConnect result: $result")
						if (cont.isActive) {
							cont.resume(result)
						}
					}
				})
			}

			// On connect failure the listener gets -8 with a null list and 0, and no market
			// selection is shown.
			if (result.isFailure) {
				withContext(Dispatchers.Main) {
					listener.onIAPV4ProductInfo(ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] getProductInfo need market initialize"), null, 0)
				}
				return@withContext
			}
		}

		// 0 means no market has been selected yet
		if (selectedMarket == 0) {
			LoggerImpl.d("[HiveIAP] no selected market")
			val marketSelectionListener = productInfoMarketSelection(handler, listener)
			showMarketSelection(marketSelectionListener)
		} else {
			// selectedMarket must be a key in markets here, or the !! throws.
			markets[selectedMarket]!!.getProductInfo(listener)
		}

		Unit //put Unit as return type
	}

	suspend fun getSubscriptionProductInfo(listener: IAPV4.IAPV4ProductInfoListener, handler: Handler?) : Unit = withContext(Dispatchers.Main) {
		if(isInitialized == false) {
			LoggerImpl.w("[HiveIAP] getSubscriptionProductInfo need market initialize. Try to internal marketConnect.")
			val result = suspendCancellableCoroutine<ResultAPI> { cont ->
				marketConnect(object : IAPV4.IAPV4MarketInfoListener {
					override fun onIAPV4MarketInfo(result: ResultAPI, iapV4TypeList: ArrayList<IAPV4.IAPV4Type?>?) {
						LoggerImpl.d("[HiveIAP] getSubscriptionProductInfo: internal marketConnect result: $result")
						if (cont.isActive) {
							cont.resume(result)
						}
					}
				})
			}

			if (result.isFailure) {
				withContext(Dispatchers.Main) {
					listener.onIAPV4ProductInfo(ResultAPI(-8, ResultAPI.Code.IAPV4NeedMarketConnect, "[HiveIAP] getSubscriptionProductInfo need market initialize"), null, 0)
				}
				return@withContext
			}
		}

		// 0 means no market has been selected yet
		if (selectedMarket == 0) {
			LoggerImpl.d("[HiveIAP] no selected market")
			val marketSelectionListener = subscriptionInfoMarketSelection(handler, listener)
			showMarketSelection(marketSelectionListener)
		} else {
			markets[selectedMarket]!!.getSubscriptionProductInfo(listener)
		}

		Unit //put Unit as return type
	}

	suspend fun purchase(jsonPrePurchaseData: JSONObject, marketPid: String, iapPayload: String,
	                     quantity: Int, listener: IAPV4.IAPV4PurchaseListener, gameProduct: IAPV4.IAPV4Product) {
		// The server pre-purchase must succeed before the market purchase is started.
		val preResult = IapV4Network.purchase(IapV4Network.REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE, jsonPrePurchaseData)
		val iapV4Response = preResult.response
		if (iapV4Response.isSuccess) {
			// An InnerPurchaseListener is passed through as is, so repeated calls never wrap it
			// twice; a new wrapper records marketPid.
			markets[selectedMarket]!!.purchase(marketPid, iapPayload, quantity,
					if (listener is IapV4Impl.InnerPurchaseListener) {
						listener
					} else {
						IapV4Impl.InnerPurchaseListener(listener).apply {
							this.marketPid = marketPid
						}
					}
			)

			// Runs after the market purchase has already been dispatched, so an analytics
			// exception is only logged and never ends the purchase.
			val analyticsException = runCatching {
				//region:analytics - purchase start.
				val analyticsRevenue = Analytics.AnalyticsRevenue().apply {
					this.productType = gameProduct.productType
					this.currency = gameProduct.currency
					this.title = gameProduct.title
					this.pid = gameProduct.marketPid
					// Uses the default locale's grouping and separators, e.g. 1200.5 becomes
					// "1,200.5" in an English locale.
					this.price = NumberFormat.getInstance().format(gameProduct.price)
					this.itemCount = quantity
				}
				AnalyticsImpl.sendStandardRevenueEvent(AnalyticsProviderAdapter.StandardEventType.PURCHASE_START, analyticsRevenue)
				//end region:analytics - purchase start.
			}.exceptionOrNull()
			analyticsException?.run {
				LoggerImpl.d("[HiveIAP] Purchase sendStandardRevenueEvent exception : $this")
			}
		} else {
			// Here the market purchase is never started; the error goes to the listener through
			// onPurchaseFinish.
			val errorMessage = "[HiveIAP] Purchase pre-purchase response failed(" + iapV4Response.iapV4Result + "): " + iapV4Response.iapV4ResultMsg
			LoggerImpl.w(errorMessage)
			val error = ResultAPI(-8, ResultAPI.Code.IAPV4ResponseError, errorMessage)
			onPurchaseFinish(error, null, listener)
		}
	}
}
