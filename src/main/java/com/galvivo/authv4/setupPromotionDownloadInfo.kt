package com.galvivo.authv4

internal fun setupPromotionDownloadInfo() {
    // Setup never forces the dynamic link. That is left to other callers.
    AuthV4Impl.requestPromotionDownloadInfo(forceDynamicLink = false)
}
