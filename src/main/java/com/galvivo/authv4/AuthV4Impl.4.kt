package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.core.Configuration
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.protocol.provision.AddDownload
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.standalone.HiveLifecycle
import java.util.ArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Singleton that runs AuthV4 setup steps and the public check APIs. Shared state here (isSetup,
 * idpList) is process-wide.
 */
object AuthV4Impl : HiveAuthV4 {
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    internal var isSetup: Boolean = false

    private var idpList = ArrayList<AuthV4.ProviderType>()

    /**
     * Resumes true only when integration succeeded and there is no maintenance to show. It resumes
     * false after a failure or once the maintenance popup has been shown, and setup should stop
     * there.
     */
    internal suspend fun processProvisionIntegrationMaintenance(triple: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean = suspendCancellableCoroutine { continuation ->
        LoggerImpl.i(AuthV4.TAG, "[Setup. Provision Integration Maintenance]")

        val integrationResultAPI = triple.first
        val maintenanceList = triple.third
        if (integrationResultAPI.isFailure()) {
            onSetupFail(integrationResultAPI)
            // The isActive guards keep a cancelled or already-resumed continuation from being
            // resumed again.
            if (continuation.isActive) continuation.resume(false)
            return@suspendCancellableCoroutine
        }

        if (maintenanceList.isNotEmpty()) {
            // Shows the maintenance entries one after another on the main thread, starting at
            // index 0. The coroutine stays suspended until ProvisionMaintenanceCallback resumes
            // it.
            mainLooperHandler.post(
                createMaintenanceRunnable(
                    0,
                    maintenanceList,
                    ProvisionMaintenanceCallback(continuation)
                )
            )
        } else {
            if (continuation.isActive) continuation.resume(true)
        }
    }

    /**
     * Ends setup after a maintenance popup. The setup listener gets the popup's result with no
     * auto sign-in, and the waiting coroutine resumes with false.
     */
    private class ProvisionMaintenanceCallback(private val co: CancellableContinuation<Boolean>) :
        AuthV4ShowMaintenanceListener {

        override fun onAuthV4MaintenanceTrigger(isTrigger: Boolean) {}

        override fun onAuthV4ShowMaintenance(clientResult: ResultAPI?) {
            // A null client result is reported as a default ResultAPI().
            AuthV4.getListener()?.onAuthV4Setup(clientResult ?: ResultAPI(), false, null, null)
            if (co.isActive) co.resume(false)
        }
    }

    /**
     * Reports the setup outcome to onSetupFinish even when it is an error. A missing did still
     * passes the null or blank did through.
     */
    internal fun processSignInType() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. processSignInType]")
        var resultAPI = ResultAPI()

        val did = HiveLifecycle.did
        if (did.isNullOrBlank()) {
            resultAPI = ResultAPI(
                resultCode = -5,
                resultApiCode = ResultAPI.Code.AuthV4InvalidParamDid,
                resultMsg = "did is null"
            )
        }

        val isAutoSignIn = AuthV4Account.readPlayerInfo() != null
        // Without a saved player and without any provider, the setup response is unusable.
        if (!isAutoSignIn && idpList.isEmpty()) {
            resultAPI = ResultAPI(
                resultCode = -8,
                resultApiCode = ResultAPI.Code.AuthV4InvalidResponseData
            )
        }

        onSetupFinish(resultAPI, isAutoSignIn, did, idpList)
    }

    internal fun requestNoticePopupSettleBill(noticeType: Int) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill]")
        // The network call runs on its own thread so the caller is not blocked. Its result is only
        // logged and is never reported to a listener.
        Thread {
            val result = AuthV4Network.Provision.noticePopupSettleBill(noticeType)
            if (result.isSuccess()) {
                LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] success")
            } else {
                LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill] failed, ${result}")
            }
        }.start()
    }

    internal fun requestPromotionDownloadInfo(isAgreementDetermineBaseAccount: Boolean) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request promotion download info, for CPI")
        (HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion).let {
            it?.requestDownloadInfo("v4", isAgreementDetermineBaseAccount)
        }
    }

    internal suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]")
        with(AuthV4Verifier) {
            if (checkDownload(true)) {
                AuthV4Network.Provision.addDownload().request().let {
                    // The download is recorded only after a successful response, so a failed
                    // request is not saved as done.
                    if ((it as AddDownload).getResponse().isSuccess()) {
                        saveCheckDownloadResult(true)
                    }
                }
            }
        }
    }

    /**
     * The notify helpers below log the callback through apiCallbackLog before invoking the
     * listener. The log line therefore always comes first.
     */
    private fun notifyResolveConflict(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun notifyResolveConflictAgain(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun notifyResolveConflictRetry(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun notifyResolveConflictLater(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun notifyResolveConflictDone(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun notifyResolveConflictSignOut(fApiName: String, logoutResult: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, logoutResult.toString())
        listener.onAuthV4ResolveConflict(logoutResult)
    }

    private fun signInProvider(fApiName: String, providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener) {
        AuthV4ProviderAdapter.getInstance(providerType)?.let { adapter ->
            adapter.login(SignInProviderLoginCallback(adapter, fApiName, listener, providerType))
        } ?: run {
            val resultMsg = "[SignInProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, resultMsg)
            onSignInFinish(
                ResultAPI(
                    resultCode = -13,
                    resultApiCode = ResultAPI.Code.CommonLibraryMissing,
                    resultMsg = resultMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }
    }

    internal fun uploadProfile(playerInfo: AuthV4.PlayerInfo, provider: AuthV4ProviderAdapter, callback: ((ResultAPI) -> Unit)) {
        provider.getProfile(ProfileUploadCallback(provider, playerInfo, callback))
    }

    /**
     * A null listener returns silently and no callback is made. Every other outcome reaches the
     * listener. Error cases are posted to the main looper, so they arrive after this method
     * returns.
     */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val fWip = AuthV4Account.getPlayerInfo()
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            val resultMsg = "[checkBlacklist] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, resultMsg)
            val resultAPI = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, resultMsg)
            mainLooperHandler.post { checkBlacklistNotSetup(fApiName, resultAPI, listener) }
            return
        }

        // Checks come in this order: listener, setup, then sign-in. A caller that is not set up
        // gets -7 even when also signed out.
        if (fWip == null) {
            val resultMsg = "[checkBlacklist] Need AuthV4 signIn first"
            LoggerImpl.w(AuthV4.TAG, resultMsg)
            mainLooperHandler.post { checkBlacklistNotSignedIn(resultMsg, fApiName, listener) }
            return
        }

        AuthV4Network.blacklist(AuthV4Account.getPlayerInfo(), BlacklistCheckCallback(isShow, listener, fApiName))
    }

    /**
     * Follows the same order as checkBlacklist: listener first, then setup, then the network
     * request. The not-set-up result is posted to the main looper.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkMaintenance] AuthV4MaintenanceListener is null.")
            return
        }

        if (!isSetup) {
            val resultMsg = "[checkMaintenance] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, resultMsg)
            val resultAPI = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, resultMsg)
            mainLooperHandler.post { checkMaintenanceNotSetup(fApiName, resultAPI, listener) }
            return
        }

        AuthV4Network.Provision.getMaintenance(MaintenanceCheckCallback(isShow, fApiName, listener))
    }

    fun checkProvider(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4CheckProviderListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }
        if (!isSetup) {
            val resultMsg = "[checkProvider] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, resultMsg)
            // Unlike checkBlacklist and checkMaintenance, this failure is passed to
            // onCheckProviderFinish directly, not posted to the main looper.
            onCheckProviderFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, resultMsg),
                null,
                fApiName,
                listener
            )
            return
        }

        if (providerType == null) {
            val resultMsg = "[checkProvider] ProviderType is null."
            LoggerImpl.w(AuthV4.TAG, resultMsg)
            onCheckProviderFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, resultMsg),
                null,
                fApiName,
                listener
            )
            return
        }

        // The check runs a provider login. A provider with no adapter returns -13
        // CommonLibraryMissing.
        AuthV4ProviderAdapter.getInstance(providerType)?.let {
            it.login(ProviderCheckCallback(it, fApiName, listener))
        } ?: run {
            val resultMsg = "[checkProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, resultMsg)
            onCheckProviderFinish(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, resultMsg),
                null,
                fApiName,
                listener
            )
            return
        }
    }

    private class ProviderCheckCallback(
        private val adapter: AuthV4ProviderAdapter,
        private val fApiName: String,
        private val listener: AuthV4.AuthV4CheckProviderListener) :
        AuthV4ProviderAdapter.AuthV4LoginListener {
        override fun getListener(): AuthV4ProviderAdapter.AuthV4LoginListener = this

        override fun onAuthV4LoginSuccess(playerInfo: AuthV4.PlayerInfo?) {}

        /**
         * A login failure reports the adapter's provider along with the result. A cancel reports
         * -6 with no provider.
         */
        override fun onAuthV4LoginFail(resultAPI: ResultAPI) {
            onCheckProviderFinish(resultAPI, adapter.getProvider(), fApiName, listener)
        }

        override fun onAuthV4LoginCancel() {
            onCheckProviderFinish(
                ResultAPI(
                    resultCode = -6,
                    resultApiCode = ResultAPI.Code.AuthV4Cancel,
                    resultMsg = "[checkProvider] onLogin(C) : ProviderType : ${adapter.getProvider()}"
                ),
                null,
                fApiName,
                listener)
        }
    }

    /**
     * Writes the metadata into Configuration only when the request succeeded. The return value
     * depends only on the primary client id, not on the result.
     */
    internal fun setMetadataToConfiguration(triple: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        val result = triple.first
        val metadata = triple.second.getResponse()

        if (result.isSuccess()) {
            Configuration.setHiveCountry(metadata.getHiveCountry())
            // A missing timezone is stored as an empty JSONObject rather than left unset.
            Configuration.setTimezone(metadata.getTimezone() ?: JSONObject())
            Configuration.setWhiteListDomains(metadata.getWhiteListDomains()?.toString())
            Configuration.setMinGooglePlayServices(metadata.getMinGooglePlayServices())
            Configuration.setGoogleLegacySupport(metadata.getGoogleLegacySupport())
            Configuration.setCompany(metadata.getCompany())
            Configuration.setCompanyName(metadata.getCompanyName())
            Configuration.setCompanyIndex(metadata.getCompanyIndex())
            Configuration.setAppindex(metadata.getAppindex())
            Configuration.setGameId(metadata.getGameId())
            Configuration.setGameIndex(metadata.getGameIndex())
            Configuration.setOfflineMode(metadata.isOfflineMode())
            Configuration.setCcuDeactivate(metadata.isCcuDeactivate())
            Configuration.setEEACountry(metadata.isEEACountry())
            Configuration.setPrimaryClientId(metadata.getPrimaryClientId())
        }

        // The response's primary client id is read here whether or not the request succeeded. A
        // blank id fails setup with -13 and returns false.
        val isSuccess = metadata.getPrimaryClientId().isNotBlank()
        if (!isSuccess) {
            val errorResultAPI = ResultAPI(
                resultCode = -13,
                resultApiCode = ResultAPI.Code.AuthV4InvalidParam,
                resultMsg = "Client authentication failed: unknown client."
            )
            onSetupFail(errorResultAPI)
        }

        return isSuccess
    }

    private fun notifyAdultConfirm(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    private fun notifyAdultConfirmAgain(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    private fun notifyAdultConfirmLast(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    private fun notifyChatbotInquiry(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowChatbotInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowChatbotInquiry(result)
    }

    private fun notifyInquiry(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowInquiry(result)
    }

    private fun notifyMyInquiry(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowMyInquiry(result)
    }

    /**
     * Always reports -9 ProviderNotSupportedMyInquiry and needs no input result.
     */
    private fun notifyMyInquiryNotSupported(fApiName: String, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        val resultAPI = ResultAPI(
            resultCode = -9,
            resultApiCode = ResultAPI.Code.AuthV4ProviderNotSupportedMyInquiry)
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultAPI.toString())
        listener.onAuthV4ShowMyInquiry(resultAPI)
    }

    private fun notifyProfile(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowProfile(result)
    }

    private fun notifyProfileAgain(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowProfile(result)
    }

    private fun notifyProfileLast(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowProfile(result)
    }

    private fun notifyTerms(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowTermsListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowTerms(result)
    }
}
