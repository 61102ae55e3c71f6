/*
 * Completes a sign-in once the player is known, by running a fixed chain of checks before handing
 * off to finishSignIn on the main thread. Each stage waits on a callback-based API through
 * suspendCancellableCoroutine, so the stages run strictly one after another. On each failure path
 * shown here, the in-memory account is cleared with AuthV4Account.memoryReset, an error goes to
 * the listener and the function returns early. The stages are the base-player agreement, recording
 * the sent agreement, real-name verification, the device check, Hive session recovery, the profile
 * fetch, repayment, and the GDPR agreement.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.RealNameVerification
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.standalone.HiveLifecycle
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CoroutineScope.signInFinish(
    playerInfo: AuthV4.PlayerInfo,
    listener: AuthV4.AuthV4SignInListener?,
    signInResult: ResultAPI,
    apiName: String,
) {
    // These flags are set before any stage runs, so they stay set even when a later stage fails
    // and returns early.
    AuthV4Impl.isInProgressSign = false
    AuthV4Impl.isAutoSignIn = true

    // This runs on the IO dispatcher but is awaited at once, so it overlaps no other work; it
    // yields null when configuration turns the base-player agreement request off.
    val agreementDetermineBaseAccountInfo = async(AuthV4Impl.ioDispatcher) {
        if(ConfigurationImpl.isAgreementDetermineBaseAccount() == false) {
            LoggerImpl.i(AuthV4.TAG, "[onSignInFinish. Skip, /provision/agreement-determine-base-player 통신]")
            return@async null
        }

        LoggerImpl.i(AuthV4.TAG, "[onSignInFinish. /provision/agreement-determine-base-player 통신]")
        return@async AuthV4Network.Provision.agreementDetermineBasePlayer(playerInfo)
    }.await()

    // A null result means no agreement step was needed, so it counts as accepted; otherwise
    // processAgreement resumes with the outcome, and only false aborts the sign-in.
    val agreementResult = if(agreementDetermineBaseAccountInfo == null) {
        true
    } else {
        suspendCancellableCoroutine {
            AuthV4Impl.processAgreement(agreementDetermineBaseAccountInfo.second.response, it)
        }
    }
    if(agreementResult == false) {
        AuthV4Account.memoryReset()

        val result = ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "Agreement determine base account has been canceled.")
        listener?.onAuthV4SignIn(result, null)
        return
    }

    // The stored value is a JSON object keyed by player id; a blank or unparseable value falls
    // back to an empty object, so a corrupt entry only causes the agreement to be recorded again.
    val agreementSentPlayerList = Property.INSTANCE.getValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST).let {
        val r = runCatching {
            if(it.isNullOrBlank()) JSONObject() else JSONObject(it)
        }

        if(r.isFailure) JSONObject() else r.getOrThrow()
    }

    run {
        var notContains = true
        // Keys are compared as strings, so player id 42 matches the key "42".
        for(key in agreementSentPlayerList.keys()) {
            if(key == playerInfo.playerId.toString()) {
                notContains = false
                break
            }
        }

        if(notContains) {
            withContext(AuthV4Impl.ioDispatcher) {
                recordSentPlayerAgreement(playerInfo, agreementSentPlayerList)
            }
        }
    }

    // Real-name verification takes over the flow: the module callback handles what follows, and
    // this function returns without reaching the later stages.
    if(signInResult.code == ResultAPI.Code.RealNameVerification) {
        val module = HiveModuleManager.getHiveModule<RealNameVerification>()
        if(module == null) {
            AuthV4Account.memoryReset()

            val result = ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveRealNameVerification")
            listener?.onAuthV4SignIn(result, null)
        } else {
            val realNameVerificationListener = RealNameVerificationCallback(listener)
            module.verify(HiveActivity.recentActivity, AuthV4Account.toHiveAccount(), realNameVerificationListener)
        }
        return
    }

    // Guests count as under 13 for the device check, whatever the age-gate setting.
    val isU13 = if (Configuration.ageGateU13 || playerInfo.isGuest()) {
        true
    } else {
        false
    }

    // A null deviceManagementFlag counts as true. When the flag is false, the check is skipped
    // with a default ResultAPI; otherwise the DeviceManagement callback supplies the result, and a
    // success is replaced by a default ResultAPI. The isActive guards stop a resume after
    // cancellation.
    val checkDeviceResult = deviceManagementFlag.let { if (it == null) return@let true else return@let it }.let { if(!it) ResultAPI() else null } ?: suspendCancellableCoroutine {
        val deviceManagement = HiveModuleManager.getHiveModule<DeviceManagement>()
        if (deviceManagement != null) {
            deviceManagement.checkDevice(HiveActivity.recentActivity, HiveLifecycle.account, isU13) { checkDeviceResult ->
                LoggerImpl.i(AuthV4.TAG, "checkDeviceResult: ${checkDeviceResult}")
                if(checkDeviceResult.isFailure()) {
                    if(it.isActive) {
                        it.resume(checkDeviceResult)
                    }
                } else {
                    if(it.isActive) {
                        it.resume(ResultAPI())
                    }
                }
            }
        } else {
            AuthV4Account.memoryReset()
            if(it.isActive) {
                it.resume(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveDeviceManagement"))
            }
        }
    }
    if(checkDeviceResult.isFailure()) {
        AuthV4Account.memoryReset()
        listener?.onAuthV4SignIn(checkDeviceResult, null)
        return
    }

    run {
        val hiveProviderInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
        val token = AuthV4ProviderHive.getUserToken()

        // Only a Hive-linked player with no stored user token requests a membership session, and
        // that request is not awaited.
        if (hiveProviderInfo != null && (token == null || token.isBlank())) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(playerInfo, MembershipSessionCallback)
        }
    }

    // 프로필 정보를 요청한다.
    suspendCancellableCoroutine {
        val playerIds = ArrayList<Long>().apply {
            add(playerInfo.playerId)
        }
        // This suspends until SignInFinishProfileListener resumes the continuation it is given.
        AuthV4Impl.getProfile(playerIds, SignInFinishProfileListener(playerInfo, it))
    }

    if (ConfigurationImpl.isAgreementDetermineBaseAccount()) {
        // This is launched in the caller's scope and not awaited, so the promotion download runs
        // alongside the remaining stages.
        launch(AuthV4Impl.defaultDispatcher) {
            AuthV4Impl.requestPromotionDownloadInfo(true)
        }
    }

    if(signInResult.code == ResultAPI.Code.RefundUser) {
        val module = HiveModuleManager.getHiveModule<Repayment>()
        if(module == null) {
            AuthV4Account.memoryReset()

            val result = ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4:Repayment")
            listener?.onAuthV4SignIn(result, null)
        } else {
            // After repayment the whole sign-in restarts as an AUTO sign-in with the same listener
            // instead of continuing here.
            module.showRepayment(HiveActivity.recentActivity, AuthV4Account.toHiveAccount()) {
                AuthV4Impl.signIn(AuthV4.ProviderType.AUTO, listener)
            }
        }
        return
    }

    suspendCancellableCoroutine<Unit?> {
        val hiveProviderInfo = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
        if (hiveProviderInfo != null) {
            // The GDPR agreement is checked only for Hive-linked players; both branches resume
            // with null, so the flow always moves on.
            AuthV4Impl.checkGDPRAgreement(playerInfo){
                if (it.isActive) {
                    it.resume(null)
                }
            }
        } else {
            if (it.isActive) {
                it.resume(null)
            }
        }
    }

    // finishSignIn runs on the main dispatcher and receives the original apiName and signInResult.
    withContext(Dispatchers.Main) {
        finishSignIn(apiName, signInResult, playerInfo, listener)
    }
}
