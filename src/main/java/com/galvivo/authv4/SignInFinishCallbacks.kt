package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

// What the post-sign-in flow (signInFinish) hands its steps.

/** Whether the game checks the player's device after sign-in, from setup's metadata; null until setup. */
internal var deviceManagementFlag: Boolean? = null

/** The real-name verification's answer: a verified player signs in again; otherwise the game hears why not. */
internal class RealNameVerificationCallback(private val listener: AuthV4.AuthV4SignInListener?) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        if (result.isSuccess) {
            AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, listener)
        } else {
            AuthV4Account.memoryReset()
            AuthV4Impl.mainLooperHandler.post { listener?.onAuthV4SignIn(result, null) }
        }
    }
}

/** The membership session fetched after sign-in; sign-in does not wait for it. */
internal object MembershipSessionCallback : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        LoggerImpl.d(AuthV4.TAG, "[signIn] membership session: $result")
    }
}
