/*
 * Requests the provisioning agreement during setup, unless configuration says the base account
 * determines agreement, in which case it logs and skips the request.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.GetAgreement
import java.util.ArrayList

internal suspend fun agreementFlow(): Triple<ResultAPI, GetAgreement, ArrayList<AuthV4.AuthV4MaintenanceInfo>>? {
    return if (ConfigurationImpl.isAgreementDetermineBaseAccount()) {
        LoggerImpl.v(AuthV4.TAG, "[Setup. Skip, provision/get-agreement 통신]")
        // Null means the request was skipped, not that it failed.
        null
    } else {
        LoggerImpl.i(AuthV4.TAG, "[Setup. provision/get-agreement 통신]")
        AuthV4Network.Provision
            .getAgreement()
    }
}
