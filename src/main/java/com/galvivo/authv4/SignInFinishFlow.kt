/*
 * Finishes a sign-in once the player is known, as a chain of suspending checks that can each end
 * the flow early. It resolves a parent base account on the IO dispatcher and, if one comes back,
 * waits on the agreement dialog. It then sends provision set-info once per player, diverts to
 * real-name verification when the sign-in result asks for it, and runs device management. On
 * success it requests the player profile, handing the scope and result to that listener. Each
 * failure exit clears the player info and reports to the listener with no player.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.RealNameVerification
import com.galvivo.standalone.HiveLifecycle

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONObject

internal class SignInFinishFlow(val playerInfo: AuthV4.PlayerInfo, val listener: AuthV4.AuthV4SignInListener?, val signInResult: ResultAPI, val fApiName: String) {
    suspend operator fun invoke(scope: CoroutineScope) {
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.isAutoSignIn = true
        val determinePlayerResult = scope.async(AuthV4Impl.ioDispatcher) {
            AuthV4Impl.determinePlayer(playerInfo)
        }.await()

        // A null determinePlayer result means no agreement is needed and counts as accepted.
        // Otherwise the flow suspends until the agreement handlers resume the continuation.
        val isAgreeSuccessOfDetermineParentBaseAccount = if (determinePlayerResult == null) {
            true
        } else {
            val (_, responseProvisionSetAgreement) = determinePlayerResult
            suspendCancellableCoroutine<Boolean> cont@ { cont: CancellableContinuation<Boolean> ->
                AuthV4Impl.processAgreement(responseProvisionSetAgreement.response, cont)
            } // this isAgreeSuccessOfDetermineParentBaseAccount value is true : accept & agreement completed.
        }

        if (!isAgreeSuccessOfDetermineParentBaseAccount) {
            AuthV4Impl.setPlayerInfo(null)
            listener?.onAuthV4SignIn(ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "Agreement determine base account has been canceled."), null)
            return
        }

        // Check provision add-set-info
        val sentListString = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
        // A missing, blank or malformed stored value falls back to an empty object, so the
        // set-info request is sent again in that case.
        var sentList = runCatching {
            if (sentListString.isNullOrBlank()) {
                JSONObject()
            } else {
                JSONObject(sentListString)
            }
        }.getOrElse { JSONObject() }

        // Only the keys matter; each recorded player is stored with an empty string value. A match
        // anywhere in the keys marks this player as already sent.
        var isNotSendToPlayer = true
        val keys = sentList.keys()
        while (keys.hasNext()) {
            if (keys.next() == playerInfo.playerId.toString()) {
                isNotSendToPlayer = false
            }
        }

        if (isNotSendToPlayer) {
            val provisionAddSetInfo = AuthV4Network.Provision.addSetInfo(playerInfo)
            if (provisionAddSetInfo.isSuccess) {
                // 성공만 저장: 실패 시 재시도를 위해 저장하지 않음
                runCatching {
                    // Storage errors are swallowed by runCatching, and sign-in continues either
                    // way.
                    sentList.put(playerInfo.playerId.toString(), "")
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, sentList.toString())
                    Property.INSTANCE.writeProperties()
                }
            }
        }
        // This branch always returns. With the module present, the rest of the result handling is
        // left to RealNameVerificationCallback, and device management and the profile request are
        // skipped.
        if (signInResult.code == ResultAPI.Code.RealNameVerification) {
            val module = HiveModuleManager.getHiveModule<RealNameVerification>()
            if (module != null) {
                module.verify(HiveActivity.recentActivity, AuthV4Impl.accountV4, RealNameVerificationCallback(listener))
            } else {
                AuthV4Impl.setPlayerInfo(null)
                listener?.onAuthV4SignIn(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveRealNameVerification"), null)
            }
            return
        }

        // Guests are treated as under 13 for the device check, and so is every player when the age
        // gate flag is set.
        val isU13Users = Configuration.ageGateU13 || playerInfo.isGuest
        // Only an explicit false skips the check and uses a default ResultAPI().
        var resultAPIDeviceManagement = if (deviceManagementFlag == false) {
            ResultAPI()
        } else {
            suspendCancellableCoroutine cont@ { cont: CancellableContinuation<ResultAPI> ->
                val module = HiveModuleManager.getHiveModule<DeviceManagement>()
                if (module != null) {
                    module.checkDevice(HiveActivity.recentActivity, HiveLifecycle.account, isU13Users, DeviceManagementFlowCallback(cont))
                } else {
                    AuthV4Impl.setPlayerInfo(null)
                    // Without the module, the continuation resumes at once with a
                    // CommonLibraryMissing result, which then goes through the same isFailure
                    // check below.
                    cont.apply { if (isActive) resume(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveDeviceManagement")) }
                }
            }
        }

        if (resultAPIDeviceManagement.isFailure) {
            AuthV4Impl.setPlayerInfo(null)
            listener?.onAuthV4SignIn(resultAPIDeviceManagement, null)
        } else {
            val playerInfoHiveProvider = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
            val userToken = AuthV4ProviderHive.userToken
            // A membership session is fetched only when the player has a HIVE provider entry but
            // no cached user token.
            if (playerInfoHiveProvider != null && userToken.isNullOrBlank()) {
                AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo, MembershipSessionCallback)
            }

            // The profile request is the last step. SignInProfileListener receives the scope, the
            // original sign-in result and the API name, so the final report to the listener
            // continues there.
            AuthV4Impl.getProfile(arrayListOf(playerInfo.playerId), SignInProfileListener(playerInfo, scope, signInResult, listener, fApiName))
        }
    }

}
