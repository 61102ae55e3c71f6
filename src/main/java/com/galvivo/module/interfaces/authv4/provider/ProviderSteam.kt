/*
 * Declares the Steam provider module, whose login hands the Steam session's access token and the
 * user's Steam id to a callback.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderSteam : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_Provider_Steam

    fun login(activity: Activity?, callback: (accessToken: String?, steamId: String?) -> Unit)
}
