package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList

/**
 * Setup's answer to the game: ends the setup in progress, logs the answer under the API's name,
 * then calls the game's listener.
 */
internal class InternalSetupListener(
    private val apiName: String,
    private val listener: AuthV4.AuthV4SetupListener?,
) : AuthV4.AuthV4SetupListener {
    override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<AuthV4.ProviderType>?) {
        AuthV4Impl.isInProgressSetup = false
        LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
        listener?.onAuthV4Setup(result, isAutoSignIn, did, providerTypeList)
    }
}
