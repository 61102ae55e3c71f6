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

    @JvmStatic
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    /** An error of the API named [apiName]. */
    @JvmStatic
    fun e(tag: String, msg: String, apiName: String) {
        Log.e(tag, "[$apiName] $msg")
    }

    @JvmStatic
    fun v(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    /** The line logged when an API answers its caller's listener. */
    @JvmStatic
    fun apiCallbackLog(tag: String, apiName: String, result: String) {
        Log.i(tag, "[$apiName] callback: $result")
    }

    // The L forms carry the full detail (local log), the R forms the short line meant for the
    // release log; both go to the device log.
    @JvmStatic fun dL(msg: String) = d(msg)
    @JvmStatic fun dL(tag: String, msg: String) = d(tag, msg)
    @JvmStatic fun dR(msg: String) = d(msg)
    @JvmStatic fun dR(tag: String, msg: String) = d(tag, msg)
    @JvmStatic fun iL(msg: String) = i(msg)
    @JvmStatic fun iR(msg: String) = i(msg)
    @JvmStatic fun iL(tag: String, msg: String) = i(tag, msg)
    @JvmStatic fun iR(tag: String, msg: String) = i(tag, msg)
    @JvmStatic fun wL(msg: String) = w(msg)
    @JvmStatic fun wR(msg: String) = w(msg)
    @JvmStatic fun wL(tag: String, msg: String) = w(tag, msg)
    @JvmStatic fun wR(tag: String, msg: String) = w(tag, msg)

    /** The name of the method [depth] frames down the stack (2: the method that calls this). */
    @JvmStatic
    fun getCallMethodName(depth: Int): String {
        val stack = Thread.currentThread().stackTrace
        // stack[0] is getStackTrace, stack[1] this method, stack[2] its caller.
        return stack.getOrNull(depth)?.methodName ?: ""
    }
}
