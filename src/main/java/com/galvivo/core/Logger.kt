/*
 * Writes core messages to the Android log under one tag; d, w, e and protocolLog all pass through
 * coreLog, which applies the logEnable switch.
 */
package com.galvivo.core

import android.util.Log

/**
 * The core layer's log.
 */
object Logger {
    private const val TAG = "HiveCore"

    enum class LogType { Debug, Info, Warning, Error }

    @JvmStatic
    var logEnable: Boolean = true

    @JvmStatic
    var debugNetworkLog: Boolean = false

    @JvmStatic
    fun d(msg: String) = coreLog(msg, LogType.Debug)

    @JvmStatic
    fun w(msg: String) = coreLog(msg, LogType.Warning)

    @JvmStatic
    fun e(msg: String) = coreLog(msg, LogType.Error)

    @JvmStatic
    fun coreLog(msg: String, type: LogType = LogType.Debug) {
        // Turning logEnable off silences Debug, Info and Warning lines, but Error lines are still
        // written.
        if (!logEnable && type != LogType.Error) return
        when (type) {
            LogType.Debug -> Log.d(TAG, msg)
            LogType.Info -> Log.i(TAG, msg)
            LogType.Warning -> Log.w(TAG, msg)
            LogType.Error -> Log.e(TAG, msg)
        }
    }

    /**
     * Takes the caller's type and follows the same logEnable rule as coreLog.
     */
    @JvmStatic
    fun protocolLog(msg: String, type: LogType) = coreLog(msg, type)
}
