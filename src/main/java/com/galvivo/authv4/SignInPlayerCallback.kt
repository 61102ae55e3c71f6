/*
 * Routes the result of signing in an existing player. Success saves the returned player and any
 * token, creates the adapter for each provider linked to the stored account, and then finishes
 * sign-in. Error code -12 shows the blacklist dialog, and -9 clears the in-progress flag and signs
 * out. Other failures reset the in-memory account state before finishing.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.protocol.authv4.SignInPlayer

internal class SignInPlayerCallback(private val playerInfo: AuthV4.PlayerInfo?, private val fApiName: String, private val listener: AuthV4.AuthV4SignInListener?) : Function4<ResultAPI, SignInPlayer, AuthV4.PlayerInfo, String?, Unit> {
    override fun invoke(result: ResultAPI, signInPlayer: SignInPlayer, player: AuthV4.PlayerInfo, authToken: String?) {
        if (result.isSuccess) {
            AuthV4Account.writePlayerInfo(player)
            if(authToken != null) {
                AuthV4Account.writeToken(player.accessToken, authToken)
            }

            //연동된 provider의 adapter 미리 생성
            AuthV4Account.playerInfo?.let { accountPlayerInfo ->
                accountPlayerInfo.providerInfoData.keys.forEach {
                    // getInstance is called only to create each adapter ahead of use, and its
                    // return value is discarded.
                    AuthV4ProviderAdapter.getInstance(it!!)
                }
            }

            AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
        } else if (result.errorCode == -12) {
            AuthV4Network.showBlacklistDialog(
                signInPlayer.response,
                result,
                SignInPlayerBlacklistCallback(playerInfo, fApiName, listener)
            )
        }else if(result.errorCode == -9){
            AuthV4Impl.isInProgressSign = false
            AuthV4Impl.signOut(SignInPlayerSignOutCallback(listener,result))
        }else{
            AuthV4Account.memoryReset()
            AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
        }
    }
}
