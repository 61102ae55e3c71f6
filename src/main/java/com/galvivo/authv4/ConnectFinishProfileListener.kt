package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList

internal class ConnectFinishProfileListener(private val localPlayerInfo : AuthV4.PlayerInfo, private val fApiName : String, private val connectResult : ResultAPI, private val listener: AuthV4.AuthV4ConnectListener?, private val conflictPlayer : AuthV4.PlayerInfo?) : AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        //player 프로필 데이터 갱신
        if (result.isSuccess && !profileInfoList.isNullOrEmpty()) {
            // Only the first profile entry is used, and only when its playerId matches the local
            // player. An empty list leaves the player as it is.
            localPlayerInfo.also { playerInfo ->
                if (playerInfo.playerId == profileInfoList[0].playerId) {
                    playerInfo.playerName = profileInfoList[0].playerName
                    playerInfo.playerImageUrl = profileInfoList[0].playerImageUrl
                    AuthV4Account.writePlayerInfo(playerInfo)
                }
            }
        }
        // The connect listener always fires on the main looper with the connect result, whether or
        // not the profile fetch succeeded.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, connectResult.toString())
            listener?.onAuthV4Connect(connectResult, conflictPlayer)
        }
    }
}
