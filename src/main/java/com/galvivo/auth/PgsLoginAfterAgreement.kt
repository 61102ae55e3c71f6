package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal suspend fun pgsLoginAfterAgreement(
    resultCode: Int, isAgreementSuccess: Boolean
) {
    LoggerImpl.i(
        AuthDataInterface.TAG,
        "initialize, AfterAgreementListener onAgreementUIFinish, resultCode : $resultCode, isAgreementSuccess : $isAgreementSuccess"
    )

    try {
        // Result 1 continues the login only, and 0 also requests promotion info. Any other value
        // does nothing. An exception skips the remaining steps and fails initialization.
        when (AuthImpl.requestDidAndSendAgreement(isAgreementSuccess)) {
            1 -> {
                // 재시도 하지 않고 정상 진행
                AuthImpl.pgsLoginProc()
            }

            0 -> {
                AuthImpl.pgsLoginProc()
                AuthImpl.requestPromotionDownloadInfo()
            }
        }
    } catch (e: Exception) {
        AuthImpl.onInitializeFail(ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorProcessLoginType, "$e"))
    }
}
