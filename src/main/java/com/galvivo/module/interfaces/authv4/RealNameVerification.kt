package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle

/**
 * The real-name verification module: the check a player must pass when sign-in asks for it.
 */
interface RealNameVerification : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_RealNameVerification

    fun verify(activity: Activity?, account: HiveLifecycle.HiveAccount, listener: (ResultAPI) -> Unit)
}
