package com.galvivo.authv4

import com.galvivo.base.Property

/**
 * Whether the app's first download has been reported to the provisioning server.
 */
internal object AuthV4Verifier {
    private const val DOWNLOAD_SENT = "authv4.download_sent"

    fun saveCheckDownloadResult(sent: Boolean) {
        Property.INSTANCE.setValue(DOWNLOAD_SENT, sent.toString())
        Property.INSTANCE.writeProperties()
    }

    /** True when the download still needs reporting ([force]: also when it was never checked). */
    fun checkDownload(force: Boolean): Boolean {
        val sent = Property.INSTANCE.getValue(DOWNLOAD_SENT)
        return if (sent == null) force else !sent.toBoolean()
    }
}
