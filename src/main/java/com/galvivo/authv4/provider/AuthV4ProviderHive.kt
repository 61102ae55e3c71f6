/*
 * AuthV4ProviderHive keeps a private membership session alongside the adapter's token and login
 * flag. Login and logout both write to it, and getMembershipSessionFromPlayerInfo can also replace
 * it, so the value reflects whichever of these ran last. A login fills the provider user id,
 * token, session and flag only when the web page answers with both values, and a logout clears all
 * of them except the user id.
 */
package com.galvivo.authv4.provider

import android.net.Uri
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.WebPageLifecycle
import com.galvivo.protocol.UrlManager
import com.galvivo.ui.HiveUiActivity

/**
 * The HIVE membership provider: its login is the membership sign-in page, which answers the
 * member's id and session; the membership session is also taken from the signed-in player.
 */
object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {
    private var membershipSession: String? = null

    fun getMembershipSession(): String? = membershipSession

    /**
     * Replaces any session from login, even with null, and calls back on the caller's thread
     * before returning.
     */
    fun getMembershipSessionFromPlayerInfo(playerInfo: AuthV4.PlayerInfo?, callback: (ResultAPI) -> Unit) {
        membershipSession = playerInfo?.playerToken
        callback(if (membershipSession.isNullOrBlank()) ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "no player session") else ResultAPI())
    }

    override fun login(listener: ProviderLoginListener) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : WebPageLifecycle(UrlManager.AuthV4Web.membership) {
            override fun onClosed(answer: Uri?) {
                val userId = answer?.getQueryParameter("user_id")
                val session = answer?.getQueryParameter("session")
                // A null answer, or a missing or blank user_id or session, is reported as a login
                // cancel, and state from an earlier login stays as it was.
                if (userId.isNullOrBlank() || session.isNullOrBlank()) {
                    listener.onProviderLoginListener(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel))
                    return
                }
                myProviderInfo.providerUserId = userId
                userToken = session
                membershipSession = session
                isLogIn = true
                listener.onProviderLoginListener(ResultAPI())
            }
        })
    }

    /**
     * State is cleared at once, while the listener is called later on the main thread.
     */
    override fun logout(listener: ProviderLogoutListener) {
        userToken = null
        membershipSession = null
        isLogIn = false
        mainThreadHandler.post { listener.onProviderLogoutListener(ResultAPI()) }
    }
}
