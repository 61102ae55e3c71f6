/*
 * Prepares the Robolectric device so EOSSDK.init finds a browser. It installs
 * AndroidKeyStoreStandIn, then registers an activity that views http and https links. It also
 * registers a Custom Tabs service and tells the shadow application to hand that service's binder
 * to any bindService for it. BrowserTabs answers the service's calls with fixed values.
 */
package com.evrivel.mobile.eossdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import androidkeystore.AndroidKeyStoreStandIn
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import org.robolectric.Shadows.shadowOf

/**
 * The device's part in these tests: the Android Keystore, and a browser for http and https whose
 * Custom Tabs service EOSSDK.init binds.
 */
internal fun prepareDevice(activity: Activity) {
    AndroidKeyStoreStandIn.install()
    val pm = shadowOf(activity.packageManager)
    val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
    pm.addActivityIfNotPresent(browser)
    // DEFAULT and BROWSABLE are needed so that implicit VIEW intents for web links resolve to this
    // activity.
    pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        addDataScheme("http")
        addDataScheme("https")
    })
    val tabs = ComponentName("org.example.browser", "org.example.browser.Tabs")
    pm.addServiceIfNotPresent(tabs)
    // This is the action Custom Tabs clients query to find a provider, so the SDK's lookup finds
    // this service.
    pm.addIntentFilterForService(tabs, IntentFilter("android.support.customtabs.action.CustomTabsService"))
    // The service is made directly, without a service lifecycle; only its binder is used, and
    // bindService returns it.
    shadowOf(activity.application).setComponentNameAndServiceForBindService(tabs, BrowserTabs().onBind(Intent()))
}

/** The browser's Custom Tabs service: it accepts warm-up and sessions, and nothing more. */
internal class BrowserTabs : CustomTabsService() {
    /**
     * warmup and newSession succeed, so init can report a warm-up and a session, which EOSSDKTest
     * checks in the log.
     */
    override fun warmup(flags: Long) = true
    override fun newSession(session: CustomTabsSessionToken) = true
    override fun mayLaunchUrl(session: CustomTabsSessionToken, url: Uri?, extras: Bundle?, others: List<Bundle>?) = true
    override fun extraCommand(name: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(session: CustomTabsSessionToken, bundle: Bundle?) = false
    override fun requestPostMessageChannel(session: CustomTabsSessionToken, origin: Uri) = false
    /**
     * Every optional feature is refused: messages get RESULT_FAILURE_DISALLOWED and the rest
     * answer false or null.
     */
    override fun postMessage(session: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED
    override fun validateRelationship(session: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
    override fun receiveFile(session: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
}
