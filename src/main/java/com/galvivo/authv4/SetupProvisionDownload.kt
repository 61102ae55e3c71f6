/*
 * Starts the provisioning download by delegating to AuthV4Impl.requestProvisionDownload.
 */
package com.galvivo.authv4

internal suspend fun setupProvisionDownload() {
    AuthV4Impl.requestProvisionDownload()
}
