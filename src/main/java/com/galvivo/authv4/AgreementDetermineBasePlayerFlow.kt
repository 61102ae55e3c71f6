/*
 * Asks the server whether agreements are decided by the base player, for the given player, but
 * only when the configuration enables that mode. Otherwise it logs a skip and makes no network
 * call.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.AgreementDetermineBasePlayer

internal suspend fun agreementDetermineBasePlayerFlow(playerInfo: AuthV4.PlayerInfo): Pair<ResultAPI, AgreementDetermineBasePlayer>? {
    var result: Pair<ResultAPI, AgreementDetermineBasePlayer>? = null

    if (ConfigurationImpl.isAgreementDetermineBaseAccount()) {
        LoggerImpl.i(AuthV4.TAG, "[onSignInFinish. /provision/agreement-determine-base-player 통신]")
        result =
            AuthV4Network.Provision.agreementDetermineBasePlayer(playerInfo)
    } else {
        LoggerImpl.i(AuthV4.TAG, "[onSignInFinish. Skip, /provision/agreement-determine-base-player 통신]")
    }

    // Null means the request was skipped. Otherwise the network call's pair is returned unchanged.
    return result
}
