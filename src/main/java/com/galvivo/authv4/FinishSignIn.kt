/*
 * Completes a sign-in: it hands the account to HiveLifecycle, logs the callback, saves the
 * player's id under the offline sign-in-finish key, and then notifies the listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

internal suspend fun finishSignIn(fApiName : String, signInResult : ResultAPI, playerInfo: AuthV4.PlayerInfo, listener: AuthV4.AuthV4SignInListener?){
    //로그인된 계정 정보를 HiveLifecycle에 전달
    HiveLifecycle.onSignIn(AuthV4Account.toHiveAccount())

    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
    // The id is written and flushed before the listener runs, so it is already stored when the
    // listener is called.
    Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH, playerInfo.playerId.toString())
    Property.INSTANCE.writeProperties()
    listener?.onAuthV4SignIn(signInResult, playerInfo)
}
