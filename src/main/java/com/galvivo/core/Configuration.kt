package com.galvivo.core

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.configuration.HiveZoneType

/**
 * Settings that the core layer reads; the SDK's XML configuration fills them at setup.
 */
object Configuration {
    /** Base address of the SDK's servers (scheme, host and port); UrlManager builds every API address on it. */
    @JvmStatic
    var serverUrl: String = ""

    @JvmStatic
    var zone: HiveZoneType = HiveZoneType.SANDBOX

    /** Sends a failed or slow request once more (see Protocol.retryNetwork). */
    @JvmStatic
    var retryNetwork: Boolean = true

    /** Sends requests straight to the mirror server when one is known for the address. */
    @JvmStatic
    var isMirrorUrlDirect: Boolean = false

    @JvmStatic
    var connectTimeoutSeconds: Int = 10

    @JvmStatic
    var useHercules: Boolean = false

    /** The SDK pages' theme, sent to each page the SDK's WebView opens. */
    @JvmStatic
    var hiveTheme: HiveThemeType = HiveThemeType.HiveLight

    /** Seconds a chat connect waits for the server's answer. */
    @JvmStatic
    var chatConnectionTimeout: Int = 10

    /** The game's language, from its XML configuration. */
    val gameLanguage: String get() = ConfigurationImpl.hiveLanguage

    /** The last sign-in's under-13 age gate answer. */
    @get:JvmName("ageGateU13")
    @set:JvmName("ageGateU13")
    var ageGateU13: Boolean = false

    @JvmStatic
    fun getAgeGateU13(): Boolean = ageGateU13

    /** The SDK's version, sent with each sign-in. */
    const val sdkVersion = "4.25.2.2"

    /** The game's metadata as setup read it (AuthV4Impl.setMetadataToConfiguration). */
    var metaData: org.json.JSONObject? = null
    var hiveCountry: String? = null
        private set
    var timezone: org.json.JSONObject? = null
        private set
    var whiteListDomains: String? = null
        private set
    var minGooglePlayServices: String? = null
        private set
    var googleLegacySupport: Boolean = false
        private set
    var company: String? = null
        private set
    var companyName: String? = null
        private set
    var companyIndex: Int = 0
        private set
    var appindex: Int = 0
        private set
    var gameId: String? = null
        private set
    var gameIndex: Int = 0
        private set
    var isOfflineMode: Boolean = false
        private set
    var ccuDeactivate: Boolean = false
        private set
    var eeaCountry: Boolean = false
        private set
    var facebookPermissionList: List<String> = emptyList()
        private set

    /** The OAuth client id of the game, from setup's metadata. */
    @get:JvmName("primaryClientId")
    var primaryClientId: String = ""
        private set

    fun getPrimaryClientId(): String = primaryClientId

    fun setHiveCountry(value: String?) { hiveCountry = value }
    fun setTimezone(value: org.json.JSONObject) { timezone = value }
    fun setWhiteListDomains(value: String?) { whiteListDomains = value }
    fun setMinGooglePlayServices(value: String?) { minGooglePlayServices = value }
    fun setGoogleLegacySupport(value: Boolean) { googleLegacySupport = value }
    fun setCompany(value: String?) { company = value }
    fun setCompanyName(value: String?) { companyName = value }
    fun setCompanyIndex(value: Int) { companyIndex = value }
    fun setAppindex(value: Int) { appindex = value }
    fun setGameId(value: String?) { gameId = value }
    fun setGameIndex(value: Int) { gameIndex = value }
    fun setOfflineMode(value: Boolean) { isOfflineMode = value }
    fun setCcuDeactivate(value: Boolean) { ccuDeactivate = value }
    fun setEEACountry(value: Boolean) { eeaCountry = value }
    fun setPrimaryClientId(value: String) { primaryClientId = value }
    fun setFacebookPermissionList(value: List<String>) { facebookPermissionList = value }

    fun isEEACountry(): Boolean = eeaCountry

    /** The game's app id (the XML configuration's `appId`). */
    val appId: String get() = ConfigurationImpl.appId

    /** The game server the player plays on; the game sets it. */
    var serverId: String = ""

    /** The store the build is for: "GO" (Google Play), "ON" (ONE store), "HU" (Huawei), "GA" (Galaxy Store); the game sets it. */
    var market: String? = null

    /** Airbridge's app token, app name and SDK signature; when set in code they win over the XML configuration's. */
    var airbridgeKey: String? = null
    var airbridgeAppName: String? = null
    var airbridgeSecretId: String? = null
    var airbridgeSecret: String? = null
}

/** The themes of the SDK's pages; a page reads the lower-case name. */
enum class HiveThemeType {
    HiveLight, HiveDark;

    val lowerCaseValue: String get() = name.lowercase()
}
