package com.galvivo

import android.content.Context
import com.galvivo.core.HiveCoreInitializer

/**
 * The SDK's own settings a game can read: its version and whether it logs.
 */
object Configuration {
    /** The application context the SDK started with. */
    @get:JvmName("context")
    val context: Context
        get() = HiveCoreInitializer.initContext

    /** Writes the SDK's detailed log (and the emulator check's clipboard note). */
    @get:JvmName("useLog")
    @set:JvmName("useLog")
    var useLog: Boolean = false

    @JvmStatic
    fun getUseLog(): Boolean = useLog

    /** The game's app id from its XML configuration. */
    @JvmStatic
    fun getAppId(): String = com.galvivo.configuration.ConfigurationImpl.appId

    @JvmStatic
    fun getHiveSDKVersion(): String = com.galvivo.core.Configuration.sdkVersion

    /** The application context the SDK started with. */
    @JvmStatic
    fun getContext(): Context = HiveCoreInitializer.initContext
}
