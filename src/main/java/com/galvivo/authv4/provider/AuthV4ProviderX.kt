/*
 * Bridges the X module, fetched once through HiveModuleManager, into the AuthV4 provider flow.
 * Login checks that the module and its client id exist, then passes the recent activity to the
 * module. On a valid id and token, it stores token, id and name in the shared provider state.
 * Logout wipes those fields before reporting success, and friend lookups are refused with a
 * not-supported result.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderX

object AuthV4ProviderX: AuthV4ProviderAdapter(AuthV4.ProviderType.X) {
    private val providerX : ProviderX? by lazy {
        HiveModuleManager.getHiveModule<ProviderX>()
    }

    override fun isProvisionalKey(): Boolean{
        // True only when the module exists and its client id is non-blank; a null module makes the
        // id null and the check false.
        return !providerX?.xClientId.isNullOrBlank()
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4ProviderX] X Login")
        // Both early failures call the listener directly on the current thread rather than through
        // toMainThread.
        if(providerX == null) {
            val errorMsg = "[AuthV4ProviderX] login - X does not exist."
            LoggerImpl.w(errorMsg)
            listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "X does not exist."
                )
            )
            return
        }
        if(!isProvisionalKey()) {
            val errorMsg = "[AuthV4ProviderX] login - Provisional key does not exist."
            LoggerImpl.w(errorMsg)

            listener.onProviderLoginListener(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderMissingKey,
                    "Provisional key does not exist"
                )
            )
            return
        }

        providerX?.login(HiveActivity.getRecentActivity()){ userId, userName, userToken, errorMessage ->
            if(userId.isNullOrBlank() || userToken.isNullOrBlank()) {
                LoggerImpl.d("[Provider X] Login, fail to receive accessToken.")
                toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel, errorMessage), listener)
            } else {
                LoggerImpl.d("[AuthV4ProviderX] Login success.\n" + "    id: " + userId + "\n    name: " + userName + "\n")
                setUserToken(userToken)
                myProviderInfo.setProviderUserId(userId)
                setUserName(userName)
                setLogIn(true)

                toMainThread(ResultAPI(), listener)
            }
        } ?: listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "X does not exist."
                )
            )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.w(AuthV4.getTAG(), "[Provider X] Logout")

        // State is cleared synchronously, so it reads as logged out before the listener runs; the
        // listener is reached through a posted runnable that then calls toMainThread.
        setUserToken(null)
        myProviderInfo.setProviderUserId("")
        setUserName(null)
        setLogIn(false)

        getMainThreadHandler().post{
            LoggerImpl.d(AuthV4.getTAG(), "[Provider X] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }

    /**
     * The removal flag has no effect; this simply delegates to the single-argument logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val errMsg = "[Provider X] GetFriends - not supported provider."
        LoggerImpl.w(AuthV4.getTAG(), errMsg)

        getMainThreadHandler().post{
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, errMsg) , null)
        }
    }
}
