/*
 * Keeps the application context when androidx.startup calls create, so code without a Context of
 * its own can reach it through initContext; it depends on no other initializer.
 */
package com.galvivo.core

import android.content.Context
import androidx.startup.Initializer

/**
 * Started by androidx.startup before every other initializer: keeps the application context.
 */
class HiveCoreInitializer : Initializer<HiveCoreInitializer> {
    companion object {
        @JvmStatic
        lateinit var initContext: Context

        /**
         * Check this before reading initContext, which throws until create has run.
         */
        @JvmStatic
        fun isInitContextInitialized(): Boolean = ::initContext.isInitialized
    }

    override fun create(context: Context): HiveCoreInitializer {
        initContext = context.applicationContext
        Logger.d("[HiveCoreInitializer] created")
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
