package com.galvivo.promotion

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.standalone.HiveLifecycle

/** Started by androidx.startup: registers the promotion module and starts a player's promotion at sign-in. */
class PromotionInitializer : Initializer<PromotionInitializer> {
    override fun create(context: Context): PromotionInitializer {
        HiveModuleManager.discover(PromotionImpl)
        HiveLifecycle.registerHiveLifecycleListeners(PromotionImpl.lifecycleListener)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
