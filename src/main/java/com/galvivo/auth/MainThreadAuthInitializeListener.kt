/*
 * Wraps the caller's listener. Whatever thread reports the result, the wrapper clears the
 * in-progress flags and re-posts the callback to the main looper. initializeSettings installs it
 * as AuthImpl.internalAuthInitializeListener.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.AuthInitResult
import com.galvivo.auth.AuthDataInterface.AuthInitializeListener

/**
 * 초기화 진행 플래그를 해제하고 메인 스레드에서 [initializeListener]를 호출하는 래퍼 클래스.
 */
internal class MainThreadAuthInitializeListener internal constructor(
    private val fApiName: String,
    private val initializeListener: AuthInitializeListener?
) : AuthInitializeListener {
    override fun onAuthInitialize(result: ResultAPI, authInitResult: AuthInitResult?) {
        // The flags are cleared before the post. A new initialization call is therefore not turned
        // away as in progress while this callback waits in the queue.
        AuthImpl.isInProgressInitialize = false
        AuthImpl.isInProgressInitializeV1 = false

        Handler(Looper.getMainLooper()).post(AuthInitializeCallbackRunnable(fApiName, result, initializeListener, authInitResult))
    }
}
