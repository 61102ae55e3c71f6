package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/**
 * The HIVE membership provider. Its sign-in page is not in this build, so its login reports the
 * missing library; the membership session is the signed-in player's session token.
 */
object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {
    private var membershipSession: String? = null

    fun getMembershipSession(): String? = membershipSession

    fun getMembershipSessionFromPlayerInfo(playerInfo: AuthV4.PlayerInfo?, callback: (ResultAPI) -> Unit) {
        membershipSession = playerInfo?.playerToken
        callback(if (membershipSession.isNullOrBlank()) ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "no player session") else ResultAPI())
    }

    override fun login(listener: ProviderLoginListener) {
        toMainThread(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HIVE membership sign-in page"), listener)
    }

    override fun logout(listener: ProviderLogoutListener) {
        userToken = null
        membershipSession = null
        isLogIn = false
        mainThreadHandler.post { listener.onProviderLogoutListener(ResultAPI()) }
    }
}
