package com.galvivo.authv4

internal fun setupPromotionDownloadInfo() {
    // Setup sends it for device-based agreement; sign-in sends it per player.
    AuthV4Impl.requestPromotionDownloadInfo(false)
}
