/*
 * Androidx startup initializer that registers itself with the module manager and hooks lifecycle
 * callbacks for the Hercules component. When initialization or setup finishes, it loads the native
 * library and passes the device id if Hercules is enabled; on sign-in it passes a player id. It
 * also reports its module version entries.
 */
package com.galvivo.hercules

import android.content.Context
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.HiveHercules
import com.galvivo.standalone.HiveLifecycle
import androidx.startup.Initializer

class HerculesInitializer : Initializer<HerculesInitializer>, HiveHercules {

    /**
     * Registration happens here, so the listener callbacks fire only for lifecycle events raised
     * after startup creates this initializer.
     */
    override fun create(context: Context): HerculesInitializer {
        HiveModuleManager.discover(this)
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onInitializeFinished() {
                processInitHercules()
            }

            override fun onSetupFinished() {
                processInitHercules()
            }

            override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
                val vid = hiveAccount.vid
                // The vid is preferred; the uid is used when the vid is null or empty. The native
                // library is loaded only when Hercules is enabled.
                if (Configuration.useHercules) ProviderHercules.setPlayerId(if (vid.isNullOrEmpty()) hiveAccount.uid else vid)
            }
        })
        return this
    }

    /**
     * Listing the core initializer makes androidx startup run it before create() here.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
        )
    }

    /**
     * Keys come from ModuleCheckName, so callers can look the entries up by module name.
     */
    override fun getVersionInfo(): MutableMap<String, String> {
        val moduleMap = HashMap<String, String>()
        moduleMap[ModuleCheckName.hive_Hercules] = "24.4.0"
        try {
            moduleMap[ModuleCheckName.hercules_Security] = "20231116"
        } catch (e: Throwable) {
        }
        return moduleMap
    }

    /**
     * Runs on both onInitializeFinished and onSetupFinished, so the load, initialize and device-id
     * steps can repeat.
     */
    private fun processInitHercules() {
        if (Configuration.useHercules) {
            Logger.w("[Hercules] Hercules is enabled.")
            try {
                System.loadLibrary("Hercules")
                ProviderHercules.initialize()
                ProviderHercules.setDeviceId(HiveLifecycle.account.did)
            } catch (e: Throwable) {
                Logger.e("[Hercules] Hercules native library(so) does not found. $e")
                Android.finish()
            }
        } else {
            Logger.w("[Hercules] Hercules is disabled.")
        }
    }
}
