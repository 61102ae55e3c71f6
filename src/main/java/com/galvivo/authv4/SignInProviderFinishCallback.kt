/*
 * Runs after the profile upload and finishes sign-in with the earlier sign-in result, so the
 * upload's own result does not change what the listener receives.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal class SignInProviderFinishCallback(private val resultApi: ResultAPI, private val playerInfo: AuthV4.PlayerInfo, private val fApiName : String, private val listener: AuthV4.AuthV4SignInListener?) : Function1<ResultAPI, Unit> {
    override fun invoke(result: ResultAPI) {
        AuthV4Impl.onSignInFinish(resultApi, playerInfo, fApiName, listener)
    }
}
