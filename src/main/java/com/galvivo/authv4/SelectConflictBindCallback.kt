/*
 * Handles the result of binding a conflicting provider to a player. On success it attaches the
 * provider info to the player, saves the player, clears the stored conflict state and uploads the
 * profile through the provider's adapter before sign-in finishes. Error code -12 opens the
 * blacklist dialog, and any other failure finishes sign-in with that result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.protocol.authv4.SelectIdp

internal class SelectConflictBindCallback(private val conflictProviderInfo: AuthV4.ProviderInfo, private val fApiName : String, private val listener: AuthV4.AuthV4SignInListener?) : Function3<ResultAPI, SelectIdp, AuthV4.PlayerInfo, Unit> {
    override fun invoke(result: ResultAPI, selectIdp: SelectIdp, playerInfo: AuthV4.PlayerInfo) {
        // bind 성공 시 충돌한 provider 정보를 player 정보에 추가
        if (result.isSuccess) {
            // Custom providers are stored by name and all other providers by type, so two custom
            // providers with different names get separate entries.
            if(conflictProviderInfo.providerType == AuthV4.ProviderType.CUSTOM) {
                playerInfo.customProviderInfoData[conflictProviderInfo.providerName] = conflictProviderInfo
            }else{
                playerInfo.providerInfoData[conflictProviderInfo.providerType] = conflictProviderInfo
            }
            AuthV4Account.writePlayerInfo(playerInfo)

            AuthV4Impl.recentConflictPlayerInfo = null
            AuthV4Impl.recentCustomSignInAuthKey = null

            val adapter = AuthV4ProviderAdapter.getInstance(conflictProviderInfo.providerType)
            if(adapter != null){
                AuthV4Impl.uploadProfile(playerInfo, adapter, SelectConflictUploadCallback(result, playerInfo, fApiName, listener))
            }else{
                // When no adapter exists for this type, there is nothing to upload through, so
                // sign-in finishes directly.
                AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
            }
        } else if (result.errorCode == -12) {
            AuthV4Network.showBlacklistDialog(
                selectIdp.getResponse(),
                result,
                SelectConflictBlacklistCallback(fApiName, listener)
            )
        } else {
            AuthV4Impl.onSignInFinish(result, playerInfo, fApiName, listener)
        }
    }
}
