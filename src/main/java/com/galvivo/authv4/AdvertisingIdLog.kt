/*
 * Writes a debug block with the advertising ID, then passes HiveActivity.recentActivity to
 * remote-logging validation, and finally logs the AuthV4.setup() call with its listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl

/** AdvertisingId Log. */
internal fun AuthV4.advertisingIdLog(setupListener: AuthV4.AuthV4SetupListener?) {
    val advertisingId: String? = Android.getAdvertisingId()
    val sbAdvertisingId = StringBuilder()
    sbAdvertisingId.append("\n=== Advertising ID in setup ===\n")
    // A null ID is replaced by a fixed message, so the block is written in both cases.
    if (advertisingId != null) sbAdvertisingId.append(advertisingId) else sbAdvertisingId.append(
        "It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()"
    )
    sbAdvertisingId.append("\n=== Advertising ID ===\n\n")

    LoggerImpl.dL(sbAdvertisingId.toString())

    RemoteLoggerV2.remoteLoggingValidation(HiveActivity.recentActivity)

    // api call log
    LoggerImpl.i(AuthV4.TAG, String.format("[API_CALL] ===  %s ===\nlistener = %s", "AuthV4.setup()", setupListener))
}
