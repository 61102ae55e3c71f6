/*
 * Declares the VK provider module: the game's VK client id, and a login that hands the signed-in
 * user (or null and a message) to a callback.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderVk : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_Provider_Vk

    val vkClientId: String?

    fun login(activity: Activity?, callback: (user: User?, msg: String?) -> Unit)

    /** A VK user: id, name, avatar image and the login's id token. */
    class User(val id: String, val name: String?, val avatar: String?, val idToken: String?) {
        override fun toString() = "id: $id, name: $name"
    }
}
