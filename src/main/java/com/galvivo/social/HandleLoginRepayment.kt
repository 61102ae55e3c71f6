/*
 * Shows the Repayment module for the account, and its callback reloads the dialog's current URL
 * with common info. Without the module it sets -12000 in closeParam, if present, and dismisses the
 * dialog.
 */
package com.galvivo.social

import com.galvivo.HiveActivity
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.standalone.HiveLifecycle

internal suspend fun handleLoginRepayment(account: HiveLifecycle.HiveAccount, dialog: SocialDialog) {
    val repayment = HiveModuleManager.getHiveModule(
        Repayment::class.java.name
    ) as? Repayment
    if(repayment != null) {
        repayment.showRepayment(HiveActivity.getRecentActivity(), account, {
            dialog.loadUrlWithCommonInfo(dialog.url)
        })
    }else {
        dialog.closeParam?.put("error_code", -12000)
        dialog.dismiss()
    }
}
