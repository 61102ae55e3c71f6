/*
 * Sends a player's agreement through Provision.addSetInfo. Only on success does it add the player
 * id to the sent-player list and save that list.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.base.Property
import org.json.JSONObject

internal suspend fun recordSentPlayerAgreement(playerInfo: AuthV4.PlayerInfo, sentPlayerList : JSONObject){
    val result = AuthV4Network.Provision.addSetInfo(playerInfo)

    //성공한 player만 저장
    if (result.isSuccess) {
        // Any exception while updating or writing the list is caught and discarded.
        runCatching {
            sentPlayerList.put(playerInfo.playerId.toString(), "")
            Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, sentPlayerList.toString())
            Property.INSTANCE.writeProperties()
        }
    }
}
