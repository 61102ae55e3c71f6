package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import com.galvivo.Analytics
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Base of the analytics providers (attribution SDKs) that AnalyticsImpl hands the game's events
 * to. A provider sends only while [isEnable]: tracking on and the player not under 13.
 */
abstract class AnalyticsProviderAdapter(val providerType: AnalyticsProviderType) {
    /** [value] names the provider in the XML configuration and in event attributes. */
    enum class AnalyticsProviderType(val value: String) {
        AIRBRIDGE("Airbridge"),
    }

    enum class StandardEventType(val value: String) {
        SIGN_IN("sign_in"),
        SIGN_OUT("sign_out"),
        REVIEW("review"),
        SHARE("share"),
        PURCHASE_START("purchase_start"),
        PURCHASE_CANCELED("purchase_canceled"),
        AD_IMPRESSION("ad_impression"),
        AD_CLICK("ad_click"),
    }

    /** The provider's element of the XML configuration (attributes as "@name", child elements nested). */
    var providerJsonObject: JSONObject = JSONObject()

    /** The game's event name to the provider's event name. */
    val providerEvent: MutableMap<String, String> = ConcurrentHashMap()

    @Volatile private var enableTracker = true
    @Volatile internal var under13 = false

    fun isEnable(): Boolean = enableTracker && !under13

    /** Starts the provider; false when its settings are missing or it cannot start yet. */
    abstract fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean
    abstract fun onReferrerReceive(context: Context, intent: Intent)
    abstract fun onChangeProperty(key: String, value: String)
    abstract fun setCustomUserId(userId: String?)
    abstract fun sendEvent(eventName: String)
    abstract fun sendEventWithAttributes(eventName: String, attributes: JSONObject)
    abstract fun sendStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any?>?)
    abstract fun sendStandardRevenueEvent(standardEventType: StandardEventType, analyticsRevenue: Analytics.AnalyticsRevenue)
    abstract fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue)
    abstract fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue)
    abstract fun sendAdStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any?>?)
    abstract fun setConsent(settings: Map<String?, String>)
    abstract fun onNewIntent(intent: Intent?)

    open fun setEnableTracker(enable: Boolean) {
        enableTracker = enable
    }

    /** The player is under 13: nothing more is sent for them. */
    open fun trackUnder13() {
        under13 = true
    }
}
