package com.galvivo.module.interfaces

import com.galvivo.Promotion
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The promotion module, as sign-in and setup reach it.
 */
interface HivePromotion : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.promotion

    /** Sends the app's download info (CPI) for the given sign-in version. */
    fun requestDownloadInfo(type: String, isAgreementDetermineBaseAccount: Boolean)

    /** Shows the share popup for a page's title and address (the in-app web view's share button). */
    fun showUAShare(title: String, url: String, isIdentifier: Boolean, listener: Promotion.PromotionShareListener)
}
