/*
 * Routes the server reply to a guest login into one of five outcomes. A transport failure and an
 * unrecognised server error each clear the in-progress flag and report failure through
 * onLoginFinish. A successful reply is handed to completeGuestLogin on an IO coroutine. Error
 * number 10 wipes the stored guest session and reports an invalid session. Error number 2000 opens
 * a blacklist dialog, and that dialog's lifecycle object receives the listener. The outer result
 * reflects the exchange itself, and the inner response reflects the server's own answer.
 */
package com.galvivo.auth

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 게스트 로그인 응답 처리 핸들러
 */
private class GuestLoginResponseHandler(private val fApiName: String, private val listener: AuthDataInterface.AuthLoginListener, private val verifier: String): (GuestLogin) -> Unit {
    override fun invoke(it: GuestLogin) {
        if (it.response.result.isSuccess()) {
            val deviceId = HiveLifecycle.getDid()
            if (it.response.isSuccess()) {
                // completeGuestLogin runs on a newly created IO scope, so invoke returns before
                // the login completes. The scope is not kept anywhere.
                CoroutineScope(Dispatchers.IO).launch {
                        completeGuestLogin(
                                it, verifier, deviceId, fApiName, listener
                        )
                }
            } else {
                if (it.response.errno == 10) {
                    // 저장된 게스트 session을 초기화한다.
                    Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
                    Property.INSTANCE.setValue(AuthKeys.GUEST_VID_TYPE, "")
                    // Blank values are written for all three guest keys and then persisted, so the
                    // stored data no longer carries the rejected session.
                    Property.INSTANCE.setValue(AuthKeys.GUEST_SESSION_KEY, "")
                    Property.INSTANCE.writeProperties()

                    LoggerImpl.w(AuthDataInterface.TAG, "[Login] [internalGuestLogin] invalid session")
                    // 게스트 로그인을 onLoginFinished 상태로 진행시키기 위한 작업들
                    AuthImpl.loginType = AuthDataInterface.LoginType.ACCOUNT
                    AuthImpl.currentAccount = AuthDataInterface.Account(it.response.guestVid, null, deviceId, null)
                    AuthImpl.isLoginInProgress = false
                    AuthImpl.onLoginFinish(ResultAPI(-9, ResultAPI.Code.AuthInvalidGuestSession, "[Login] [internalGuestLogin] invalid session"), AuthDataInterface.LoginType.GUEST, AuthImpl.currentAccount, null, fApiName, listener)
                } else if (it.response.errno == 2000) {
                    // 블랙리스트일때 처리 (errno == 2000)
                    val blockMessage = "[Login] [internalGuestLogin] black list user : ${it.response.block_message}"
                    LoggerImpl.w(AuthDataInterface.TAG, blockMessage)
                    // For example, block_action 1 maps to EXIT, while 2 and any other value,
                    // including 0, map to DONE.
                    val actionType = when(it.response.block_action) {
                        1 -> { // 게임 종료 통하여 앱 종료
                            MaintenanceDialog.MaintenanceActionType.EXIT
                        }
                        2 -> { // 점검페이지 표시 요청도 확인 버튼으로 처리
                            MaintenanceDialog.MaintenanceActionType.DONE
                        }
                        else -> { // 확인 버튼 클릭
                            MaintenanceDialog.MaintenanceActionType.DONE
                        }
                    }
                    // link is empty and linkClass is -1, so the dialog gets no link of its own.
                    // The customer button and the customer link both come from the reply.
                    val blockModel = MaintenanceDialog.MaintenanceModel(it.response.block_title, it.response.block_message, it.response.block_html_message, it.response.block_button, actionType, link="", linkClass = -1, customerbutton = it.response.block_customerButton, customerlink = it.response.block_customerLink, type = MaintenanceDialog.MaintenanceDialogType.BLACKLIST)
                    // Unlike the other error branches, this one does not call onLoginFinish here.
                    // The listener and fApiName go to GuestLoginBlacklistLifecycle instead.
                    HiveUiActivity.launch(HiveActivity.getRecentActivity(), GuestLoginBlacklistLifecycle(blockModel, it, deviceId, blockMessage, fApiName, listener))
                } else {
                    LoggerImpl.w(AuthDataInterface.TAG, "[Login] [internalGuestLogin] guest login developer error.")
                    AuthImpl.isLoginInProgress = false
                    AuthImpl.onLoginFinish(ResultAPI(-8, ResultAPI.Code.AuthServerResponseNotSuccessful, "[Login] [internalGuestLogin] guest login developer error."), AuthDataInterface.LoginType.GUEST, null, null, fApiName, listener)
                }
            }
        } else {
            LoggerImpl.w(AuthDataInterface.TAG, "[Login] [internalGuestLogin] network error.")
            AuthImpl.isLoginInProgress = false
            AuthImpl.onLoginFinish(ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorGuestLogin, "[Login] [internalGuestLogin] network error."), AuthDataInterface.LoginType.GUEST, null, null, fApiName, listener)
        }
    }
}
