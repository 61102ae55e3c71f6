/*
 * Connects the VK login module to the AuthV4 provider contract. login requires the module and a
 * non-blank vkClientId. The module's callback returns either a user object or null, plus a
 * message. A non-null user fills the token, app id, user id, name and avatar in the inherited
 * provider state. logout clears the token, user id and name and sets isLogIn to false, but leaves
 * the app id and avatar as they were; the friend lookup is unsupported.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderVk

internal object AuthV4ProviderVk: AuthV4ProviderAdapter(AuthV4.ProviderType.VK) {

    private val providerVk by lazy { HiveModuleManager.getHiveModule<ProviderVk>() }

    /**
     * For example, a loaded module whose vkClientId is " " makes isNullOrBlank true, so this
     * returns false; an absent module yields a null id and also returns false.
     */
    override fun isProvisionalKey(): Boolean = providerVk?.vkClientId.isNullOrBlank().not()

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider VK] GetFriends - not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[Provider VK] GetFriends - not supported provider."
            ), null)
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4ProviderVk] VK Login")
        if (providerVk == null) {
            LoggerImpl.w("[AuthV4ProviderVk] login - VK does not exist.")
            // This failure and the missing-key failure reach the listener synchronously, unlike
            // the callback results.
            listener.onProviderLoginListener(ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "VK does not exist."
            ))
        } else if (!isProvisionalKey()) {
            LoggerImpl.w("[AuthV4ProviderVk] login - Provisional key does not exist.")
            listener.onProviderLoginListener(ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
            ))
        } else {
            // Success depends only on user being non-null; its fields are copied as they are, with
            // no blank checks.
            providerVk?.login(HiveActivity.recentActivity) { user, msg ->
                if (user != null) {
                    LoggerImpl.d("[AuthV4ProviderVk] Login success.\n    $user\n")
                    userToken = user.idToken
                    // The app id is read from the module again when the callback runs, not cached
                    // before the login.
                    myProviderInfo.providerAppId = providerVk?.vkClientId
                    myProviderInfo.providerUserId = user.id
                    userName = user.name
                    userProfileImage = user.avatar
                    isLogIn = true
                    toMainThread(ResultAPI(), listener)
                } else {
                    // A null user is reported as a cancel carrying the module's msg, and the
                    // stored user state stays as it was.
                    LoggerImpl.d("[Provider VK] Login, fail to receive accessToken.")
                    toMainThread(ResultAPI(
                            -6,
                            ResultAPI.Code.AuthV4ProviderLoginCancel,
                            msg
                    ), listener)
                }
            } ?: listener.onProviderLoginListener(ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "VK does not exist."
            ))
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider VK] Logout")
        userToken = null
        myProviderInfo.providerUserId = ""
        userName = null
        isLogIn = false
        // The state is already reset before this task runs; the task only logs and hands the
        // success result to toMainThread.
        mainThreadHandler.post {
            LoggerImpl.d(AuthV4.TAG, "[Provider VK] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
