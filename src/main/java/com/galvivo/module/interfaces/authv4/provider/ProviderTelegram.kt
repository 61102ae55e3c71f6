/*
 * Declares the Telegram provider module: the game's bot id, and a login that hands the user's id,
 * name and login hash (or a message when there is none) to a callback.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderTelegram : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_Provider_Telegram

    val telegramBotId: String?

    fun login(activity: Activity?, callback: (id: String?, name: String?, hash: String?, msg: String?) -> Unit)
}
