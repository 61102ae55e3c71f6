package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.util.ArrayList
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Singleton holding setup and sign-in state. Every listener callback in this object is posted to
 * the main looper, whatever thread finished the work.
 */
object AuthV4Impl : HiveAuthV4 {
    /**
     * With SupervisorJob, one failing child coroutine does not cancel the others launched in this
     * context.
     */
    private val defaultDispatcher: CoroutineContext = Dispatchers.Default + SupervisorJob()
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    internal var isSetup = false
    internal var isAutoSignIn = false
    internal var internalAuthV4SetupListener: AuthV4SetupListener? = null
    internal var isInProgressSign = false
    private var idpList = ArrayList<ProviderType>()

    /**
     * onConnectFinish
     * @param connectResult      [ResultAPI]
     * @param conflictPlayer [PlayerInfo] variable to enable confirmation when there are conflicted players.
     * @param fApiName
     * @param listener
     */
    fun onConnectFinish(connectResult: ResultAPI, conflictPlayer: PlayerInfo?,
                        fApiName: String, listener: AuthV4ConnectListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $connectResult\nconflictPlayer: $conflictPlayer")
        LoggerImpl.iR(AuthV4.TAG, "onConnectFinish - \nresult: $connectResult\nconflictPlayer: ${conflictPlayer?.playerId}")
        val playerInfo = AuthV4Account.playerInfo
        // A profile is fetched only when the connect succeeded and an account player exists.
        // Otherwise the result and conflictPlayer go straight to the listener.
        if(connectResult.isSuccess() && playerInfo != null) {
            // Connect 후 Get Profile 호출
            val playerIds = arrayListOf<Long>()
            playerIds.add(playerInfo.playerId)
            // The listener is handed to the profile callback instead of being called here.
            getProfile(playerIds, OnConnectFinishProfileListener(playerInfo, fApiName, connectResult, listener, conflictPlayer))
        } else {
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, connectResult.toString())
                listener?.onAuthV4Connect(connectResult, conflictPlayer)
            }
        }
    }

    /**
     * onDisconnectFinish
     * @param result     [ResultAPI]
     * @param fApiName
     * @param listener
     */
    fun onDisconnectFinish(result: ResultAPI, fApiName: String, listener: AuthV4DisconnectListener?) {
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4Disconnect(result)
        }
    }

    fun onMaintenanceFail(buttonAction: MaintenanceActionType?) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")
        // Only DONE yields code 0. Every other action, including null, yields -17 with a DoExit
        // code.
        val resultApi: ResultAPI = when (buttonAction) {
            MaintenanceActionType.TIMEOVER -> ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit, "")
            MaintenanceActionType.OPEN_URL -> ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
            MaintenanceActionType.EXIT -> ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
            MaintenanceActionType.DONE -> ResultAPI(0, ResultAPI.Code.AuthV4MaintenanceActionDone, "")
            else -> ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
        }
        onSetupFail(resultApi)
    }

    private fun onSetupFail(resultApi: ResultAPI) {
        // memoryReset runs only for the four DoExit codes. AuthV4MaintenanceActionDone and other
        // failures such as AuthV4ServiceShutdown keep in-memory state.
        when (resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit -> memoryReset()
            else -> {}
        }

        mainLooperHandler.post {
            // A failed setup always reports isAutoSignIn false and a null did and provider list.
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
        }
    }

    private fun onSetupFinish(resultAPI: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) {
        LoggerImpl.i(AuthV4.TAG, """
            [Setup. onSetupFinish]
            resultAPI : $resultAPI
            isAutoSignIn : $isAutoSignIn
            did : $did
            providerList: ${providerTypeList?.toString()}
        """.trimIndent())
        printLogRefSDKVersion()
        // The flags are set before the post, so by the time the listener runs, isSetup is already
        // true. On failure they stay unchanged, but the listener is still notified.
        if(resultAPI.isSuccess()) {
            this.isAutoSignIn = isAutoSignIn
            isSetup = true
            HiveLifecycle.onSetupFinished()

        }
        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(
                resultAPI, isAutoSignIn,
                did,
                providerTypeList
            )
        }
    }

    /**
     * onSignInFinish
     * @param signInResult     [ResultAPI]
     * @param fApiName
     * @param listener
     */
    fun onSignInFinish(signInResult: ResultAPI, playerInfo: PlayerInfo?,
                       fApiName: String, listener: AuthV4SignInListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onSignInFinish - \nresult: $signInResult\nplayerInfo: $playerInfo")
        LoggerImpl.iR(AuthV4.TAG, "onSignInFinish - \nresult: $signInResult\nplayerInfo: ${playerInfo?.playerId}")
        printLogRefSDKVersion()

        if(signInResult.isSuccess() && playerInfo != null) {
            CoroutineScope(defaultDispatcher).launch {
                // A linked GAMER_ID player under saved play type is first connected with the saved
                // token and reported through onConnectFinish. Every other successful player goes
                // straight to profile lookup.
                if (playerInfo.isLinked && playerInfo.type == ProviderType.GAMER_ID &&
                    HiveNetwork.isSavedPlayType()) {
                    // Connect
                    AuthV4Account.connectSavedToken(ConnectLaunchOption.NO_MAP, object: AuthV4ConnectListener {
                        override fun onAuthV4Connect(connectResult: ResultAPI?, conflictPlayer: PlayerInfo?) {
                            onConnectFinish(connectResult!!, conflictPlayer, fApiName, listener)
                        }
                    })
                } else {
                    // Get Profile
                    val playerIds = arrayListOf<Long>()
                    playerIds.add(playerInfo.playerId)
                    getProfile(playerIds, OnSignInFinishProfileListener(signInResult, playerInfo, fApiName, listener))
                }
            }
        } else if(signInResult.code == ResultAPI.Code.AuthV4NeedSignIn) {
            // isInProgressSign is cleared only on the failure paths of this method. The success
            // path leaves it set.
            isInProgressSign = false
            // On AuthV4NeedSignIn the user is signed out first. The original result and playerInfo
            // are carried along so they can be reported after sign-out.
            signOut(OnSignInFinishSignOutListener(fApiName, listener, signInResult, playerInfo))
        } else {
            isInProgressSign = false
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
                listener?.onAuthV4SignIn(signInResult, playerInfo)
            }
        }
    }

    /**
     * onSignOutFinish
     * @param result     [ResultAPI]
     * @param fApiName
     * @param listener
     */
    fun onSignOutFinish(result: ResultAPI, fApiName: String, listener: AuthV4SignOutListener?) {
        LoggerImpl.i(AuthV4.TAG, "onSignOutFinish - \nresult: $result")
        if (result.isSuccess()) {
            // Auto sign-in is cleared only on a successful sign-out. A failed sign-out leaves it
            // as it was.
            isAutoSignIn = false
            HiveLifecycle.onSignOut()
        }
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4SignOut(result)
        }
    }

    private fun printLogRefSDKVersion() {
        // This is fire-and-forget on Dispatchers.Default rather than defaultDispatcher, so it is
        // not under the SupervisorJob and callers never wait for it.
        CoroutineScope(Dispatchers.Default).launch {
            AuthV4Account.refreshSDKClientVersionChecksum()
        }
    }

    fun processAgreement(response: GetAgreement.GetAgreementResponse,
                         continuation: CancellableContinuation<in Boolean>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. process Agreement]")
        if(!response.reviewUrl.isNullOrBlank()) {
            // 고정 Key로 매번 reviewUrl을 최신 url로 업데이트한다.
            Property.INSTANCE.setValue("authv4.agreement_review_url", response.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        var agreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        // A missing flag reads as "false". toBoolean is true only for "true", ignoring case.
        var agreedEver = Property.INSTANCE.getValue("authv4.agreement_agreed_ever") ?: false.toString()
        // Blank stored data is treated the same as no data.
        if (agreedData != null && agreedData.isBlank()) {
            agreedData = null
        }

        val showAgreement = when {
            agreedEver.toBoolean() -> true //이전에 동의를 한적이 있다면 True
            agreedData == null -> true //동의 데이터가 없다면 True
            else -> true
        }
        if(response.isSuccess) {

            // 약관동의 리스트를 구한다.
            val agreements = ArrayList<Agreement>() //약관이 여러개임으로 배열로 받음
            val responseAgreementJsonArray = response.agreementJsonArray
            responseAgreementJsonArray?.also { agreementJsonArray ->
                val count = agreementJsonArray.length()
                for (index in 0 until count) {
                    val agreementJsonObject = agreementJsonArray.optJSONObject(index)
                    var agreement: Agreement? = null
                    agreementJsonObject?.let{
                        try {
                            val show: Boolean = it.optBoolean("show")
                            // A missing or unknown view_mode falls back to OPTION.
                            val viewMode: Agreement.ViewMode = Agreement.ViewMode.getViewMode(it.optString("view_mode")) ?: Agreement.ViewMode.OPTION
                            val type: String? = it.optString("type")
                            // optString returns "" for a missing key, so a missing type also
                            // throws here. The throw lands in the catch below, which logs and
                            // drops only this entry while the loop continues.
                            if(type.isNullOrBlank()) throw Exception("invalid agreement type: $type")
                            val urlStr: String? = it.optString("url")
                            val group_code: String? = it.optString("group_code")
                            // A missing version becomes -1.
                            val version: Int = it.optInt("version", -1)
                            val review_url: String? = it.optString("review_url")
                            val schemeSource: String? = it.optString("scheme")

                            agreement = Agreement(sdkUserConfirmed = "", hiveCountryCode = response.hiveCountry, show = show, viewMode = viewMode,
                                type = type, url = urlStr, groupCode = group_code, version = version, reviewUrl = review_url, scheme = schemeSource)
                        } catch (e: Exception) {
                            LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $e")
                        }
                    }
                    agreement?.also { agreements.add(it) }
                }
            }

            if (agreements.isNotEmpty() && showAgreement) {
                // 화면에 보여줄 url 또는 scheme이 있는 요소만 노출한다.
                val filteredAgreements = ArrayList<Agreement>()
                agreements.forEachIndexed { _, agreement ->
                    val urlOk = agreement.show && !agreement.url.isNullOrBlank()
                    if (urlOk || !agreement.scheme.isNullOrBlank())
                        filteredAgreements.add(agreement)
                }
                // Every branch hands the continuation on, and none resumes it here.
                if (filteredAgreements.isNotEmpty()) {
                    // 약관동의 화면 호출
                    val launchCallback = ProcessAgreementLaunchCallback(filteredAgreements, continuation)
                    // The agreement screen is hosted on HiveActivity.recentActivity.
                    HiveUiActivity.launch(HiveActivity.recentActivity, launchCallback)
                } else {
                    onAgreementNotShowFinish(continuation)
                }
            } else {
                onAgreementNotShowFinish(continuation)
            }
        } else {
            onAgreementNotShowFinish(continuation)
        }
    }

    suspend fun processAgreementWithMaintenance(triple: Triple<ResultAPI, GetAgreement, ArrayList<AuthV4MaintenanceInfo>>): Boolean =
        suspendCancellableCoroutine { continuation ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")

            val response = triple.second.response
            val maintenanceInfoList = triple.third
            // Maintenance is shown before the agreement only when the response succeeded. A failed
            // response skips maintenance even if the list is non-empty.
            if(response.isSuccess) {
                if(maintenanceInfoList.isNotEmpty()) {
                    // Maintenance를 보여준 후 동의 진행
                    mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfoList,
                        ProcessAgreementMaintenanceCallback(response, continuation)))
                } else {
                    processAgreement(response, continuation)
                }
            } else {
                processAgreement(response, continuation)
            }
        }

    private fun processGamerId(provider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4SignInListener?) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")
        // GamerId 연결된 계정인지 확인
        AuthV4Network.isGamerId(provider, ProcessGamerIdCallback(provider, fApiName, listener))
    }

    /**
     * Only AuthV4ServiceShutdown stops setup. Any other failure returns true and keeps the
     * previous idpList.
     */
    fun processGetIDPList(triple: Triple<ResultAPI, Idp, ArrayList<ProviderType>>): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Get IDP List]")
        val resultApi = triple.first
        val providerTypeList = triple.third
        var isSuccess = true
        if(resultApi.isSuccess()) {
            // The list reference from the triple is stored directly.
            idpList = providerTypeList
        } else if(resultApi.code == ResultAPI.Code.AuthV4ServiceShutdown) {
            onSetupFail(resultApi)
            isSuccess = false
        }
        return isSuccess
    }

    suspend fun processProvisionBlockedCountry(triple: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4MaintenanceInfo>>): Boolean =
        suspendCancellableCoroutine { continuation ->
            val resultApi = triple.first
            val result = triple.second
            val maintenanceInfoList = triple.third
            if(resultApi.isSuccess()) {
                LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")
                if(maintenanceInfoList.isNotEmpty()) {
                    // Maintenance를 보여준 후 진행
                    mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfoList, ProcessProvisionBlockedCountryCallback(continuation)))
                } else {
                    // Resuming only while active skips a continuation that is already cancelled or
                    // resumed, so resume is never attempted twice.
                    continuation.takeIf { it.isActive }?.resume(true)
                }
            } else {
                LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : ${result.response}")
                LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")
                // The setup listener is notified of the failure before the continuation resumes
                // with false.
                onSetupFail(resultApi)
                continuation.takeIf { it.isActive }?.resume(false)
            }
        }

    fun processProvisionIntegration(triple: Triple<ResultAPI, Integration, ArrayList<AuthV4MaintenanceInfo>>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Provision Integration]")
        val resultApi = triple.first
        val result = triple.second
        if(resultApi.isSuccess()) {
            val resultDID = result.response.did
            // The DID is stored only when it is non-blank and the response itself reports success,
            // even though resultApi already succeeded.
            if (!resultDID.isNullOrBlank() && result.response.isSuccess) {
                HiveLifecycle.setDid(result.response.did)
            }

            // The mirror URL is updated only when the response carries a mirror domain.
            result.response.mirrorDomainJSONObject?.let { UrlManager.setMirrorUrl(it) }

            // 다운로드 검증 결과 저장
            AuthV4Verifier.saveCheckDownloadResult(false)

            // 로그인 전 약관 전송 여부 저장
            Property.INSTANCE.setValue("authv4.agreement_is_sent_before_login", "true")
            Property.INSTANCE.writeProperties()
        }
    }
}
