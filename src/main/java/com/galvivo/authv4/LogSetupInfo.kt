/*
 * Logs setup diagnostics: the advertising ID or a fallback note at debug level, a remote-logging
 * check on the most recent activity, then the setup call with its listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl

/**
 * The listener is only formatted into the log, never invoked.
 */
internal fun logSetupInfo(setupListener: AuthV4.AuthV4SetupListener?) {
    // Advertising Id log
    val advertisingId = Android.advertisingId
    // run returns the last append's result, so msg is the StringBuilder itself.
    val msg = StringBuilder().run {
        append("\n=== Advertising ID in setup ===\n")
        // A null ID still yields an entry, with fallback text.
        if (advertisingId != null) {
            append(advertisingId)
        } else {
            append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
        }
        append("\n=== Advertising ID ===\n\n")
    }
    LoggerImpl.dL(msg.toString())

    RemoteLoggerV2.remoteLoggingValidation(HiveActivity.getRecentActivity())

    // API Call Log
    LoggerImpl.i(AuthV4.getTAG(), String.format("[API_CALL] ===  %s ===\nlistener = %s", "AuthV4.setup()", setupListener))
}
