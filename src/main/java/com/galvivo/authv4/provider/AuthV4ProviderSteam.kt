/*
 * Connects Steam sign-in, supplied by a module looked up on first use, to the AuthV4 provider
 * contract. login checks that the module exists and that no other login is running. It then calls
 * the module's login with the most recent activity, and the callback either stores steamId and the
 * access token in the inherited provider state or clears that state. logout clears the same
 * fields, and its flagged overload ignores the flag. Profile and friend queries always answer with
 * a not-supported result.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderSteam

internal object AuthV4ProviderSteam: AuthV4ProviderAdapter(AuthV4.ProviderType.STEAM) {

    /**
     * Resolved once, on first access; null when no Steam module is present, which login reports as
     * a missing library.
     */
    private val steam by lazy { HiveModuleManager.getHiveModule<ProviderSteam>() }
    /**
     * Set just before the module's login call and cleared as soon as its callback starts, so a
     * login issued meanwhile gets an in-progress result instead of starting a second session.
     */
    private var isLoginProgress = false

    /**
     * 프로비저널 키와 관계없이 무조건 true
     */
    override fun isProvisionalKey(): Boolean {
        return true
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.w("[AuthV4ProviderSteam] getProfile() - not supported.")
        // The listener is posted through mainThreadHandler rather than called directly, so it
        // receives the not-supported result only after getProfile has returned.
        mainThreadHandler.post {
            listener?.onProviderGetProfileListener(
                    ResultAPI(
                            -2,
                            ResultAPI.Code.AuthV4NotSupportedProviderType,
                            "[AuthV4ProviderSteam] getProfile() - not supported."
                    )
            )
        }
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4ProviderSteam] getFriends() - not supported.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(
                    ResultAPI(
                            -2,
                            ResultAPI.Code.AuthV4NotSupportedProviderType,
                            "[AuthV4ProviderSteam] getFriends() - not supported."
                    ),
                    null
            )
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i("[AuthV4ProviderSteam] Steam Login")
        if (steam == null) {
            LoggerImpl.w("[AuthV4ProviderSteam] login - Steam does not exist.")
            // This failure calls the listener directly on the caller's thread, unlike the other
            // outcomes, which go through toMainThread.
            listener.onProviderLoginListener(
                    ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Steam does not exist.")
            )
        } else if (!isProvisionalKey()) {
            toMainThread(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"), listener)
        } else if (isLoginProgress) {
            LoggerImpl.w("[AuthV4ProviderSteam] login in progress")
            toMainThread(ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[AuthV4ProviderSteam] login in progress"), listener)
        } else {
            isLoginProgress = true
            // The elvis below also answers with a missing-library result when this call yields
            // null.
            steam?.login(HiveActivity.recentActivity) { accessToken: String?, steamId: String? ->
                isLoginProgress = false
                // A blank or null value for either field counts as a cancel: the user id becomes
                // "", the token null and isLogIn false, so no half-filled login remains.
                if (accessToken.isNullOrBlank() || steamId.isNullOrBlank()) {
                    myProviderInfo.providerUserId = ""
                    userToken = null
                    isLogIn = false
                    toMainThread(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel), listener)
                } else {
                    myProviderInfo.providerUserId = steamId
                    userToken = accessToken
                    isLogIn = true
                    toMainThread(ResultAPI(), listener)
                }
            } ?: listener.onProviderLoginListener(
                    ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Steam does not exist.")
            )
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i("[AuthV4ProviderSteam] Steam Logout")
        myProviderInfo.providerUserId = ""
        userToken = null
        isLogIn = false
        toMainThread(ResultAPI(), listener)
    }

    /**
     * bRemoveProviderAlso is not used; both overloads perform the same reset.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
