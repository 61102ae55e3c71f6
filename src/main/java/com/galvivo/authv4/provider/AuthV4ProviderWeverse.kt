/*
 * Adapts the Weverse module to the AuthV4 provider contract. HiveModuleManager looks the module up
 * once. Login hands the recent activity to the module and copies the returned user id and token
 * into the shared provider state, and logout clears that state. A flag blocks a second login until
 * the module's callback returns. Profile and friend queries answer with a not-supported result
 * posted to the main thread.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderWeverse

object AuthV4ProviderWeverse: AuthV4ProviderAdapter(AuthV4.ProviderType.WEVERSE) {
    /**
     * Resolved on first access and cached by lazy, so a null lookup stays null for the life of the
     * object.
     */
    private val weverse : ProviderWeverse? by lazy {
        HiveModuleManager.getHiveModule<ProviderWeverse>()
    }
    /**
     * Set just before the module login call and cleared first in its callback; while true, further
     * login calls get the -3 in-progress result.
     */
    private var isLoginProgress = false

    override fun isProvisionalKey(): Boolean {
        // A missing module yields a null id, which counts as blank, so this is false whenever the
        // module is absent.
        return !weverse?.weverseClientId.isNullOrBlank()
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        val errMsg = "[AuthV4ProviderWeverse] getProfile() - not supported."
        LoggerImpl.w(errMsg)

        getMainThreadHandler().post{
            listener?.onProviderGetProfileListener(ResultAPI(-2, ResultAPI.Code.AuthV4WeverseNotSupported, errMsg))
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[AuthV4ProviderWeverse] Weverse Login")

        // This failure reaches the listener on the caller's thread, unlike the later checks, which
        // go through toMainThread.
        if(weverse == null) {
            val msg = "[AuthV4ProviderWeverse] login - Weverse does not exist."
            LoggerImpl.w(msg)
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Weverse does not exist."))
            return
        }

        if(!isProvisionalKey()){
            val api = ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey,"Provisional key does not exist")
            toMainThread(api, listener)
            return
        }
        if(isLoginProgress) {
            val msg = "[AuthV4ProviderWeverse] login in progress"
            LoggerImpl.w(msg)
            val api = ResultAPI(-3, ResultAPI.Code.AuthV4WeverseInProgressLoginLogout, msg)
            toMainThread(api, listener)
            return
        }

        isLoginProgress = true
        weverse?.login(HiveActivity.getRecentActivity()){ userId, userToken, errorMessage ->
            isLoginProgress = false
            // Both id and token must be non-blank; if either is empty, any earlier login state is
            // wiped and the module's error message is returned as a cancel.
            if(userId.isNullOrBlank() || userToken.isNullOrBlank()) {
                myProviderInfo.setProviderUserId("")
                setUserToken(null)
                setLogIn(false)
                toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4WeverseLoginCancel, errorMessage), listener)
            } else {
                myProviderInfo.setProviderUserId(userId)
                setUserToken(userToken)
                setLogIn(true)
                toMainThread(ResultAPI(), listener)
            }
        } ?: listener.onProviderLoginListener(
            ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                "Weverse does not exist."
            )
        )
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i("[AuthV4ProviderWeverse] Weverse Logout")
        weverse?.logout()
        myProviderInfo.setProviderUserId("")
        setUserToken(null)
        setLogIn(false)
        toMainThread(ResultAPI(), listener)
    }

    /**
     * The removal flag is ignored; both overloads perform the same full logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        val errMsg = "[AuthV4ProviderWeverse] getFriends() - not supported."
        LoggerImpl.w(errMsg)

        getMainThreadHandler().post{
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4WeverseNotSupported, errMsg) , null)
        }
    }
}
