package com.galvivo.module.interfaces.iapv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle

/**
 * The repayment module: the screen a refunded player must settle before playing on.
 */
interface Repayment : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.iapV4_Repayment

    fun showRepayment(activity: Activity?, listener: (ResultAPI) -> Unit)

    /** The repayment screen of [account]. */
    fun showRepayment(activity: Activity?, account: HiveLifecycle.HiveAccount, listener: (ResultAPI) -> Unit)
}
