/*
 * Declares the Weverse provider module: the game's Weverse client id, a login that hands the user's
 * id and token (or an error message) to a callback, and a logout.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderWeverse : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_Provider_Weverse

    val weverseClientId: String?

    fun login(activity: Activity?, callback: (userId: String?, userToken: String?, errorMessage: String?) -> Unit)

    fun logout()
}
