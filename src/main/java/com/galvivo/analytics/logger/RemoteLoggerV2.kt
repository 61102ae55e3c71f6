package com.galvivo.analytics.logger

import android.app.Activity
import com.galvivo.logger.LoggerImpl

/**
 * The remote log of the SDK's own log lines. No remote log server is in the build: remote logging
 * is never enabled.
 */
object RemoteLoggerV2 {
    fun remoteLoggingValidation(activity: Activity?) {
        LoggerImpl.d("[RemoteLogger] remote logging off")
    }
}
