/*
 * Finishes a sign-in after its profile fetch. It may refresh and persist the player's name and
 * image, then notifies the lifecycle. Next it routes to repayment for refund users, to a GDPR
 * check for players with a HIVE provider, or straight to the listener on the main looper. The
 * listener receives the original sign-in result, not the profile result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SignInProfileListener (
    private val playerInfo: AuthV4.PlayerInfo,
    private val scope : CoroutineScope,
    private val signInResult: ResultAPI,
    private val listener: AuthV4.AuthV4SignInListener?,
    private val fApiName : String
): AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(
        getProfileResult: ResultAPI,
        profileInfoList: ArrayList<AuthV4.ProfileInfo>?
    ) {
        // The sign-in has its answer: another sign operation may start.
        AuthV4Impl.isInProgressSign = false
        //닉네임, 이미지를 profile 정보로 갱신한다.
        if (getProfileResult.isSuccess) {
            if (!profileInfoList.isNullOrEmpty()) {
                // Only the first profile is used. If its playerId differs from the signed-in
                // player, the player is left unchanged.
                profileInfoList[0].let { profileInfo ->
                    if (playerInfo.playerId == profileInfo.playerId) {
                        playerInfo.playerName = profileInfo.playerName
                        playerInfo.playerImageUrl = profileInfo.playerImageUrl
                        //profile이 변경되었기에 다시 저장해주기위해 PlayerInfo정보를 가져온다.
                        val playerInfoString = playerInfo.serialize()
                        // The refreshed player is stored and written out so the new name and image
                        // persist, then installed as the current player.
                        Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, playerInfoString)
                        Property.INSTANCE.writeProperties()
                        AuthV4Impl.setPlayerInfo(playerInfo)
                    }
                }
            }
        }

        // This runs whether or not the profile fetch succeeded. A failed fetch only skips the
        // refresh above.
        HiveLifecycle.onSignIn(AuthV4Impl.getAccountV4())

        if(ConfigurationImpl.isAgreementDetermineBaseAccount()) {
            // Promotion download info is requested in the background on the given scope and is not
            // awaited before the listener is answered.
            scope.launch(AuthV4Impl.defaultDispatcher) {
                AuthV4Impl.requestPromotionDownloadInfo(true)
            }
        }

        if (signInResult.code == ResultAPI.Code.RefundUser) {
            // If the Repayment module is present, its callback answers the listener. Otherwise the
            // current player is cleared and the listener gets a CommonLibraryMissing failure with
            // a null player.
            HiveModuleManager.getHiveModule<Repayment>()?.apply {
                this.showRepayment(
                    HiveActivity.recentActivity,
                    listener = RepaymentCallback(listener)
                )
            } ?: run {
                AuthV4Impl.setPlayerInfo(null)
                listener?.onAuthV4SignIn(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.CommonLibraryMissing, "HiveIapV4:Repayment"
                    ), null
                )
            }
        } else {

            // Players with a HIVE provider entry go through the GDPR check, whose callback answers
            // the listener. All other players are answered directly.
            if (playerInfo.providerInfoData[AuthV4.ProviderType.HIVE] != null) {
                AuthV4Impl.checkGDPRAgreement(
                    playerInfo,
                    SignInGdprCheckedCallback(fApiName, signInResult, playerInfo, listener)
                )
            } else {
                AuthV4Impl.mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(
                        AuthV4.TAG,
                        fApiName,
                        signInResult.toString()
                    )
                    // The player id is saved under the offline sign-in finish key before the
                    // listener is called.
                    Property.INSTANCE.setValue(
                        AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH,
                        playerInfo.playerId.toString()
                    )
                    Property.INSTANCE.writeProperties()

                    listener?.onAuthV4SignIn(signInResult, playerInfo)
                }
            }
        }

    }

}
