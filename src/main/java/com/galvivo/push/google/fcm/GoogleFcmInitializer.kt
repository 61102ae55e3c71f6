/*
 * Works as an App Startup initializer: it runs after the core and base initializers listed as
 * dependencies. It reports this module's version entries, registers itself with HiveModuleManager,
 * and adds one Fcm instance of type FCM to PushImpl's list of remote push providers.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.push.GoogleFcm
import com.galvivo.push.PushImpl

class GoogleFcmInitializer : Initializer<GoogleFcmInitializer>, GoogleFcm {
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    override fun getVersionInfo(): Map<String, String> = HashMap<String, String>().apply {
        this[ModuleCheckName.hive_Push_Google_Fcm] = "25.2.2"
        runCatching {
            this[ModuleCheckName.firebase_Messaging] = "24.0.2"
        }
    }

    override fun create(context: Context): GoogleFcmInitializer {
        HiveModuleManager.discover(this)
        // The application context is passed, not the startup context, because the Fcm instance
        // keeps it for later Firebase initialization.
        PushImpl.addRemotePushInstance(
            Fcm(
                context.applicationContext,
                PushImpl.RemotePushType.FCM
            )
        )
        return this
    }
}
