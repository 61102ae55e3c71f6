/*
 * Keeps a key/value store from PropertyManager whose file name is prefixed with the current
 * Configuration.zone, and reloads it whenever the zone changes. Every public accessor is
 * synchronized and calls checkZoneAndLoad first, so the first access or any zone switch triggers
 * loadProperties. On each load, values are copied from a legacy encrypted file, and an older
 * device id is moved into "hlc.did". setValue and removeValue only call set and remove on the
 * store, while writeProperties calls write.
 */
package com.galvivo.base

import android.content.Context
import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.core.PropertyManager
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.ui.Resource
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Properties

open class Property(val propertiesFileName : String) {
    companion object {
        /**
         * migration and migrationDid also use this name, through endsWith, to recognize the main
         * SDK file.
         */
        private const val sdkFileName = "hivesdkv4config.dat"
        val INSTANCE: Property by lazy { Property(sdkFileName) }
    }

    enum class PropertySaveOption {
        NotSave,
        SaveEmptyString
    }

    /**
     * Zone of the currently loaded store; setting it to null forces a reload on the next access.
     */
    private var lastZoneType: HiveZoneType? = null
    private lateinit var properties : com.galvivo.core.Property
    /**
     * Read on every load, so a change takes effect only at the next reload; when true, the file
     * becomes zone value + "_" + propertiesFileName.
     */
    var isPrefixFileName = true

    private fun checkZoneAndLoad() {
        // The store reloads when it was never loaded or when the zone differs from the last one
        // loaded, for example after a zone switch between two calls.
        if (!isPropertiesInitialized() || (lastZoneType != Configuration.zone)) {
            lastZoneType = Configuration.zone
            properties = loadProperties()
        }
    }

    private fun isPropertiesInitialized(): Boolean {
        return ::properties.isInitialized
    }

    // Copies values from the legacy encrypted property file into the new one and deletes the legacy file.
    private fun migration(property: com.galvivo.core.Property, fileName: String): com.galvivo.core.Property {
        val context = HiveCoreInitializer.initContext
        // For the main SDK file, the legacy name is the zone value followed by "_Hivev2Prop.dat";
        // any other file reads a legacy file of the same name from filesDir.
        val preFileName = if (fileName.endsWith(sdkFileName)) {
            Configuration.zone.value + "_Hivev2Prop.dat"
        } else {
            fileName
        }
        if(!Resource.isExistFile(context, preFileName)) {
            return property
        }

        val prop = Properties()
        var fileRead : String? = null
        try {
            val propFile = File(context.filesDir, preFileName)
            fileRead = Resource.readFile(propFile)?.toString(Charsets.UTF_8)
            // A blank or unreadable legacy file leaves the store unchanged.
            if (fileRead.isNullOrBlank()) {
                return property
            }
            Logger.d("[Property Migration] : $preFileName")
            // If there is no Android id, the legacy file name serves as the key source; the AES
            // key is the MD5 hash of it.
            val key = Android.internalGetAndroidId() ?: preFileName
            val decryptedData : String = Crypto.run {
                val secretKey = createHash(Crypto.HashType.MD5, key.toByteArray())
                decryptAES(Crypto.HashType.MD5, secretKey, fileRead)
            }
            prop.load(ByteArrayInputStream(decryptedData.toByteArray()))
            // Only non-blank values are copied, and they overwrite existing keys of the same name.
            for (skey in prop.stringPropertyNames()) {
                val sval = prop.getProperty(skey)
                if (!sval.isNullOrBlank()) {
                    property.set(skey, sval)
                    Logger.d("[Property Migration] [$preFileName]: $skey, $sval")
                }
            }
            // The legacy file is deleted only after a successful write, so a failed write leaves
            // it to be migrated again on the next load.
            if(property.write()) {
                prop.clear()
                propFile.delete()
                Logger.d("[Property Migration] Complete.")
            } else {
                Logger.e("[Property Migration] Failed.")
            }

        } catch (e: Exception) {
            // Any exception is only logged, and the store keeps whatever values were already set.
            Logger.w("[Property] migration() " + "\n" + "e: " + "${e.message}")
        }
        return property
    }

    // Moves an older device id into "hlc.did" when that key is still empty.
    private fun migrationDid(property: com.galvivo.core.Property): com.galvivo.core.Property {
        val fileName = property.getFileName()
        if(fileName.endsWith(sdkFileName)) {
            property.get("hlc.did").let {
                if(it.isNullOrBlank()) {
                    Logger.d("[Property] migrationDid")
                    val v4did = property.get("authv4.did")
                    val v1did = property.get("auth.did")
                    // The newer "authv4.did" takes precedence over "auth.did"; the moved key is
                    // removed and the store is written at once.
                    if(!v4did.isNullOrBlank()) {
                        property.set("hlc.did", v4did)
                        property.remove("authv4.did")
                        property.write()
                    } else if(!v1did.isNullOrBlank()) {
                        property.set("hlc.did", v1did)
                        property.remove("auth.did")
                        property.write()
                    }
                }
            }
        }
        return property
    }

    @Synchronized
    fun deletePropertyFile(): Boolean {
        checkZoneAndLoad()
        // Clearing lastZoneType on success makes the next call load a fresh store.
        return if (properties.delete()) {
            lastZoneType = null
            true
        } else
            false
    }

    @Synchronized
    fun getValue(name: String): String? {
        checkZoneAndLoad()
        return properties.get(name)
    }

    @Synchronized
    fun getValue(name: String, defValue: String): String {
        checkZoneAndLoad()
        // The default applies only when the key is absent, not when it holds an empty string.
        return properties.get(name) ?: defValue
    }

    @Synchronized
    protected open fun loadProperties(context: Context? = null): com.galvivo.core.Property {
        val realPropertyFileName = if(isPrefixFileName) {
            Configuration.zone.value + "_" + propertiesFileName
        } else {
            propertiesFileName
        }
        val property = if(null == context) {
            PropertyManager.getInstance(realPropertyFileName)
        } else {
            HiveCoreInitializer.initContext = context.applicationContext
            PropertyManager.getInstance(context, realPropertyFileName)
        }
        // migration runs before migrationDid, so device ids copied from the legacy file can still
        // be moved.
        return migration(property, realPropertyFileName).let {
            migrationDid(it)
        }
    }

    @Synchronized
    fun removeValue(name: String): Boolean {
        checkZoneAndLoad()
        // Returns true whether or not the key existed.
        properties.remove(name)
        return true
    }

    @Synchronized
    fun setValue(name: String, value: String?, saveOption: PropertySaveOption = PropertySaveOption.SaveEmptyString) : Boolean {
        checkZoneAndLoad()
        // A null value with NotSave changes nothing and returns false; the default,
        // SaveEmptyString, stores "".
        return if (null == value) {
            when(saveOption) {
                PropertySaveOption.NotSave -> false
                PropertySaveOption.SaveEmptyString -> {
                    properties.set(name, "")
                    true
                }
            }
        } else {
            properties.set(name, value)
            true
        }
    }

    @Synchronized
    fun writeProperties(): Boolean {
        checkZoneAndLoad()
        return properties.write()
    }
}
