/*
 * Sends the CPI report, then always sets progressedCpi and calls requestLogin, whatever the
 * outcome. Without account-based agreement, the report is sent once per new download info version.
 * With it, the report is sent once per account id, and the list of sent ids is cleared whenever
 * the download info version changes.
 */
package com.galvivo.promotion

import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

internal suspend fun requestDownloadInfo(isAgreementDetermineBaseAccount: Boolean, authType: String) {
    // Device-based path: the version is saved only on success, so a failed cpi call is tried again
    // on the next run.
    if (!isAgreementDetermineBaseAccount) {
        if (PromotionImpl.isUpdatedDownloadInfo()) {
            val res = PromotionNetwork.cpi(authType, null, isAgreementDetermineBaseAccount)
            if (res.response.isSuccess) {
                PromotionImpl.removeDeferredDeeplinkInfo()
                PromotionImpl.saveDownloadInfoVersion()
            }
            // The flag is set and login requested even when cpi failed, so login is never blocked
            // by the report.
            PromotionImpl.progressedCpi = true
            PromotionImpl.requestLogin()
        } else {
            PromotionImpl.progressedCpi = true
            PromotionImpl.requestLogin()
        }
    } else {
        val account = HiveLifecycle.getAccount()
        if (PromotionImpl.isUpdatedDownloadInfo()) {
            // A new download info version clears the sent-player list, so every account reports
            // again.
            Property.INSTANCE.removeValue(PromotionImpl.KEY_SENT_CPI_PLAYER_ID_LIST)
            Property.INSTANCE.writeProperties()
        }
        // Skips the request when this account id is already in the sent list.
        if (PromotionImpl.isSentCpiPlayerId(account.accountId)) {
            PromotionImpl.progressedCpi = true
            PromotionImpl.requestLogin()
        } else {
            val res = PromotionNetwork.cpi(authType, account, isAgreementDetermineBaseAccount)
            if (res.response.isSuccess) {
                PromotionImpl.removeDeferredDeeplinkInfo()
                PromotionImpl.saveDownloadInfoVersion()
                // The account id is recorded only on success, so a failed request is retried for
                // this account later.
                PromotionImpl.saveSentCpiPlayerId(account.accountId)
            }
            PromotionImpl.progressedCpi = true
            PromotionImpl.requestLogin()
        }
    }
}
