package com.galvivo

import android.content.Context
import com.galvivo.core.HiveCoreInitializer

/**
 * The SDK's own settings a game can read: its version and whether it logs.
 */
object Configuration {
    /** Writes the SDK's detailed log (and the emulator check's clipboard note). */
    @get:JvmName("useLog")
    @set:JvmName("useLog")
    var useLog: Boolean = false

    @JvmStatic
    fun getUseLog(): Boolean = useLog

    @JvmStatic
    fun getHiveSDKVersion(): String = com.galvivo.core.Configuration.sdkVersion

    /** The application context the SDK started with. */
    @JvmStatic
    fun getContext(): Context = HiveCoreInitializer.initContext
}
