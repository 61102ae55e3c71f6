package com.galvivo.logger

import android.util.Log

/**
 * The SDK's log: plain messages under the SDK tag, or under a caller's tag.
 */
object LoggerImpl {
    private const val TAG = "Hive"

    @JvmStatic
    fun d(msg: String) = d(TAG, msg)

    @JvmStatic
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun i(msg: String) = i(TAG, msg)

    @JvmStatic
    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun w(msg: String) = w(TAG, msg)

    @JvmStatic
    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    /** Logs a public API call with its arguments. */
    @JvmStatic
    fun apiCalledLog(tag: String, msg: String) = i(tag, "[API called] $msg")

    /** Logs what a public API call returned. */
    @JvmStatic
    fun apiReturnLog(tag: String, msg: String) = i(tag, "[API return] $msg")

    @JvmStatic
    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
