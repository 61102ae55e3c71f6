/*
 * Declares the X provider module: the game's X client id, and a login that hands the user's id,
 * name and token (or an error message) to a callback.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderX : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_Provider_X

    val xClientId: String?

    fun login(activity: Activity?, callback: (userId: String?, userName: String?, userToken: String?, errorMessage: String?) -> Unit)
}
