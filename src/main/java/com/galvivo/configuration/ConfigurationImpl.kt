package com.galvivo.configuration

import android.content.res.XmlResourceParser
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * The game's settings from its XML configuration, the app resource `res/xml/hive_config.xml`:
 * `<hive>` with child elements `appId`, `serverUrl`, `language`, `useLog`, `ageGateU13`,
 * `agreementDetermineBaseAccount` and `hivePermissionViewOn`, and `providers`, the analytics
 * providers. `serverUrl` sets [Configuration.serverUrl] unless the game set it in code before
 * setup.
 */
object ConfigurationImpl {
    private const val AGE_GATE_U13 = "configuration.age_gate_u13"

    @get:JvmName("appId")
    var appId: String = ""
        private set

    fun getAppId(): String = appId

    @get:JvmName("hiveLanguage")
    var hiveLanguage: String = ""
        private set

    fun getHiveLanguage(): String = hiveLanguage

    /** The server's country for the game, from setup's metadata. */
    fun getHiveCountry(): String? = Configuration.hiveCountry

    /** The SDK version the game was built against (the XML's `referenceSDKVersion`), if any. */
    var referenceSDKVersion: String = ""
        private set

    private var agreementDetermineBaseAccount = false

    private var hivePermissionViewOn = false

    /** True when the SDK shows its own permission notice before asking the system. */
    fun getHivePermissionViewOn(): Boolean = hivePermissionViewOn

    /** True when terms are agreed per player after sign-in rather than per device at setup. */
    fun isAgreementDetermineBaseAccount(): Boolean = agreementDetermineBaseAccount

    @get:JvmName("agreementDetermineBaseAccount")
    val isAgreementDetermineBaseAccount: Boolean get() = agreementDetermineBaseAccount

    /** The under-13 age gate, kept across launches once true. */
    @get:JvmName("ageGateU13")
    @set:JvmName("ageGateU13")
    var ageGateU13: Boolean
        get() = Property.INSTANCE.getValue(AGE_GATE_U13) == "true"
        set(value) {
            Property.INSTANCE.setValue(AGE_GATE_U13, value.toString())
            Property.INSTANCE.writeProperties()
        }

    fun setAgeGateU13(value: Boolean) {
        ageGateU13 = value
    }

    /**
     * The analytics providers under `<providers>`, each under its element's name: its attributes
     * as "@name" values and its child elements nested the same way (a repeated one as an array).
     */
    var analyticsProviders: JSONObject = JSONObject()
        private set

    /** Reads the XML configuration; false when it is missing or has no appId. */
    fun parseXmlConfigurationFile(): Boolean {
        val context = HiveCoreInitializer.initContext
        val id = context.resources.getIdentifier("hive_config", "xml", context.packageName)
        if (id == 0) {
            LoggerImpl.w("[ConfigurationImpl] res/xml/hive_config.xml not found")
            return false
        }
        val values = HashMap<String, String>()
        analyticsProviders = JSONObject()
        try {
            context.resources.getXml(id).use { parser -> read(parser, values) }
        } catch (e: Exception) {
            LoggerImpl.w("[ConfigurationImpl] parse error: $e")
            return false
        }
        appId = values["appId"].orEmpty()
        hiveLanguage = values["language"] ?: java.util.Locale.getDefault().language
        referenceSDKVersion = values["referenceSDKVersion"].orEmpty()
        agreementDetermineBaseAccount = values["agreementDetermineBaseAccount"].toBoolean()
        hivePermissionViewOn = values["hivePermissionViewOn"].toBoolean()
        com.galvivo.Configuration.useLog = values["useLog"].toBoolean()
        Configuration.ageGateU13 = values["ageGateU13"].toBoolean()
        if (Configuration.serverUrl.isBlank()) Configuration.serverUrl = values["serverUrl"].orEmpty()
        return appId.isNotBlank()
    }

    private fun read(parser: XmlResourceParser, values: MutableMap<String, String>) {
        var name: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> if (parser.name == "providers") analyticsProviders = element(parser) else name = parser.name
                XmlPullParser.TEXT -> name?.let { values[it] = parser.text.trim() }
                XmlPullParser.END_TAG -> name = null
            }
        }
    }

    /** The element the parser stands on, read to its end tag. */
    private fun element(parser: XmlResourceParser): JSONObject {
        val json = JSONObject()
        for (index in 0 until parser.attributeCount) json.put("@" + parser.getAttributeName(index), parser.getAttributeValue(index))
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType == XmlPullParser.START_TAG) json.accumulate(parser.name, element(parser))
        }
        return json
    }
}
