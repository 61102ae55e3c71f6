/*
 * Answers an initialization request that arrives while setup is still running. It logs a warning
 * and gives any supplied listener an AuthInProgressInitialize result with code -3 and a null init
 * result.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface.AuthInitializeListener
import com.galvivo.logger.LoggerImpl

/**
 * SDK 초기화 작업이 진행 중일 때<br>
 * 들어오는 [initializeListener]를 호출해준다.
 */
internal class InProgressInitializeNotifier internal
constructor(private val initializeListener: AuthInitializeListener?) : Runnable {
    override fun run() {
        LoggerImpl.w(AuthDataInterface.TAG, "AuthV4 Setup is already in progress!")

        // A null listener gets nothing, but the warning is still logged.
        if (initializeListener != null) {
            val RESULT_IN_PROGRESS_INITIALIZE =
                ResultAPI(-3, ResultAPI.Code.AuthInProgressInitialize, "AuthV4 Setup is already in progress!")
            initializeListener.onAuthInitialize(RESULT_IN_PROGRESS_INITIALIZE, null)
        }
    }

}
