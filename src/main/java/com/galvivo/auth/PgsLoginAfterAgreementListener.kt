/*
 * Runs after the agreement screen closes. On the shared initialize scope it sends the agreement
 * choice through requestDidAndSendAgreement, and a result of 0 or 1 moves on to the PGS login
 * process.
 */
package com.galvivo.auth

import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.launch

/** 약관동의 창을 종료했을 때 실행할 작업에 대한 리스너 객체*/
class PgsLoginAfterAgreementListener : AuthImpl.AfterAgreementListener{
    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        AuthImpl.initializeScope.launch {
            LoggerImpl.i(Auth.TAG, "initialize, AfterAgreementListener onAgreementUIFinish, resultCode : $resultCode, isAgreementSuccess : $isAgreementSuccess")

            try {
                // Any other result value ends here, with no login and no failure report.
                when(AuthImpl.requestDidAndSendAgreement(isAgreement = isAgreementSuccess)){
                    0 ->{
                        AuthImpl.pgsLoginProc()
                        // Only result 0 also requests promotion download info, after pgsLoginProc
                        // has returned.
                        AuthImpl.requestPromotionDownloadInfo()
                    }
                    1 ->{
                        AuthImpl.pgsLoginProc()
                    }
                }
            } catch (e: Exception) {
                // Any exception is reported as an initialize failure with code -98.
                AuthImpl.onInitializeFail(ResultAPI(-98, ResultAPI.Code.AuthNetworkErrorProcessLoginType, "$e"))
            }
        }


    }
}
