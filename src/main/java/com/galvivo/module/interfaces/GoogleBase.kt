/*
 * Declares the Google base module contract: advertising info returned through a callback, a Play
 * services availability check whose show and minApkVersion default to false and 0, and provider
 * installation.
 */
package com.galvivo.module.interfaces

import android.content.Context
import androidx.annotation.AnyThread
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleBase: HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.service_Google_Base

    @AnyThread
    fun getAdvertisingClientInfo(context: Context, callback: (ads: String, set: Boolean) -> Unit)

    fun isGooglePlayServicesAvailable(context: Context, show: Boolean = false, minApkVersion: Int = 0): Boolean

    fun installProvider(context: Context)
}
