/*
 * A profile callback that copies the name and image from the first returned profile into the
 * player when the playerIds match, saves the player, and then resumes the waiting coroutine.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import java.util.ArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class SignInFinishProfileListener(private val playerInfo : AuthV4.PlayerInfo, private val cont: CancellableContinuation<Any?>) : AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        //player 프로필 데이터 갱신
        if (result.isSuccess && !profileInfoList.isNullOrEmpty()) {
            playerInfo.also {
                if (it.playerId == profileInfoList[0].playerId) {
                    it.playerName = profileInfoList[0].playerName
                    it.playerImageUrl = profileInfoList[0].playerImageUrl
                    AuthV4Account.writePlayerInfo(it)
                }
            }
        }
        // Resumes only while the continuation is active, so a wait that was cancelled or already
        // completed is left alone. The resumed value is always null.
        if(cont.isActive) cont.resume(null)
    }
}
