/*
 * Drives the game-facing analytics calls of AnalyticsImpl after a full SDK start, and checks what
 * reaches the log server routes and the Airbridge object. Each test first resets Airbridge and
 * both age-gate flags in start, so one test's settings do not carry into the next. It then calls
 * launchAndSetup, which builds an Activity and runs AuthV4 setup, and only after that makes its
 * analytics calls. The assertions read back Airbridge's recorded events, device aliases, user id
 * and tracking flags, the funnel records that AnalyticsRoutes collects, and the URIs that the
 * lifecycle listener gathers in uris.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.Airbridge
import com.galvivo.Analytics
import com.galvivo.SdkRun
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.AnalyticsProviderType
import com.galvivo.analytics.provider.AnalyticsProviderAdapter.StandardEventType
import com.galvivo.analytics.provider.airbridge.AnalyticsProviderAirbridge
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.stub.AnalyticsRoutes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.NumberFormat
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A game's analytics calls through AnalyticsImpl, with the SDK started as a game starts it (its
 * initializers, its Activity, AuthV4 setup), against the stand-in log server and the Airbridge
 * stand-in. The XML configuration (res/xml/hive_config.xml) names Airbridge and one event.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsImplTest : SdkRun(freshStart = true) {
    /**
     * Rebuilt in start over the inherited server; logs(name) returns the JSON records posted under
     * that name.
     */
    private lateinit var logs: AnalyticsRoutes
    /**
     * A thread-safe list, so the listener can add to it from whichever thread delivers a URI while
     * the test reads it.
     */
    private val uris = CopyOnWriteArrayList<String>()

    @Before
    fun start() {
        logs = AnalyticsRoutes(server)
        // A fresh install: Airbridge not started, tracking on, no age gate.
        Airbridge.reset()
        AnalyticsProviderAirbridge.setEnableTracker(true)
        AnalyticsProviderAirbridge.under13 = false
        // Both configuration classes keep their own age-gate flag, and underThirteenStopsTracking
        // sets one of them, so both are cleared before every test.
        ConfigurationImpl.ageGateU13 = false
        Configuration.ageGateU13 = false
        // Registered before launch, so a deferred deeplink handed on during setup is already
        // captured.
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onProcessUri(uri: String) {
                uris.add(uri)
            }
        })
    }

    /** The game's Activity opens (with [intent]) and runs AuthV4 setup. */
    private fun launchAndSetup(intent: Intent? = null) {
        // setup() takes the Activity through create, start and resume before AuthV4 setup runs
        // against it.
        Robolectric.buildActivity(Activity::class.java, intent).setup()
        // The ResultAPI text is the failure message, so a failed setup shows its code.
        val result = setup()
        assertTrue(result.toString(), result.isSuccess)
    }

    @Test
    fun setupsFunnelLogsReachTheLogServer() {
        launchAndSetup()
        // Funnel records arrive asynchronously, so the test idles until at least two are there
        // before reading them.
        idleUntil { logs.logs("funnels").size >= 2 }
        val funnels = logs.logs("funnels")
        // Compared as a set, so the order in which the two tracks arrived does not matter.
        assertEquals(setOf("SDK_BEGIN", "NOTICE_POPUP"), funnels.map { it.getJSONObject("data").getString("track") }.toSet())
        assertEquals("com.galvivo.example", funnels[0].getString("appid"))
        assertEquals(AnalyticsImpl.analyticsId, funnels[0].getString("analyticsId"))
    }

    @Test
    fun setupStartsAirbridgeWithAliasesAndTracking() {
        // Set before launch, so the serverId alias is already known when setup registers aliases.
        Configuration.serverId = "server-1"
        launchAndSetup()
        val option = Airbridge.option!!
        assertEquals("example", option.appName)
        assertEquals("example-app-token", option.appToken)
        // Auto-start is off in the option, yet isTracking is true after setup, so setup starts
        // tracking itself.
        assertFalse(option.autoStartTrackingEnabled)
        assertTrue(Airbridge.isTracking)
        assertEquals(HiveLifecycle.did, Airbridge.deviceAliases["did"])
        assertEquals(AnalyticsImpl.analyticsId, Airbridge.deviceAliases["analyticsId"])
        assertEquals("com.galvivo.example", Airbridge.deviceAliases["appId"])
        assertEquals("server-1", Airbridge.deviceAliases["serverId"])
        assertEquals("KR", Airbridge.deviceAliases["hiveCountry"])
    }

    @Test
    fun storedPushTokenIsRegisteredAtStart() {
        // The FCM token is stored before launch; setup has to read it and register it with
        // Airbridge.
        Property.INSTANCE.setValue(com.galvivo.push.PushKeys.REGID_FCM, "fcm-token-1")
        launchAndSetup()
        assertEquals("fcm-token-1", Airbridge.pushToken)
    }

    @Test
    fun customEventsGoUnderTheConfiguredName() {
        launchAndSetup()
        // Only configured names are sent: "tutorial_complete" goes out as the category
        // "tutorialComplete", and "not_configured" produces no event.
        AnalyticsImpl.sendEvent("tutorial_complete")
        AnalyticsImpl.sendEvent("not_configured")
        // The airbridge module's semanticAttributes become the event's semantic map (value 10) and
        // customAttributes its custom map (stage 3), matching the second expected Event.
        val attributes = JSONObject()
            .put("customAttributes", JSONObject().put("stage", 3))
            .put("moduleSpecificAttributes", JSONObject().put("airbridge", JSONObject().put("semanticAttributes", JSONObject().put("value", 10))))
        AnalyticsImpl.sendEventWithAttributes("tutorial_complete", attributes)
        assertEquals(
            listOf(Airbridge.Event("tutorialComplete", null, null), Airbridge.Event("tutorialComplete", mapOf("value" to 10), mapOf("stage" to 3))),
            Airbridge.events,
        )
    }

    @Test
    fun standardEventsGoUnderAirbridgesCategories() {
        launchAndSetup()
        AnalyticsImpl.setCustomUserId("player-1")
        // SHARE and SIGN_OUT map to Airbridge categories; PURCHASE_START sent through this call
        // with no revenue data adds no event.
        AnalyticsImpl.sendStandardEvent(StandardEventType.SHARE, mapOf("sns_type" to "sms"))
        AnalyticsImpl.sendStandardEvent(StandardEventType.SIGN_OUT, null)
        AnalyticsImpl.sendStandardEvent(StandardEventType.PURCHASE_START, null)
        assertEquals(
            listOf(Airbridge.Event("airbridge.share", null, mapOf("sns_type" to "sms")), Airbridge.Event("airbridge.user.signout", null, null)),
            Airbridge.events,
        )
        // Sign-out forgets the user.
        assertNull(Airbridge.userId)
    }

    @Test
    fun revenueEventsCarryThePriceAndRevenue() {
        launchAndSetup()
        // As the store code sends a purchase start: the price as the default locale writes it.
        val start = Analytics.AnalyticsRevenue().apply {
            productType = "consumable"
            currency = "USD"
            pid = "gem_100"
            // In an English default locale 1200.5 formats as "1,200.5", and the checks below
            // expect it parsed back to the Double 1200.5.
            price = NumberFormat.getInstance().format(1200.5)
            itemCount = 1
        }
        AnalyticsImpl.sendStandardRevenueEvent(StandardEventType.PURCHASE_START, start)
        val checkout = Airbridge.events.single()
        assertEquals("airbridge.initiateCheckout", checkout.category)
        // The parsed price is both the checkout's value and the price of its single product.
        assertEquals(1200.5, checkout.semanticAttributes!!["value"])
        assertEquals(1200.5, (checkout.semanticAttributes!!["products"] as List<*>).filterIsInstance<Map<*, *>>().single()["price"])

        // apply changes start itself, adding revenue and refId and switching to subscription, so
        // "purchase" maps to airbridge.subscribe with isRenewal true.
        AnalyticsImpl.sendRevenueEvent("purchase", start.apply { revenue = 1100.0; refId = "order-7"; productType = "subscription" })
        val subscribed = Airbridge.events.last()
        assertEquals("airbridge.subscribe", subscribed.category)
        assertEquals(listOf(true, 1100.0, "order-7"), listOf("isRenewal", "value", "transactionID").map { subscribed.semanticAttributes!![it] })
    }

    @Test
    fun adEventsCarryThePlatformsRevenue() {
        launchAndSetup()
        // Ad revenue is recorded as an adImpression whose adPartners map is keyed by adPlatform
        // and holds adUnitId as ad_unit_id.
        AnalyticsImpl.sendAdRevenueEvent(Analytics.AnalyticsAdRevenue().apply {
            adPlatform = "admob"; adUnitId = "unit-1"; adType = "banner"; currency = "USD"; revenue = 0.02
        })
        AnalyticsImpl.sendAdStandardEvent(StandardEventType.AD_CLICK, mapOf("placement" to "home"))
        // Destructuring takes the first two recorded events in the order they were sent.
        val (impression, click) = Airbridge.events
        assertEquals("airbridge.adImpression", impression.category)
        assertEquals("unit-1", ((impression.semanticAttributes!!["adPartners"] as Map<*, *>)["admob"] as Map<*, *>)["ad_unit_id"])
        assertEquals(Airbridge.Event("airbridge.adClick", null, mapOf("placement" to "home")), click)
    }

    @Test
    fun deeplinksReachTheLifecycle() {
        // The install came from an ad: its deferred link is handled at start, in place of the launch intent's.
        Airbridge.deferredDeeplink = Uri.parse("example://deferred")
        launchAndSetup(Intent(Intent.ACTION_VIEW, Uri.parse("example://launch")))
        // A later VIEW intent's data URI is handed on to the lifecycle.
        AnalyticsImpl.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("example://stage/3")))
        // An intent with no link hands nothing on.
        AnalyticsImpl.onNewIntent(Intent(Intent.ACTION_MAIN))
        AnalyticsImpl.onNewIntent(null)
        assertEquals(listOf("example://deferred", "example://stage/3"), uris)
    }

    @Test
    fun userIdAndConsentReachAirbridge() {
        launchAndSetup()
        AnalyticsImpl.setCustomUserId("player-1")
        assertEquals("player-1", Airbridge.userId)
        // A blank id clears the user instead of storing " ".
        AnalyticsImpl.setCustomUserId(" ")
        assertNull(Airbridge.userId)
        // Consent is written as device aliases: eea "0", with granted giving "1" and denied giving
        // "0".
        AnalyticsImpl.setConsent(mapOf("ad_user_data" to "granted", "ad_personalization" to "denied"))
        assertEquals(listOf("0", "1", "0"), listOf("eea", "adUserData", "adPersonalization").map { Airbridge.deviceAliases[it] })
    }

    @Test
    fun disabledTrackerSendsNothingUntilEnabled() {
        launchAndSetup()
        // Disabling switches the Airbridge SDK off, and both events and deeplinks are dropped
        // while it is off.
        AnalyticsImpl.setEnableTracker(AnalyticsProviderType.AIRBRIDGE, false)
        assertFalse(Airbridge.isSDKEnabled)
        AnalyticsImpl.sendEvent("tutorial_complete")
        AnalyticsImpl.sendStandardEvent(StandardEventType.SHARE, null)
        AnalyticsImpl.onNewIntent(Intent(Intent.ACTION_VIEW, Uri.parse("example://stage/3")))
        assertTrue(Airbridge.events.isEmpty())
        assertTrue(uris.isEmpty())
        // Re-enabling lets the next event through, so exactly one event is recorded.
        AnalyticsImpl.setEnableTracker(AnalyticsProviderType.AIRBRIDGE, true)
        AnalyticsImpl.sendEvent("tutorial_complete")
        assertEquals("tutorialComplete", Airbridge.events.single().category)
    }

    @Test
    fun underThirteenStopsTracking() {
        // The terms screen's age gate said the player is under 13.
        ConfigurationImpl.ageGateU13 = true
        // With the flag set before launch, setup leaves tracking off, and even ad events are
        // dropped.
        launchAndSetup()
        assertFalse(Airbridge.isTracking)
        AnalyticsImpl.sendEvent("tutorial_complete")
        AnalyticsImpl.sendAdStandardEvent(StandardEventType.AD_IMPRESSION, null)
        assertTrue(Airbridge.events.isEmpty())
    }
}
