/*
 * Delivers an initialization result to the caller's listener. MainThreadAuthInitializeListener
 * posts it to the main looper. It logs the result under the saved API name first.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.AuthInitResult
import com.galvivo.auth.AuthDataInterface.AuthInitializeListener
import com.galvivo.logger.LoggerImpl

/**
 * [AuthInitializeListener]의 콜백을 처리하는 [Runnable] 객체
 */
internal class AuthInitializeCallbackRunnable internal constructor(
    private val fApiName: String,
    private val result: ResultAPI,
    private val initializeListener: AuthInitializeListener?,
    private val authInitResult: AuthInitResult?
) : Runnable {
    override fun run() {
        LoggerImpl.apiCallbackLog(AuthDataInterface.TAG, fApiName, result.toString())
        // With a null listener, only the log line runs.
        initializeListener?.onAuthInitialize(result, authInitResult)
    }
}
