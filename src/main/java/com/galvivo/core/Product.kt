/*
 * Reads this application's own package information through PackageManager, finding the package
 * through HiveCoreInitializer.initContext. Lookups that pass flags use the flags-object overloads
 * on API 33 and above and the int-flag overloads below. Failures are caught, logged as warnings
 * and returned as null, or -1 for the version code, while getApplicationName catches nothing.
 */
package com.galvivo.core

import android.content.pm.PackageManager
import android.os.Build

object Product {
    /**
     * Returns the manifest meta-data string stored under name; a missing key or non-string value
     * gives null, and an app with no meta-data makes metaData null, whose exception is caught and
     * also gives null.
     */
    fun getValue(name: String): String? {
        try {
            val context = HiveCoreInitializer.initContext
            val packageManager = context.packageManager
            // The ApplicationInfoFlags overload exists only from API 33, so older versions use the
            // int-flag call.
            val applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            }
            val bundle = applicationInfo.metaData
            return bundle.getString(name)
        } catch (e: Exception) {
            val msg = "[Product] getValue(name: $name) e: ${e.message}"
            Logger.coreLog(msg, Logger.LogType.Warning)
            return null
        }
    }

    /**
     * A labelRes of 0 means the label is not a string resource, so an empty string is returned
     * instead of any literal label.
     */
    fun getApplicationName(): String = HiveCoreInitializer.initContext.let { context ->
        context.applicationInfo.labelRes.let { labelResId ->
            if (labelResId == 0) "" else context.getString(labelResId)
        }
    }

    fun getAppVersionCode(): Long {
        try {
            val context = HiveCoreInitializer.initContext
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // From API 28 the Long code also carries versionCodeMajor in its high 32 bits; older
            // releases only have the Int versionCode.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageInfo.longVersionCode else packageInfo.versionCode.toLong()
        } catch (e: Exception) {
            val msg = "[Product] getAppVersionCode() e: ${e.message}"
            Logger.coreLog(msg, Logger.LogType.Warning)
        }
        // -1 marks a failed lookup.
        return -1
    }

    /**
     * Returns the package name as read back from ApplicationInfo; the meta-data flag does not
     * affect the result.
     */
    fun getAppIdentifier(): String? {
        try {
            val context = HiveCoreInitializer.initContext
            val packageName = context.packageName
            val packageManager = context.packageManager
            val applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.GET_META_DATA
                )
            }
            return applicationInfo.packageName
        } catch (e: Exception) {
            Logger.coreLog(
                "[Product] getAppIdentifier() e: ${e.message}",
                Logger.LogType.Warning
            )
        }
        return null
    }

    fun getBuildVersion(): String? {
        try {
            val context = HiveCoreInitializer.initContext
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    0
                )
            }
            // versionName can itself be null, so null does not always mean an exception.
            return packageInfo.versionName
        } catch (e: Exception) {
            val msg = "[Product] getBuildVersion() e: ${e.message}"
            Logger.coreLog(msg, Logger.LogType.Warning)
        }
        return null
    }
}
