package com.galvivo.base

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Platform
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device and the app as the SDK sees them.
 */
object Android {
    /** The device's Android id, or null where it can't be read. */
    @JvmStatic
    fun internalGetAndroidId(): String? = Platform.getAndroidId()

    /** Closes the game's current activity. */
    @JvmStatic
    fun finish() {
        HiveActivity.recentActivity?.finish()
    }

    /** Which device ids the player agreed to share (the terms' privacy flags). */
    @get:JvmName("hwIds")
    val hwIds: MutableMap<String, Boolean> = mutableMapOf()

    @JvmStatic
    fun getHwIds(): MutableMap<String, Boolean> = hwIds

    @JvmStatic
    fun getOSVersion(): String = Platform.osVersion

    @JvmStatic
    fun getOSVersionCode(): Int = Platform.osAPILevel

    val osVersion: String get() = getOSVersion()
    val osVersionCode: Int get() = getOSVersionCode()

    @get:JvmName("OSVersion")
    val OSVersion: String get() = getOSVersion()

    @get:JvmName("OSVersionCode")
    val OSVersionCode: Int get() = getOSVersionCode()
    val deviceModel: String get() = Platform.deviceModel
    val language: String? get() = Platform.getLanguage()
    val mobileDeviceNumber: String? get() = Platform.getMdn()

    @get:JvmName("country")
    val country: String? get() = Platform.getCountry()

    @JvmStatic
    fun getCountry(): String? = country

    /** The app's version name. */
    val appVersion: String?
        get() = HiveCoreInitializer.initContext.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName }

    /** The advertising id; null, as no advertising-id service is in the build. */
    @get:JvmName("advertisingId")
    val advertisingId: String? = null

    @JvmStatic
    fun getAdvertisingId(): String? = advertisingId

    /** True on Google Play Games for PC. */
    val isGPGEmulator: Boolean
        get() = HiveCoreInitializer.initContext.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")

    /** True on an emulator, by the build's fingerprint. */
    @JvmStatic
    fun isEmulator(): Boolean = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
        Build.MODEL.contains("Emulator") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")

    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
    }

    @JvmStatic
    fun copyToClipboard(context: Context?, label: String, text: String) {
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /** A map as a JSON object (nested maps and lists included). */
    @JvmStatic
    fun mapToJSON(map: Map<String, Any>?): Any = JSONObject(map ?: emptyMap<String, Any>())

    /** A JSON object as a map (nested objects as maps, arrays as lists, JSON null as null); null for null. */
    @JvmStatic
    fun jsonToMap(json: JSONObject?): Map<String, Any?>? = json?.keys()?.asSequence()?.associateWith { fromJson(json.opt(it)) }

    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> jsonToMap(value)
        is JSONArray -> (0 until value.length()).map { fromJson(value.opt(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
