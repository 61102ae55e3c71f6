package com.galvivo.module.interfaces

import com.galvivo.Promotion
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The promotion module, as sign-in, setup and the in-app web view reach it.
 */
interface HivePromotion : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.promotion

    /** Sends the app's download info (CPI) for the given sign-in version. */
    fun requestDownloadInfo(type: String, isAgreementDetermineBaseAccount: Boolean)

    /** Opens the invite share popup for [inviteLink] with [inviteMessage]. */
    fun showUAShare(inviteMessage: String, inviteLink: String, isIdentifier: Boolean, listener: Promotion.PromotionShareListener)
}
