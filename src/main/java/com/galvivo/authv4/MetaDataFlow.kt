/*
 * Logs, then runs the provisioning metadata-init-interaction request, returning its result,
 * response and maintenance information unchanged.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.provision.MetadataInitInteraction
import java.util.ArrayList

internal suspend fun metaDataFlow(): Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>> {
    LoggerImpl.i(AuthV4.TAG, "[Setup. /provision/metadata-init-interaction 통신]")
    return AuthV4Network.Provision.getMetadataInitInteraction()
}
