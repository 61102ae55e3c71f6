/*
 * Registers ChatImpl with HiveModuleManager when androidx.startup runs this initializer, which
 * happens only after HiveCoreInitializer and HiveInitializer have been created.
 */
package com.galvivo.chat

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

internal class ChatInitializer : Initializer<ChatInitializer> {
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    override fun create(context: Context): ChatInitializer {
        HiveModuleManager.discover(ChatImpl)
        return this
    }
}
