/*
 * Passes the provisioning integration request straight through, returning its result, response and
 * maintenance information, with no logging or checks.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.protocol.provision.Integration
import java.util.ArrayList

internal suspend fun integrationFlow(): Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
    return AuthV4Network.Provision.integration()
}
