package com.galvivo.iapv4

import android.os.Handler

import com.galvivo.Analytics
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.logger.LoggerImpl

import java.text.NumberFormat
import java.util.ArrayList

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONObject

object IapV4Impl {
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
			val testResult = runCatching {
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
			testResult?.run {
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
