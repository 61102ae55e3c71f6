/*
 * Requests promotion download info from AuthV4Impl, passing false as its flag.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4

internal fun AuthV4.promotionDownloadInfoRequest() {
    AuthV4Impl.requestPromotionDownloadInfo(false)
}
