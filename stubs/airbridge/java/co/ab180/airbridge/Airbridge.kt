/*
 * Stand-in for the Airbridge attribution SDK (co.ab180.airbridge), which no public registry
 * serves: the members the SDK's Airbridge provider calls, with their names and signatures. It
 * sends nothing anywhere; it keeps the SDK's state (started, on or off, tracking, device aliases,
 * user, push token) and records every event and deeplink it is handed, for tests to read.
 */
package co.ab180.airbridge

import android.app.Application
import android.content.Intent
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Airbridge {
    /** One trackEvent call as handed. */
    data class Event(val category: String, val semanticAttributes: Map<String, Any?>?, val customAttributes: Map<String, Any?>?)

    /** The option of the last initializeSDK, or null before it. */
    @Volatile var option: AirbridgeOption? = null
        private set
    @Volatile var isSDKEnabled = false
        private set
    @Volatile var isTracking = false
        private set
    @Volatile var userId: String? = null
        private set
    @Volatile var pushToken: String? = null
        private set
    val deviceAliases = ConcurrentHashMap<String, String?>()
    val events = CopyOnWriteArrayList<Event>()
    /** The deeplinks handed on to the app, deferred ones included. */
    val deeplinks = CopyOnWriteArrayList<Uri>()

    /** The link the attribution server holds for this install (what the ad the user came from opens), or null. */
    @Volatile var deferredDeeplink: Uri? = null
    private var deferredAsked = false

    fun initializeSDK(app: Application, option: AirbridgeOption) {
        this.option = option
        isSDKEnabled = option.sdkEnabled
        isTracking = option.sdkEnabled && option.autoStartTrackingEnabled
    }

    fun setDeviceAlias(key: String, value: String?) {
        deviceAliases[key] = value
    }

    fun startTracking() {
        if (option != null) isTracking = true
    }

    fun stopTracking() {
        isTracking = false
    }

    fun registerPushToken(token: String) {
        pushToken = token
    }

    fun setUserID(id: String) {
        userId = id
    }

    fun clearUserID() {
        userId = null
    }

    fun clearUser() {
        userId = null
    }

    fun trackEvent(category: String, semanticAttributes: Map<String, Any?>? = null, customAttributes: Map<String, Any?>? = null) {
        events.add(Event(category, semanticAttributes, customAttributes))
    }

    fun enableSDK() {
        isSDKEnabled = true
    }

    fun disableSDK() {
        isSDKEnabled = false
        isTracking = false
    }

    /**
     * Asks once per install, after start and while tracking, for the install's deferred deeplink:
     * true when this call handles it ([onSuccess] gets the link, or null when there is none).
     */
    fun handleDeferredDeeplink(onSuccess: (Uri?) -> Unit): Boolean {
        if (option == null || !isTracking || deferredAsked) return false
        deferredAsked = true
        deferredDeeplink?.let { deeplinks.add(it) }
        onSuccess(deferredDeeplink)
        return true
    }

    /** True when [intent] opens a link; [onSuccess] gets it. */
    fun handleDeeplink(intent: Intent, onSuccess: (Uri) -> Unit): Boolean {
        val uri = intent.data ?: return false
        if (option == null || !isSDKEnabled) return false
        deeplinks.add(uri)
        onSuccess(uri)
        return true
    }

    /** Back to a fresh install (tests). */
    fun reset() {
        option = null
        isSDKEnabled = false
        isTracking = false
        userId = null
        pushToken = null
        deferredDeeplink = null
        deferredAsked = false
        deviceAliases.clear()
        events.clear()
        deeplinks.clear()
    }
}
