/*
 * Connects the Airbridge SDK to the shared analytics provider adapter as a single object.
 * Credentials come from Configuration first and fall back to the provider JSON, and init loads the
 * event-name mappings into providerEvent. init must find a key, an app name and an initialized
 * HiveActivity. It then builds the SDK options, sets device aliases, starts tracking, handles
 * deeplinks and registers a stored push token. Later calls turn custom, standard, revenue and ad
 * events into Airbridge.trackEvent calls gated by isEnable(), while the consent, enable, under-13
 * and new-intent hooks change SDK state directly.
 */
package com.galvivo.analytics.provider.airbridge

import android.content.Context
import android.content.Intent
import android.util.Log

import co.ab180.airbridge.Airbridge
import co.ab180.airbridge.AirbridgeLogLevel
import co.ab180.airbridge.AirbridgeOptionBuilder

import com.galvivo.Analytics
import com.galvivo.HiveActivity
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

import org.json.JSONArray
import org.json.JSONObject

object AnalyticsProviderAirbridge : AnalyticsProviderAdapter(AnalyticsProviderType.AIRBRIDGE) {

    /**
     * Each credential is computed once, on first access, and then cached. A configured value that
     * is null or blank falls through to the provider JSON, and a missing JSON key yields "", which
     * init treats as not configured.
     */
    private val KEY by lazy { Configuration.airbridgeKey?.takeIf { it.isNotBlank() } ?: providerJsonObject.optString(KEY_key, "") }
    private val APP_NAME by lazy { Configuration.airbridgeAppName?.takeIf { it.isNotBlank() } ?: providerJsonObject.optString(KEY_appName, "")  }
    private val SECRET_ID by lazy { Configuration.airbridgeSecretId?.takeIf { it.isNotBlank() }?: providerJsonObject.optString(KEY_secretId, "")  }
    private val SECRET by lazy { Configuration.airbridgeSecret?.takeIf { it.isNotBlank() } ?: providerJsonObject.optString(KEY_secret, "") }

    private val events by lazy {
        val eventsObj = providerJsonObject.optJSONObject(KEY_events)
        eventsObj?.optJSONArray(KEY_event) ?: JSONArray().apply {
            eventsObj?.optJSONObject(KEY_event)?.let { put(it) }
        }
    }

    /**
     * Attribute-style keys read from each provider JSON entry; "events" and "event" are the
     * container names.
     */
    private const val KEY_key = "@key"
    private const val KEY_appName = "@appName"
    private const val KEY_secretId = "@secretId"
    private const val KEY_secret = "@secret"
    private const val KEY_events = "events"
    private const val KEY_event = "event"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    override fun init(did:String?, analyticsId:String?, onCreateIntent: Intent?): Boolean {
        // The mappings are filled before the credential checks, so providerEvent is populated even
        // when init later returns false. A later entry with the same @name overwrites an earlier
        // one.
        setProviderEventData()

        if(KEY.isBlank()) {
            Log.i("HIVE", "Airbridge key empty ")
            return false
        }

        if(APP_NAME.isBlank()) {
            Log.i("HIVE", "Airbridge app name empty ")
            return false
        }

        var isSetSignatureSDK = true
        // The SDK signature is set only when both the secret ID and the secret are present; if
        // either is blank, the builder is left without a signature.
        if(SECRET_ID.isBlank()|| SECRET.isBlank())  {
            LoggerImpl.d("[AnalyticsProviderAirbridge] more than one of setSDKSignature value is empty. ( $SECRET_ID, **** )")
            isSetSignatureSDK = false
        } else {
            LoggerImpl.d("[AnalyticsProviderAirbridge] setSDKSignature value ( $SECRET_ID, **** )")
        }

        // Market codes other than the four listed map to "", and the isNotEmpty check below then
        // leaves the market identifier unset.
        val appMarket = when(Configuration.market) {
            "GO" -> "playStore"
            "ON" -> "oneStore"
            "HU" -> "huaweiStore"
            "GA" -> "galaxyStore"
            else -> ""
        }

        // Without an initialized HiveActivity nothing is sent to the SDK and init returns false.
        // Otherwise the SDK is initialized with the application of the most recent activity.
        if(HiveActivity.isActivityInitialized()) {
            val builder = AirbridgeOptionBuilder(APP_NAME, KEY).apply {
                when (isSetSignatureSDK) {
                    true -> setSDKSignature(SECRET_ID, SECRET)
                    else -> {}
                }
                setSDKEnabled(true)
                // With auto-start off, tracking begins only at the explicit startTracking call
                // below, after the device aliases have been set.
                setAutoStartTrackingEnabled(false)

                val zone = Configuration.zone
                // Debug logging is switched on only for the TEST and SANDBOX zones.
                if(zone == HiveZoneType.TEST || zone == HiveZoneType.SANDBOX) {
                    setLogLevel(AirbridgeLogLevel.DEBUG)
                }

                if(appMarket.isNotEmpty()) {
                    setAppMarketIdentifier(appMarket)
                }
            }
            val option = builder.build()
            Airbridge.initializeSDK(HiveActivity.getRecentActivity()?.application!!, option)

            // A null did or analyticsId is skipped. The app, server and country aliases below are
            // set unconditionally.
            did?.let { did -> Airbridge.setDeviceAlias(HiveKeys.KEY_did.value, did) }
            analyticsId?.let { analyticsId -> Airbridge.setDeviceAlias(HiveKeys.KEY_analyticsId.value, analyticsId) }

            Airbridge.setDeviceAlias(HiveKeys.KEY_appId.value, Configuration.appId)
            Airbridge.setDeviceAlias(HiveKeys.KEY_serverId.value, Configuration.serverId)
            Airbridge.setDeviceAlias(HiveKeys.KEY_hiveCountry.value, Configuration.hiveCountry)
            LoggerImpl.d("[AnalyticsProviderAirbridge] init did $did, analyticsId : $analyticsId, serverId : ${Configuration.serverId}, hiveCountry : ${Configuration.hiveCountry}, appId : ${Configuration.appId}")

            Airbridge.startTracking()

            // The launch intent is handled only after tracking has started; later intents arrive
            // through onNewIntent.
            trackDeeplink(onCreateIntent)

            /**
             * 저장된 FCM 푸시 토큰이 있으면 Airbridge에 등록함.
             */
            Property.INSTANCE.getValue(com.galvivo.push.PushKeys.REGID_FCM, "").let {
                // The stored token defaults to "", so an empty value means no FCM token has been
                // saved and registration is skipped.
                if (!it.isNullOrEmpty()) {
                    LoggerImpl.d("[AnalyticsProviderAirbridge] init registerPushToken : $it")
                    Airbridge.registerPushToken(it)
                }
            }

            return true
        } else {
            LoggerImpl.d("HIVE", "[AnalyticsProviderAirbridge] init fail. HiveActivity is not initialized.")
        }

        return false
    }

    override fun onReferrerReceive(context: Context, intent: Intent) = Unit

    /**
     * A changed property is forwarded as a device alias under the same key.
     */
    override fun onChangeProperty(key: String, value: String) {
        Airbridge.setDeviceAlias(key, value)
    }

    override fun setCustomUserId(userId: String?) {
        // A null or whitespace-only ID such as "  " clears the stored user ID instead of setting
        // it.
        if(userId != null && !userId.isBlank()) {
            Airbridge.setUserID(userId)
        } else {
            Airbridge.clearUserID()
        }
    }

    override fun sendEvent(eventName: String) {
        // Only names with an entry in providerEvent are sent, and the mapped Airbridge name is
        // used. Unmapped names, or an empty mapping table, drop the event silently.
        if (isEnable() && providerEvent.isNotEmpty()) {
            providerEvent[eventName]?.let {
                Airbridge.trackEvent(it)
            }
        }
    }

    override fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
        if (isEnable() && providerEvent.isNotEmpty()) {
            providerEvent[eventName]?.let {
                // Semantic attributes are read from moduleSpecificAttributes, then the lowercased
                // AIRBRIDGE type value, then semanticAttributes. Any missing level makes the chain
                // pass null to Android.jsonToMap, as does a missing customAttributes.
                val semanticAttributes = attributes.optJSONObject("moduleSpecificAttributes")?.optJSONObject(AnalyticsProviderType.AIRBRIDGE.value.lowercase())?.optJSONObject("semanticAttributes")
                val semanticAttributesMap = Android.jsonToMap(semanticAttributes)

                val customAttributes = attributes.optJSONObject("customAttributes")
                val customAttributesMap = Android.jsonToMap(customAttributes)

                LoggerImpl.d("[AnalyticsProviderAirbridge] sendEventWithAttributes eventName : $eventName, semanticAttributes : $semanticAttributesMap, customAttributes : $customAttributesMap")

                Airbridge.trackEvent(it, semanticAttributesMap, customAttributesMap)
            }
        }
    }

    override fun sendStandardEvent(
        standardEventType: StandardEventType,
        attributes: Map<String, Any?>?
    ) {
        LoggerImpl.d("[AnalyticsProviderAirbridge] sendStandardEvent standardEventType : ${standardEventType.value}, attributes : $attributes")
        if (isEnable()) {
            // Only these four standard types have Airbridge categories; any other type is logged
            // and then ignored.
            val category = when (standardEventType) {
                StandardEventType.SIGN_IN -> "airbridge.user.signin"
                StandardEventType.SIGN_OUT -> "airbridge.user.signout"
                StandardEventType.REVIEW -> "airbridge.rate"
                StandardEventType.SHARE -> "airbridge.share"
                else -> null
            }

            category?.let {
                // On sign-out the user is cleared before the sign-out event is sent. The caller's
                // attributes go in the third argument with no semantic attributes.
                if (it == "airbridge.user.signout") {
                    Airbridge.clearUser()
                }
                Airbridge.trackEvent(it, null, attributes)
            }
        }
    }

    override fun sendStandardRevenueEvent(
        standardEventType: StandardEventType,
        analyticsRevenue: Analytics.AnalyticsRevenue
    ) {
        LoggerImpl.d("[AnalyticsProviderAirbridge] sendStandardRevenueEvent")
        if (isEnable()) {
            // The purchase attributes are built before the category is chosen, so they are
            // computed even for types that map to null.
            val attributes = createPurchaseSemanticAttributes(analyticsRevenue)

            val category = when (standardEventType) {
                StandardEventType.PURCHASE_START -> "airbridge.initiateCheckout"
                StandardEventType.PURCHASE_CANCELED -> "airbridge.ecommerce.order.canceled"
                else -> null
            }

            LoggerImpl.d("[AnalyticsProviderAirbridge] sendStandardRevenueEvent attributes : $attributes, category : $category")
            category?.let {
                Airbridge.trackEvent(it, attributes)
            }
        }
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        if (isEnable()) {
            // The product currency falls back to "", while the top-level currency below is passed
            // through as given, null included.
            val product = mapOf(
                "productID" to analyticsRevenue.pid,
                "name" to analyticsRevenue.title,
                "price" to analyticsRevenue.priceDouble,
                "quantity" to analyticsRevenue.itemCount,
                "currency" to (analyticsRevenue.currency ?: ""),
            )
            val attributes = mapOf(
                when (analyticsRevenue.productType.equals("consumable")) {
                    true -> "inAppPurchased" to true
                    else -> "isRenewal" to true
                },
                "value" to analyticsRevenue.revenue,
                "transactionID" to analyticsRevenue.refId,
                "currency" to analyticsRevenue.currency,
                "products" to listOf(product),
            )

            // The category follows the same consumable test as the flag above, so the flag and the
            // category always agree.
            val category = when (analyticsRevenue.productType.equals("consumable")) {
                true -> "airbridge.ecommerce.order.completed"
                else -> "airbridge.subscribe"
            }

            Airbridge.trackEvent(category, attributes)
        }
    }

    override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        if (isEnable()) {
            // The partner attributes are nested under the ad platform's name. For example,
            // adPlatform "p" yields {"adPartners":{"p":{...}}}, and revenue is sent both at the
            // top level and inside that entry.
            val partnerAttributes = mapOf(
                "ad_unit_id" to analyticsAdRevenue.adUnitId,
                "ad_type" to analyticsAdRevenue.adType,
                "ad_placement" to analyticsAdRevenue.adPlacement,
                "currency" to analyticsAdRevenue.currency,
                "revenue" to analyticsAdRevenue.revenue
            )
            val attributes = mapOf(
                "value" to analyticsAdRevenue.revenue,
                "adPartners" to mapOf(analyticsAdRevenue.adPlatform to partnerAttributes)
            )
            Airbridge.trackEvent("airbridge.adImpression", attributes)
        }
    }

    override fun sendAdStandardEvent(
        standardEventType: StandardEventType,
        attributes: Map<String, Any?>?
    ) {
        LoggerImpl.d("[AnalyticsProviderAirbridge] sendAdStandardEvent standardEventType : ${standardEventType.value}, attributes : $attributes")
        if (isEnable()) {
            // Only impressions and clicks map to Airbridge categories; other types do nothing.
            val category = when (standardEventType) {
                StandardEventType.AD_IMPRESSION -> "airbridge.adImpression"
                StandardEventType.AD_CLICK -> "airbridge.adClick"
                else -> null
            }

            category?.let { Airbridge.trackEvent(it, null, attributes) }
        }
    }

    /**
     * Builds the same product and flag layout as sendRevenueEvent but without a transaction ID.
     * For example, priceDouble 1.5 with itemCount 3 gives a value of 4.5.
     */
    private fun createPurchaseSemanticAttributes(analyticsRevenue: Analytics.AnalyticsRevenue) : Map<String, Any?> {
        LoggerImpl.d("[AnalyticsProviderAirbridge] createPurchaseSemanticAttributes analyticsRevenue $analyticsRevenue")
        val product = mapOf(
            "productID" to analyticsRevenue.pid,
            "name" to analyticsRevenue.title,
            "price" to analyticsRevenue.priceDouble,
            "quantity" to analyticsRevenue.itemCount,
            "currency" to (analyticsRevenue.currency ?: ""),
        )

        // A purchase that starts or is canceled has neither revenue nor a transaction yet: its
        // value is the unit price times the item count.
        val attributes = mapOf(
            when (analyticsRevenue.productType.equals("consumable")) {
                true -> "inAppPurchased" to true
                else -> "isRenewal" to true
            },
            "value" to analyticsRevenue.priceDouble * analyticsRevenue.itemCount,
            "currency" to analyticsRevenue.currency,
            "products" to listOf(product),
        )

        return attributes
    }

    private fun setProviderEventData() {
        for (i in 0 until events.length()) {
            // Non-object entries are skipped. An entry missing @name or @value makes getString
            // throw, the empty catch drops it, and the loop moves on to the next entry.
            val event = events.optJSONObject(i) ?: continue
            try {
                val eventName = event.getString(KEY_name)
                val providerEventName = event.getString(KEY_value)
                // Blank names on either side are not stored, so such events never match in the
                // send methods.
                if(eventName.isNotBlank() && providerEventName.isNotBlank()) {
                    providerEvent[eventName] = providerEventName
                }
            } catch (ex: Exception) {}
        }
    }

    override fun setEnableTracker(enable: Boolean) {
        // The base class state is updated first, so isEnable() already reflects the new value when
        // the SDK is switched.
        super.setEnableTracker(enable)
        if(enable) {
            Airbridge.enableSDK()
        } else {
            Airbridge.disableSDK()
        }
    }

    override fun trackUnder13() {
        super.trackUnder13()
        // Tracking stops after the base handling. setConsent calls startTracking without checking
        // this state.
        Airbridge.stopTracking()
    }

    override fun setConsent(settings: Map<String?, String>) {
        // Only the exact string "granted" counts as consent; a missing key or any other value
        // becomes "0".
        val ad_user_data = settings["ad_user_data"] == "granted"
        val ad_personalization = settings["ad_personalization"] == "granted"

        Airbridge.setDeviceAlias("eea", Configuration.isEEACountry().toConvertString())
        Airbridge.setDeviceAlias("adUserData", ad_user_data.toConvertString())
        Airbridge.setDeviceAlias("adPersonalization", ad_personalization.toConvertString())

        Airbridge.startTracking()
    }

    override fun onNewIntent(intent: Intent?) {
        // New intents are handled only while the provider is enabled, whereas init calls
        // trackDeeplink without this check.
        if(isEnable()) {
            trackDeeplink(intent)
        }
    }

    /**
     * Booleans are sent to the device aliases as "1" or "0".
     */
    private fun Boolean.toConvertString(): String {
        return when(this) {
            true -> "1"
            else -> "0"
        }
    }

    private fun trackDeeplink(intent: Intent?) {
        // The deferred deeplink is checked first, and when this call returns true the intent
        // itself is not examined. The deferred callback can receive null, which the run block
        // skips.
        if (Airbridge.handleDeferredDeeplink { deeplink ->
                LoggerImpl.d("[AnalyticsProviderAirbridge] trackDeeplink handleDeferredDeeplink uri $deeplink")
                deeplink?.run {
                    HiveLifecycle.onProcessUri(this.toString())
                }
            }) return

        LoggerImpl.d("[AnalyticsProviderAirbridge] trackDeeplink handleDeeplink intent $intent")
        // A null intent is only logged. Otherwise the resolved URI is passed as a string to
        // HiveLifecycle.onProcessUri.
        if (intent == null) {
            LoggerImpl.d("[AnalyticsProviderAirbridge] trackDeeplink handleDeeplink intent is null")
        } else {
            Airbridge.handleDeeplink(intent) { deeplink ->
                LoggerImpl.d("[AnalyticsProviderAirbridge] trackDeeplink handleDeeplink uri $deeplink")
                HiveLifecycle.onProcessUri(deeplink.toString())
            }
        }
    }
}
