package com.galvivo.matchmaking

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Started by androidx.startup after the core and base initializers: registers the matchmaking
 * module that the MatchMaking facade looks up.
 */
internal class MatchMakingInitializer : Initializer<MatchMakingInitializer> {
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    override fun create(context: Context): MatchMakingInitializer {
        HiveModuleManager.discover(MatchMakingImpl)
        return this
    }
}
