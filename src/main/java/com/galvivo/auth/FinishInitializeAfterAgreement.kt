package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal suspend fun finishInitializeAfterAgreement(
    resultCode: Int, isAgreementSuccess: Boolean
) {
    LoggerImpl.i(
        AuthDataInterface.TAG,
        "initializeSDKV1, AfterAgreementListener onAgreementUIFinish, resultCode : $resultCode, isAgreementSuccess : $isAgreementSuccess"
    )

    try {
        // Results other than 0 and 1 neither finish initialization nor request promotion info.
        // An exception fails initialization.
        val agreementResult = AuthImpl.requestDidAndSendAgreement(isAgreementSuccess)
        // 0 and 1 finish initialization; only 0 also requests the promotion info
        if (agreementResult == 0 || agreementResult == 1) {
            // Initialization is finished before promotion info is requested.
            AuthImpl.checkMaintenancePopupAndFinishInitialize()
            if (agreementResult == 0) {
                AuthImpl.requestPromotionDownloadInfo()
            }
        }
    } catch (e: Exception) {
        AuthImpl.onInitializeFail(ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorProcessLoginType, "$e"))
    }
}
