package com.galvivo.analytics

import android.content.Intent
import com.galvivo.Analytics
import com.galvivo.HiveActivity
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.AnalyticsProviderType
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.StandardEventType
import com.galvivo.analytics.provider.airbridge.AnalyticsProviderAirbridge
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.putCommonInfo
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.AuthV4Call
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The SDK's analytics: its own logs (the user entry funnel, the emulator check, promotion image
 * loads), posted to the analytics log server, and the game's events, handed to the analytics
 * providers that the XML configuration names under `<providers>`. The providers start when setup
 * finishes (setup's first funnel log brings this object up, which registers for that).
 */
object AnalyticsImpl {
    /** The steps of a player's first entry that the funnel log records. */
    enum class FunnelsTrack { SDK_BEGIN, NOTICE_POPUP, SERVER_MAINTENANCE_POPUP }

    private const val KEY_ANALYTICS_ID = "analytics.analytics_id"

    /** The providers this SDK has, by the name the XML configuration gives them. */
    private val known: Map<AnalyticsProviderType, AnalyticsProviderAdapter> = mapOf(
        AnalyticsProviderType.AIRBRIDGE to AnalyticsProviderAirbridge,
    )

    /** The providers the configuration names and that started. */
    private val providers = ConcurrentHashMap<AnalyticsProviderType, AnalyticsProviderAdapter>()

    /** This install's id in the analytics logs and providers, made once and kept. */
    val analyticsId: String
        @Synchronized get() = Property.INSTANCE.getValue(KEY_ANALYTICS_ID)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also {
                Property.INSTANCE.setValue(KEY_ANALYTICS_ID, it)
                Property.INSTANCE.writeProperties()
            }

    init {
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onSetupFinished() = startProviders()
            override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) = checkUnder13()
        })
    }

    /** Starts each provider the configuration names, with the game's launch intent for its deeplink. */
    private fun startProviders() {
        val configured = ConfigurationImpl.analyticsProviders
        known.forEach { (type, provider) ->
            val json = configured.optJSONObject(type.value) ?: return@forEach
            provider.providerJsonObject = json
            if (provider.init(HiveLifecycle.did, analyticsId, HiveActivity.recentActivity?.intent)) {
                providers[type] = provider
            } else {
                providers.remove(type)
            }
        }
        LoggerImpl.d("[Analytics] providers started: ${providers.keys}")
        checkUnder13()
    }

    /** The age gate says the player is under 13: each provider stops. */
    private fun checkUnder13() {
        if (ConfigurationImpl.ageGateU13 || Configuration.ageGateU13) providers.values.forEach { it.trackUnder13() }
    }

    fun sendUserEntryFunnelsLogs(track: FunnelsTrack) =
        sendLog("funnels", JSONObject().put("track", track.name))

    fun sendClientEmulatorBaseDataLog(name: String, cause: String) =
        sendLog("emulator", JSONObject().put("name", name).put("cause", cause))

    fun sendPromotionImageDownloadLog(elapsedTime: Long, totalCount: Int, successCount: Int) =
        sendLog("promotion_image_download", JSONObject().put("elapsed_time", elapsedTime).put("total_count", totalCount).put("success_count", successCount))

    /** Posts one log of [category] with [fields] and the common fields to the log server; a failure is only logged. */
    private fun sendLog(category: String, fields: JSONObject) {
        val protocol = Protocol { AuthV4Call(UrlManager.Analytics.log) }
        protocol.setParam("category", category)
        protocol.setParam("analyticsId", analyticsId)
        protocol.setParam("data", fields)
        protocol.setParams(JSONObject().putCommonInfo())
        protocol.request { if (!it.response.isSuccess) LoggerImpl.w("[Analytics] $category log not sent: ${it.response}") }
    }

    fun sendEvent(eventName: String) = providers.values.forEach { it.sendEvent(eventName) }

    fun sendEventWithAttributes(eventName: String, attributes: JSONObject) =
        providers.values.forEach { it.sendEventWithAttributes(eventName, attributes) }

    fun sendStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any?>?) =
        providers.values.forEach { it.sendStandardEvent(standardEventType, attributes) }

    fun sendStandardRevenueEvent(standardEventType: StandardEventType, analyticsRevenue: Analytics.AnalyticsRevenue) =
        providers.values.forEach { it.sendStandardRevenueEvent(standardEventType, analyticsRevenue) }

    fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) =
        providers.values.forEach { it.sendRevenueEvent(eventName, analyticsRevenue) }

    fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) =
        providers.values.forEach { it.sendAdRevenueEvent(analyticsAdRevenue) }

    fun sendAdStandardEvent(standardEventType: StandardEventType, attributes: Map<String, Any?>?) =
        providers.values.forEach { it.sendAdStandardEvent(standardEventType, attributes) }

    /** The game's own id for the player; null or blank clears it. */
    fun setCustomUserId(userId: String?) = providers.values.forEach { it.setCustomUserId(userId) }

    /** The player's consent ("ad_user_data", "ad_personalization": "granted" or "denied"). */
    fun setConsent(settings: Map<String?, String>) = providers.values.forEach { it.setConsent(settings) }

    /** Turns one provider's tracking on or off. */
    fun setEnableTracker(providerType: AnalyticsProviderType, enable: Boolean) {
        providers[providerType]?.setEnableTracker(enable)
    }

    /** The game's activity got a new intent (Activity.onNewIntent): a deeplink it opens is handed on. */
    fun onNewIntent(intent: Intent?) = providers.values.forEach { it.onNewIntent(intent) }
}
