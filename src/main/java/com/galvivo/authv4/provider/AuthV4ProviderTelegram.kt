/*
 * Connects Telegram sign-in from a separately loaded module to the AuthV4 provider contract. A
 * login needs both the module and a non-blank bot id. The module's callback supplies id, name,
 * hash and a message, and it counts as success only when id and hash are both non-blank. On
 * success, id, name and hash become the provider user id, user name and token. logout clears these
 * fields, and the friend lookup is unsupported.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderTelegram

internal object AuthV4ProviderTelegram: AuthV4ProviderAdapter(AuthV4.ProviderType.TELEGRAM) {

    private val providerTelegram by lazy { HiveModuleManager.getHiveModule<ProviderTelegram>() }

    override fun isProvisionalKey(): Boolean {
        // The result is true only when the module is loaded and telegramBotId contains a
        // non-whitespace character; a missing module or a null id falls to false through the
        // elvis.
        return providerTelegram?.telegramBotId?.isNotBlank() ?: false
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[AuthV4Telegram] GetFriends - not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[AuthV4Telegram] GetFriends - not supported provider."
            ), null)
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4Telegram] Telegram Login")
        if (providerTelegram == null) {
            LoggerImpl.w("[AuthV4Telegram] login - Telegram does not exist.")
            // A missing module or a missing key is reported synchronously on the calling thread,
            // while callback outcomes go through toMainThread.
            listener.onProviderLoginListener(ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "Telegram does not exist."
            ))
        } else if (!isProvisionalKey()) {
            LoggerImpl.w("[AuthV4Telegram] login - Provisional key does not exist.")
            listener.onProviderLoginListener(ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
            ))
        } else {
            // When id or hash is blank, the result is a cancel carrying the module's msg. Unlike
            // the Steam provider, the previously stored user fields are left untouched on that
            // path.
            providerTelegram?.login(HiveActivity.recentActivity) { id: String?, name: String?, hash: String?, msg: String? ->
                if (id.isNullOrBlank() || hash.isNullOrBlank()) {
                    LoggerImpl.d("[AuthV4Telegram] Login, fail to receive data.")
                    toMainThread(ResultAPI(
                            -6,
                            ResultAPI.Code.AuthV4ProviderLoginCancel,
                            msg
                    ), listener)
                } else {
                    // Only id and name are logged; the hash is left out.
                    LoggerImpl.d("[AuthV4Telegram] Login success.\n    id: $id\n    name: $name\n")
                    myProviderInfo.providerUserId = id
                    userName = name
                    // The hash, not an access token, is what this provider stores as userToken.
                    userToken = hash
                    isLogIn = true
                    toMainThread(ResultAPI(), listener)
                }
            } ?: listener.onProviderLoginListener(ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "Telegram does not exist."
            ))
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[AuthV4Telegram] Logout")
        userToken = null
        myProviderInfo.providerUserId = ""
        userName = null
        isLogIn = false
        // The state above is cleared synchronously, while the success log and the toMainThread
        // call run later in a posted task.
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[AuthV4Telegram] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    /**
     * The flag is ignored and the call delegates to the single-argument logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
