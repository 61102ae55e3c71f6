/*
 * Bridges a callback-style device check into a suspended coroutine. It resumes the given
 * continuation once with either the failure or a plain default result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * check device 결과의 콜백에서, 결과를 continuation으로 전달한다.
 */
class DeviceManagementFlowCallback (
    private val cont : CancellableContinuation<ResultAPI>
) : (ResultAPI) -> Unit {
    override fun invoke(checkDeviceResult: ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "checkDeviceResult: $checkDeviceResult")
        if (checkDeviceResult.isFailure) {
            // 실패 결과를 그대로 전달한다.
            if (cont.isActive) cont.resume(checkDeviceResult)
        } else {
            // A success is replaced by a new default ResultAPI, so the waiting coroutine gets no
            // details of the original success. Both branches check isActive, so nothing is resumed
            // once the continuation is no longer active.
            if (cont.isActive) cont.resume(
                ResultAPI()
            )
        }
    }
}
