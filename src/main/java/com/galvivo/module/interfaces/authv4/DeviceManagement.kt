package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle

/**
 * The device management module: the screen listing the devices the player signed in on, and the
 * check after sign-in that this device may be used.
 */
interface DeviceManagement : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_DeviceManagement

    fun show(activity: Activity?, account: HiveLifecycle.HiveAccount, defaultCheckPwd: Boolean, callback: (ResultAPI) -> Unit)

    fun checkDevice(activity: Activity?, account: HiveLifecycle.HiveAccount, isU13: Boolean, callback: (ResultAPI) -> Unit)
}
