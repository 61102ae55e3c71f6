/*
 * Runs after the agreement screen closes. On the shared initialize scope it sends the agreement
 * choice through requestDidAndSendAgreement, and a result of 0 or 1 leads to the maintenance-popup
 * check that finishes initialization.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.launch

/** 약관동의 창을 종료했을 때 실행할 작업에 대한 리스너 객체*/
class FinishInitializeAfterAgreementListener : AuthImpl.AfterAgreementListener{
    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        AuthImpl.initializeScope.launch {
            LoggerImpl.i(Auth.TAG, "initializeSDKV1, AfterAgreementListener onAgreementUIFinish, resultCode : $resultCode, isAgreementSuccess : $isAgreementSuccess")
            try {
                // Result values other than 0 and 1 match no branch, so nothing further runs here
                // and no failure is reported.
                when(val result = AuthImpl.requestDidAndSendAgreement(isAgreement = isAgreementSuccess)){
                    0 ,
                    1 ->{
                        AuthImpl.checkMaintenancePopupAndFinishInitialize()
                        // Only result 0 also requests promotion download info, and only after the
                        // maintenance check has returned.
                        if (result == 0) {
                            AuthImpl.requestPromotionDownloadInfo()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from these suspending calls ends initialization as failed with
                // code -98.
                AuthImpl.onInitializeFail(ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorProcessLoginType, "$e"))
            }
        }
    }
}
