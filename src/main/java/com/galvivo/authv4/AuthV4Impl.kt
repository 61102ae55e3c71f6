/*
 * Implements the auth module's public API as one process-wide object. It covers the setup steps,
 * which turn server responses into configuration, agreement and maintenance screens and a final
 * setup result, along with sign-in, connect, disconnect, sign-out, delete, conflict handling and
 * the launchers for the inquiry, profile, terms and sign-in screens. Most public calls check the
 * listener, isSetup, the shared isInProgressSign flag and the current player in a fixed order, and
 * answer each failure through an on*Finish or notify* helper. A call that passes hands a named
 * callback object to AuthV4Network, a provider adapter or HiveUiActivity, and onSignInFinish and
 * onConnectFinish settle the shared flags before the listener is posted. Suspending setup steps
 * hold a continuation that is either resumed here or handed, with a maintenance or agreement
 * screen, to the listener that closes it, and Agreement is the parcelable form of one agreement
 * entry.
 */
package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.widget.Toast
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.Configuration as GalvivoConfiguration
import com.galvivo.HiveActivity
import com.galvivo.Permission.PermissionViewDataListener
import com.galvivo.Push
import com.galvivo.Auth
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.auth.MaintenanceDialog.MaintenanceDialogType
import com.galvivo.auth.MaintenanceDialog.MaintenanceExtraButton
import com.galvivo.auth.MaintenanceDialog.MaintenanceModel
import com.galvivo.auth.MaintenanceDialog.OnDismissListener
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Platform
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.core.putCommonInfo
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha
import com.galvivo.permission.PermissionImpl
import com.galvivo.permission.PermissionViewData
import com.galvivo.permission.PermissionViewDataCallback
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.authv4.Idp
import com.galvivo.protocol.provision.GetAgreement
import com.galvivo.protocol.provision.Integration
import com.galvivo.protocol.provision.MetadataInitInteraction
import com.galvivo.push.PushImpl
import com.galvivo.social.HiveGraph
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

// AuthV4의 메인 클래스. API 제공, 초기화, 로그인, 계정 연동 등 기본적인 기능을 제공.
/**
 * Singleton holding setup and sign-in state. Every listener callback in this object is posted to
 * the main looper, whatever thread finished the work.
 *
 * Singleton that runs AuthV4 setup steps and the public check APIs. Shared state here (isSetup,
 * idpList) is process-wide.
 *
 * Process-wide sign-in state. isInProgressSign is shared by resolveConflict, selectConflict and
 * showAdultConfirm, so only one of these flows runs at a time.
 */
@Suppress("unused")
object AuthV4Impl : HiveAuthV4 {

    /**
     * 충돌 발생한 최신 [PlayerInfo] 정보
     * */
    internal var recentConflictPlayerInfo: PlayerInfo? = null //connect에서 conflict 발생 시 필요한 playerInfo

    /**
     * 충돌 발생한 최신 [customSignInAuthKey] 정보
     * */
    internal var recentCustomSignInAuthKey: String? = null
    /**
     * Set true by onSetupFinish when a saved player exists and by the offline restore path in
     * internalSignInPlayer. It is cleared by onConnectFinish, by a successful onSignOutFinish, by
     * signOut itself and by memoryReset. signOut reads it to tag the logout event as auto or
     * direct sign-in.
     */
    internal var isAutoSignIn = false //세션 값을 가지고 자동 로그인했는지 확인
    internal var isInProgressSetup = false

    /**
     * [signIn]을 한 번 호출한 후 콜백이 오기 전까지 추가로 호출하면 다시 콜백을 주는 로직이 실행되어야 함
     *
     * One flag is shared by signIn, signInWithAuthKey, signOut and disconnect, so only one of them
     * runs at a time. Each sets it only after all its checks pass, and clears it in the network
     * callback before calling the listener. The listener can therefore start the next call right
     * away.
     */
    internal var isInProgressSign = false //AuthV4 Signin, Signout, Connect, Disconnect, Delete 처리 진행 중인지 확인해 중복 처리 막는 용도
    /**
     * Guards showTerms only: it is set when the terms page is launched and cleared when the page
     * closes. It is separate from isInProgressSign, so an open terms page does not block sign
     * operations, and a running sign operation does not block terms.
     */
    internal var isInProgressTerms = false

    /**
     * [setup] 을 이미 호출했는지 확인하는 변수
     * */
    internal var isSetup = false //AuthV4.setup() 완료 여부

    /**
     * Each context gets its own SupervisorJob, so a failing child coroutine does not cancel the
     * other work started on that context.
     *
     * With SupervisorJob, one failing child coroutine does not cancel the others launched in this
     * context.
     */
    internal val defaultDispatcher: CoroutineContext = Dispatchers.Default + SupervisorJob()
    /**
     * Carries its own SupervisorJob, separate from the one inside defaultDispatcher, so cancelling
     * or failing work under one job does not reach the other.
     */
    internal val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()

    /**
     * setup launches setupFlow here, off the main thread. The scope reuses the SupervisorJob
     * inside defaultDispatcher, the same job that onSignInFinish's
     * CoroutineScope(defaultDispatcher) receives, so cancelling that job would stop both kinds of
     * work.
     */
    private val setupScope = CoroutineScope(defaultDispatcher)

    /**
     * Receives the final setup outcome from onSetupFail, onSetupFinish and
     * ProvisionMaintenanceCallback. While it is null, those results are dropped without error.
     */
    internal var internalAuthV4SetupListener: AuthV4SetupListener? = null

    /**
     * [AuthV4CheckProviderListener] Listener
     * */
    private var checkProviderListener: AuthV4CheckProviderListener? = null
    /**
     * Holds the provider types from the last successful IDP list response, replaced whole by
     * processGetIDPList. processSignInType hands it to the setup listener, and an empty list with
     * no saved player makes setup report AuthV4InvalidResponseData.
     */
    private var idpList = ArrayList<ProviderType>()

    // 메인 스레드에서 실행하기 위한 handler
    /**
     * 콜백을 호출할 수 있는 핸들러
     *
     * Used to deliver listener results on the main thread.
     */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"


    /**
     * Logs the callback and hands the result to the maintenance listener with no maintenance info.
     * checkBlacklist posts it to the main looper so the listener runs there.
     */
    private fun notifyBlacklistResult(
        fApiName: String,
        resultApi: ResultAPI,
        listener: AuthV4MaintenanceListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    /**
     * Builds the need-sign-in result itself from the given message, so checkBlacklist passes only
     * text. The listener gets no maintenance info.
     */
    private fun notifyBlacklistNeedSignIn(
        logmsg: String,
        fApiName: String,
        listener: AuthV4MaintenanceListener
    ) {
        val resultApi = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, logmsg)
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    /**
     * Same shape as notifyBlacklistResult, used by checkMaintenance when setup has not run yet.
     */
    private fun notifyMaintenanceResult(
        fApiName: String,
        resultApi: ResultAPI,
        listener: AuthV4MaintenanceListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    /**
     * The three profile helpers differ only in name. Each logs and passes a null profile list, and
     * getProfile posts them to the main looper.
     */
    private fun notifyProfileNotSetUp(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onAuthV4GetProfile(resultAPI, null)
    }

    private fun notifyProfileNeedSignIn(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onAuthV4GetProfile(resultAPI, null)
    }

    private fun notifyProfileNoPlayerIds(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onAuthV4GetProfile(resultAPI, null)
    }

    /**
     * The provider-friends helpers echo back the requested provider type with a null friend map,
     * so the listener can tell which request failed.
     */
    private fun notifyProviderFriendsNotSetUp(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        providerType: ProviderType
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    private fun notifyProviderFriendsNoProvider(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        providerType: ProviderType
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    private fun notifyProviderFriendsNeedSignIn(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        providerType: ProviderType
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    /**
     * Sends the server request that links the provider to the local player. ConnectCallback keeps
     * the local player, provider, API name and listener, so the result can be routed without
     * reading shared state again.
     */
    internal fun internalConnect(
        localPlayerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        LoggerImpl.i(TAG, "[internalConnect]")
        val callback = ConnectCallback(localPlayerInfo, provider, fApiName, listener)
        AuthV4Network.connect(localPlayerInfo, provider, callback)
    }

    /**
     * Same as internalConnect, but the account is named by a custom auth key instead of a provider
     * adapter. connectWithAuthKey sets isInProgressSign before calling it.
     */
    private fun internalCustomConnect(
        localPlayerInfo: PlayerInfo,
        authKey: String,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        LoggerImpl.i(TAG, "[internalCustomConnect]")
        val callback = CustomConnectCallback(localPlayerInfo, authKey, fApiName, listener)
        AuthV4Network.customAuthConnect(localPlayerInfo, authKey, callback)
    }

    /*
    커스텀 로그인
    개발사로부터 전달받은 authKey로 API 호출하여 hive 로그인을 진행한다.
    */
    internal fun internalCustomSignInProvider(
        authKey: String,
        player: String,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        LoggerImpl.i(TAG, "internalCustomSignInProvider")

        // Every caller in this object passes an empty player string. CustomSignInProviderCallback
        // gets the API name and listener for the result.
        AuthV4Network.customAuthSignInIdp(
            authKey,
            player,
            CustomSignInProviderCallback(fApiName, listener)
        )
    }

    /**
     * 멤버 중복 처리에 필요한 API
     *
     * @param localPlayerInfo                로컬 플레이어 데이터
     * @param localRecentConflictPlayerInfo  중복되었던 플레이어 데이터
     * @param conflictProviderInfo           conflict 제공자 데이터
     * @param fApiName                       API 이름
     * @param listener                       로그인 결과 객체 콜백
     */
    private fun internalSelectConflictBind(
        localPlayerInfo: PlayerInfo,
        localRecentConflictPlayerInfo: PlayerInfo,
        conflictProviderInfo: ProviderInfo,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        // Sends both players and the conflict provider in one server request.
        // SelectConflictBindCallback keeps the conflict provider info along with the API name and
        // listener for the outcome.
        LoggerImpl.i(TAG, "internalSelectConflictBind")
        AuthV4Network.selectIdp(
            localPlayerInfo,
            localRecentConflictPlayerInfo,
            conflictProviderInfo,
            SelectConflictBindCallback(conflictProviderInfo, fApiName, listener)
        )
    }


    /**
     * 멤버 중복 처리에 필요한 API
     * conflict 제공자를 제외한 로컬 플레이어의 제공자를 로그아웃하고 다시 로그인한다.
     *
     * @param localPlayerInfo      로컬 플레이어 데이터
     * @param conflictProviderInfo conflict 제공자 객체
     * @param customSignInAuthKey  커스텀 로그인 auth key
     * @param fApiName             API 이름
     * @param listener             로그인 결과 객체 콜백
     */
    private fun internalSelectConflictSwitch(
        localPlayerInfo: PlayerInfo,
        conflictProviderInfo: ProviderInfo,
        customSignInAuthKey: String?,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {

        LoggerImpl.i(TAG, "internalSelectConflictSwitch")

        // Logs out every provider of the local player except the conflicting one. For example,
        // local providers GOOGLE and FACEBOOK with conflict provider GOOGLE log out FACEBOOK only.
        // The logouts are not awaited, so the sign-in below starts as soon as the requests are
        // issued, and a type with no adapter is skipped.
        for (providerType in localPlayerInfo.providerInfoData.keys) {
            if (providerType == conflictProviderInfo.providerType) {
                continue
            }
            val local = AuthV4ProviderAdapter.getInstance(providerType)
            if (local != null) {
                local.logout(ConflictSwitchLogoutCallback())
            }
        }
        // The conflict state is cleared before the new sign-in, so a later resolveConflict or
        // selectConflict finds no conflict player and answers AuthV4InvalidConflictInfo.
        recentConflictPlayerInfo = null
        recentCustomSignInAuthKey = null


        // auth key 값이 넘어온경우 custom login 호출 아니면 idp 로그인 호출
        if (customSignInAuthKey.isNullOrBlank()) {
            // With no stored custom key, sign-in runs again through the conflict provider's
            // adapter. isInProgressSign stays set from selectConflict while this runs, and a
            // missing adapter is reported through onSignInFinish.
            signInProvider(fApiName, conflictProviderInfo.providerType, listener)
        } else {
            // A stored custom key means the conflict came from a custom sign-in, so the same key
            // is used to sign in again instead of a provider.
            internalCustomSignInProvider(customSignInAuthKey, "", fApiName, listener)
        }
    }

    /**
     * Builds, but does not run, the step that shows maintenance item index through the app update
     * flow. Callers post it to the main looper with index 0 only after checking that the list is
     * not empty, since listItems[index] throws on an empty list. MaintenanceAppUpdateCallback
     * receives the whole list, the index and the caller's dismiss listener.
     */
    internal fun createMaintenanceRunnable(
        index: Int,
        listItems: ArrayList<AuthV4MaintenanceInfo>,
        onDismissListener: OnDismissListener
    ): Runnable {
        LoggerImpl.i(
            TAG,
            "[Setup : $index. process Maintenance : create Maintenance Runnable]"
        )

        return Runnable {
            AppUpdate.launchAppUpdateFlow(
                AppUpdate.appUpdateType(listItems[index]),
                MaintenanceAppUpdateCallback(listItems, index, onDismissListener)
            )
        }
    }

    /**
     * Maps the public action enum one-to-one onto the dialog's enum. The when has no else branch,
     * so a new public action value fails to compile until it is mapped here.
     */
    private fun getMaintenanceActionType(authV4MaintenanceActionType: AuthV4MaintenanceActionType): MaintenanceActionType {
        return when (authV4MaintenanceActionType) {
            AuthV4MaintenanceActionType.EXIT -> MaintenanceActionType.EXIT
            AuthV4MaintenanceActionType.TIMEOVER -> MaintenanceActionType.TIMEOVER
            AuthV4MaintenanceActionType.OPEN_URL -> MaintenanceActionType.OPEN_URL
            AuthV4MaintenanceActionType.DONE -> MaintenanceActionType.DONE
            AuthV4MaintenanceActionType.UNDEFINED -> MaintenanceActionType.UNDEFINED
        }
    }

    /**
     * Asks the server for the player's GDPR policy. GDPRAgreementCallback receives the lambda to
     * run once the answer arrives.
     */
    internal fun checkGDPRAgreement(playerInfo: PlayerInfo, callback: () -> Unit) {
        AuthV4Network.getPolicy(
            playerInfo,
            "GDPR",
            GDPRAgreementCallback(callback)
        )
    }

    /**
     * Compares the emulator stored in Property with a fresh detection and sends the analytics log
     * only when the stored state changes. None to X stores and reports X. X to none clears both
     * values and reports X with an empty cause. X to X with a new cause reports the new cause, and
     * X to Y stores and reports Y. None to none does nothing, and detection errors are printed and
     * ignored.
     */
    internal fun checkEmulator() {

        // An empty stored name means no emulator was recorded. The cause is stored under its own
        // key next to the name.
        val cacheName = Property.INSTANCE.getValue("EmulatorDetector", "")
        val cacheCause = Property.INSTANCE.getValue("EmulatorCause", "")
        val recentActivity = HiveActivity.getRecentActivity()
        val emulatorDetector = EmulatorDetector(recentActivity)

        try {
            val result: EmulatorDetector.Emulator? = emulatorDetector.checkEmulator()

            // 에뮬레이터가 감지 되고 show log가 설정되어 있으면
            if (result != null && GalvivoConfiguration.getUseLog()) {
                // Toast needs a looper thread, so the clipboard copy and the toast are run on the
                // main thread. They appear only while logging is on.
                Android.runOnMainThread(Runnable {
                    val emulatorName = result.emulatorName
                    val emulatorCause = result.cause
                    Android.copyToClipboard(recentActivity, "EmulatorDetector", emulatorCause)
                    Toast.makeText(recentActivity, emulatorName, Toast.LENGTH_LONG).show()
                })
            }


            if (cacheName.isEmpty() && result != null) {

                val newName = result.emulatorName
                val newCause = result.cause
                Property.INSTANCE.setValue("EmulatorDetector", newName)
                Property.INSTANCE.setValue("EmulatorCause", newCause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(newName, newCause)

            } else if (cacheName.isNotEmpty() && result == null) {
                // The cause is cleared and the old name is reported with an empty cause before the
                // name itself is cleared, so the log still says which emulator disappeared.
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(cacheName, "")
                Property.INSTANCE.setValue("EmulatorDetector", "")


            } else if (cacheName.isNotEmpty() && result != null) {
                // For the same emulator as before, only a changed cause is stored and reported. An
                // unchanged cause sends nothing.
                if (cacheName == result.emulatorName) {
                    if (cacheCause != result.cause) {
                        val newCause = result.cause
                        Property.INSTANCE.setValue("EmulatorCause", newCause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(cacheName, newCause)
                    }
                } else {

                    // A different emulator replaces both stored values and is reported with its
                    // cause.
                    val newName = result.emulatorName
                    val newCause = result.cause
                    Property.INSTANCE.setValue("EmulatorDetector", newName)
                    Property.INSTANCE.setValue("EmulatorCause", newCause)
                    AnalyticsImpl.sendClientEmulatorBaseDataLog(newName, newCause)

                }
            }

        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    /**
     * Runs on the worker thread started by getProviderFriendsList. It waits until
     * ProviderFriendsCallback counts the first latch down, then asks the server for one uid at a
     * time, collects the answers in a map and reports that map as a success. The final listener
     * call runs on this worker thread, not on the main looper.
     */
    private fun fetchProviderFriends(
        getProviderFriendsListLatch: CountDownLatch,
        mUids: Ref.ObjectRef<ArrayList<String>>,
        localPlayerInfo: PlayerInfo,
        providerType: ProviderType,
        listener: AuthV4ProviderFriendsListener,
        fApiName: String
    ) {

        try {
            LoggerImpl.w(TAG, " Wait Get Profiles..")
            // An interrupt is printed, and the method carries on with whatever uids were gathered.
            getProviderFriendsListLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // When there are no uids, ProviderFriendsCallback has already answered the listener.
        if (mUids.element.isEmpty()) {
            LoggerImpl.w(TAG, " Get Profile mUids is empty")
            return
        }

        // hiveIdpMap is filled by GetIdpUidCallback. The count latch starts at the number of uids,
        // so 3 uids make CountDownLatch(3), and each callback is given that latch.
        val hiveIdpMap = HashMap<String, Long>()
        val latch = CountDownLatch(mUids.element.size)
        // A one-count latch shared through AuthV4Network.GetIdpUidCountDown makes each request
        // wait for its answer before the next one starts.
        AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)

        for (i in mUids.element.indices) {
            LoggerImpl.iL(TAG, " RUN Intenal playerGetIdpUid $i")
            LoggerImpl.iR(TAG, " RUN Intenal playerGetIdpUid")
            // Each request gets its own GetIdpUidCallback, but all of them write into the same
            // hiveIdpMap and share the same count latch.
            AuthV4Network.getIdpUid(
                localPlayerInfo, providerType, mUids.element[i], GetIdpUidCallback(
                    hiveIdpMap, fApiName,
                    latch
                )
            )

            // 동기 처리
            try {
                // Blocks this worker thread until the current request's latch is released. A null
                // latch skips the wait.
                AuthV4Network.GetIdpUidCountDown.loopLatch?.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            // instance new latch
            if (i < mUids.element.size) {
                // A fresh one-count latch is installed for the next request, because a released
                // CountDownLatch stays open and would not block again.
                AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
            }
        }

        try {
            LoggerImpl.w(TAG, " playerGetIdpUid aWait Global? Latch ")
            // Waits until the count latch reaches zero before the collected map is reported.
            latch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        listener.onGetProviderFriendsList(ResultAPI(), providerType, hiveIdpMap)
    }

    /**
     * Shows the chatbot inquiry screen. The intent asks for a clear background and for resizing
     * when the keyboard opens, and ShowChatbotInquiryCallback carries the extra info and reports
     * the result.
     */
    internal fun internalShowChatbotInquiry(
        fApiName: String,
        additionalInfo: String,
        listener: AuthV4ShowChatbotInquiryListener
    ) {

        // When a membership session is cached, it is added to the HiveGraph default data before
        // the screen opens. With none cached, the screen opens without it.
        AuthV4ProviderHive.getMembershipSession()?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        intent.putExtra("hive_ui_activity_window_resize_on_keyboard", true)

        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(), intent,
            ShowChatbotInquiryCallback(additionalInfo, fApiName, listener)
        )
    }

    /**
     * Same launch as internalShowChatbotInquiry without extra info. showInquiry calls it directly
     * when no session fetch is needed.
     */
    internal fun internalShowInquiry(
        fApiName: String,
        listener: AuthV4ShowInquiryListener
    ) {

        AuthV4ProviderHive.getMembershipSession()?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        intent.putExtra("hive_ui_activity_window_resize_on_keyboard", true)

        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(), intent,
            ShowInquiryCallback(fApiName, listener)
        )
    }

    /**
     * Same launch pattern as internalShowInquiry, with ShowMyInquiryCallback receiving the result.
     */
    internal fun internalShowMyInquiry(
        fApiName: String,
        listener: AuthV4ShowMyInquiryListener
    ) {

        AuthV4ProviderHive.getMembershipSession()?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        intent.putExtra("hive_ui_activity_window_resize_on_keyboard", true)

        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(), intent,
            ShowMyInquiryCallback(fApiName, listener)
        )
    }

    /**
     * Builds the profile page request from app, device and player data, then launches the UI with
     * it as a JSON string. userId comes from the HIVE provider entry and is null when the player
     * has none.
     */
    internal fun internalShowProfile(fApiName: String, activity: Activity?, playerInfo: AuthV4.PlayerInfo, targetPlayerId: Long, listener: AuthV4.AuthV4ShowProfileListener) {
        val did = HiveLifecycle.getDid()
        val userId = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]?.providerUserId
        val userToken = AuthV4ProviderHive.getUserToken()

        val jsonData = JSONObject()
        try {
            jsonData.put(KEY_appid, ConfigurationImpl.getAppId())
            jsonData.put(KEY_did, did)
            jsonData.put(KEY_sdk_version, Configuration.sdkVersion)
            jsonData.put(KEY_os_version, Android.getOSVersion())
            jsonData.put(KEY_os_api_level, Android.getOSVersionCode().toString())
            jsonData.put(KEY_os, Platform.platform)
            jsonData.put(KEY_device_model, Android.deviceModel)
            jsonData.put(KEY_country, Android.getCountry())
            jsonData.put(KEY_game_language, ConfigurationImpl.getHiveLanguage())

            jsonData.put(KEY_player_id, playerInfo.playerId)
            jsonData.put(KEY_authorization, playerInfo.playerToken)
            jsonData.put(KEY_user_id, userId)
            jsonData.put(KEY_session_key, userToken)
            jsonData.put(KEY_is_ingame, "Y")
            jsonData.put(KEY_is_gpg_emulator, Android.isGPGEmulator)

        } catch (e: Exception) {
            // A JSON error ends the call here: the listener gets AuthV4JsonException on the main
            // looper, and no screen opens.
            val errMsg = "[showProfile] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, errMsg)
            val resultApi = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, errMsg)
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                listener.onAuthV4ShowProfile(resultApi)
            }
            return
        }

        // Only the clear-background flag is set here. Unlike the inquiry screens, no keyboard
        // resize flag is passed.
        val intent = Intent().apply {
            this.putExtra("hive_ui_clear_background", true)
        }
        // ShowProfileCallback gets the target player id, the serialized request and the signed-in
        // player for the page.
        HiveUiActivity.launch(activity, intent, ShowProfileCallback(targetPlayerId, jsonData.toString(), playerInfo, fApiName, listener))
    }

    /**
     * recaptchaToken may be null when no reCAPTCHA module ran. The sign-in request goes out either
     * way, and SignInGuestCallback handles the result.
     */
    internal fun internalSignInGuest(fApiName: String, recaptchaToken: String?, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG,"internalSignInGuest")
        AuthV4Network.signIn(recaptchaToken, SignInGuestCallback(fApiName, listener))
    }

    /**
     * Auto sign-in from the saved player. With no saved player it fails at once through
     * onSignInFinish, which also clears isInProgressSign. Otherwise it either restores the player
     * offline or signs in again online with the saved player.
     */
    private fun internalSignInPlayer(fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG,"internalSignInPlayer")
        val playerInfo = AuthV4Account.readPlayerInfo()
        if (playerInfo == null) {
            val resultApi = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info.")
            onSignInFinish(resultApi, null, fApiName, listener)
            return
        }

        val signInPlayerId = Property.INSTANCE.getValue(AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH)
        // Offline restore needs all three conditions: no network, offline mode on, and a stored
        // finish marker equal to this player's id as a string, for example "1001" for playerId
        // 1001. The player is then restored from local storage with no server call.
        if (!HiveLifecycle.getNetworkAvailable() && Configuration.isOfflineMode && signInPlayerId == playerInfo.playerId.toString()) {
            LoggerImpl.i(AuthV4.TAG, "[onSignInFinish. Activate Offline Mode.")
            AuthV4Account.writePlayerInfo(playerInfo)
            AuthV4Account.loadToken()
            // This path does not go through onSignInFinish, so it settles the sign flag and the
            // auto mark itself before posting success.
            isInProgressSign = false
            isAutoSignIn = true
            HiveLifecycle.onSignIn(AuthV4Account.toHiveAccount())
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, ResultAPI().toString())
                listener.onAuthV4SignIn(ResultAPI(), playerInfo)
            }
            return
        }
        // In every other case the offline marker is cleared and written out before the network
        // call, so offline restore cannot match again until the marker is stored anew.
        Property.INSTANCE.setValue(AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH, "")
        Property.INSTANCE.writeProperties()

        // SignInPlayerCallback keeps the saved player so the server result can be tied to it.
        AuthV4Network.signInPlayer(playerInfo, SignInPlayerCallback(playerInfo, fApiName, listener))
    }

    /**
     * player may be null. SignInProviderCallback keeps the adapter along with the API name and
     * listener.
     */
    internal fun internalSignInProvider(provider: AuthV4ProviderAdapter, player: String?, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG,"internalSignInProvider")
        AuthV4Network.signInIdp(provider, player, SignInProviderCallback(provider, fApiName, listener))
    }

    /**
     * reCAPTCHA counts as required only when the metadata has is_recaptcha "1" and
     * recaptcha_info_list holds an entry with recaptcha_type "v3_app" whose own is_recaptcha is
     * also "1". Missing metadata, a missing list or any throwable gives false.
     */
    private fun isRecaptchaEnable(): Boolean {
        Configuration.metaData?.also { metaData ->
            try {
                if (metaData.optString("is_recaptcha") == "1") {
                    metaData.optJSONArray("recaptcha_info_list")?.also { list ->
                        for (i in 0 until list.length()) {
                            // optJSONObject returns null for entries that are not objects, so such
                            // entries are skipped.
                            list.optJSONObject(i)?.also { info ->
                                if (info.optString("recaptcha_type") == "v3_app" &&
                                        info.optString("is_recaptcha") == "1") {
                                    LoggerImpl.d(AuthV4.TAG, "isRecaptchaEnable: true")
                                    return true
                                }
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                LoggerImpl.w(AuthV4.TAG, "isRecaptchaEnable exception: $t")
            }
        }
        LoggerImpl.d(AuthV4.TAG, "isRecaptchaEnable: false")
        return false
    }

    // ---------------------------------------------------
    // Setup 단계
    // ---------------------------------------------------
    internal fun onAgreementFail(resultAPI: ResultAPI) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 6. Agreement Fail, Skip all processes remained]")
        // When agreement is decided per account, an agreement failure does not end setup here, and
        // no result is sent from this method.
        if (!ConfigurationImpl.isAgreementDetermineBaseAccount) {
            onSetupFail(resultAPI)
        }
    }

    /**
     * Runs after the agreement step, whether or not a screen was shown. It finds the terms entry
     * for the current country, decodes the agreement parameter of its scheme, stores the under-13
     * age gate and the device id privacy switches, and then resumes the setup continuation with
     * true. Parse errors are logged, and the continuation is still resumed with true.
     */
    private fun onAgreementFinish(agreedDataArray: JSONArray, continuation: CancellableContinuation<Boolean>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. save privacy list (age_gate_u13) & initialize 3rd party tracker]")

        // Lifecycle listeners hear about the agreement before the scheme is parsed, so a parse
        // failure below does not stop that notice.
        HiveLifecycle.onAgreement()

        // 계약 동의 정보를 age_gate_u13 정보를 저장함.
        var schemeStr: String? = null
        val country = ConfigurationImpl.getHiveCountry()
        // The first terms entry whose country matches wins, and other types and countries are
        // ignored. For example, entries privacy/KR and terms/KR with country KR pick terms/KR.
        for (i in 0 until agreedDataArray.length()) {
            val agreement = agreedDataArray.optJSONObject(i)
            if (agreement != null && agreement.optString("type") == "terms" && agreement.optString("country") == country) {
                schemeStr = agreement.optString("scheme")
                break
            }
        }
        if (schemeStr != null && !schemeStr.isBlank()) {
            try {
                // The agreement query parameter is base64 text. It is decoded with the CRLF flag
                // and read as a string, and a missing parameter yields null, which the next line
                // turns into an exception that is caught below.
                val agreementStr = Uri.parse(schemeStr).getQueryParameter("agreement")
                        ?.let { param -> StringUtil.toBase64Decode(param.toByteArray(), Base64.CRLF) }
                        ?.let { String(it) }

                val agreementObj = JSONObject(agreementStr
                        ?: throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty."))
                LoggerImpl.dL(AuthV4.TAG, "[Setup. Agreement Scheme ($country) ] : \n" + agreementObj.toString(4) + "\n")
                LoggerImpl.dR(AuthV4.TAG, "[Setup. Agreement Scheme ($country) ]")

                // age gate
                val item = agreementObj.optJSONObject("item")
                // The age gate is only ever turned on here, never off.
                if (item != null && item.optInt("age_gate_u13") == 1) {
                    ConfigurationImpl.setAgeGateU13(true)
                }

                // Each privacy switch missing from privacy_list is written as false, and the
                // values go into the map returned by Android.getHwIds(). Without item or
                // privacy_list, that map is left alone.
                item?.optJSONObject("privacy_list")?.also { privacy ->
                    Android.getHwIds().also { hwIds ->
                        hwIds["androidId"] = privacy.optBoolean("androidId", false)
                        hwIds["imei"] = privacy.optBoolean("imei", false)
                        hwIds["advertisingId"] = privacy.optBoolean("advertisingId", false)
                        hwIds["isLimitAdTracking"] = privacy.optBoolean("isLimitAdTracking", false)
                        hwIds["vendorId"] = privacy.optBoolean("vendorId", false)
                        hwIds["deviceToken"] = privacy.optBoolean("deviceToken", false)
                        hwIds["deviceModel"] = privacy.optBoolean("deviceModel", false)
                        hwIds["mdn"] = privacy.optBoolean("mdn", false)
                        hwIds["mcc"] = privacy.optBoolean("mcc", false)
                        hwIds["mnc"] = privacy.optBoolean("mnc", false)
                        LoggerImpl.dL(AuthV4.TAG, "Setup. save privacy list : \n$hwIds")
                        LoggerImpl.dR(AuthV4.TAG, "Setup. save privacy list")
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "[Setup. onAgreementFinish exception]\n" +
                        "    Target Scheme : $schemeStr\n    $e\n")
            }
        }

        // isActive is false once the continuation is cancelled or already resumed. Resuming it a
        // second time would throw IllegalStateException.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(true))
        }
    }

    // Finishes the agreement step without showing the agreement screen.
    private fun onAgreementNotShowFinish(continuation: CancellableContinuation<Boolean>) {
        // Stored agreed data that is blank or not a JSON array is treated as an empty array. An
        // empty array finds no terms entry, so the age gate and privacy switches are left
        // unchanged.
        val agreedDataArray = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                .let { if (it.isNullOrBlank()) JSONArray() else try { JSONArray(it) } catch (e: Exception) { JSONArray() }}
        onAgreementFinish(agreedDataArray, continuation)
    }

    /**
     * Merges the items returned by the agreement screen into the stored agreed data and passes
     * push consent found in each scheme to PushImpl. It then persists the merged array and the
     * agreed-ever flag and finishes the agreement step. A null list only sets the flag and
     * finishes with the stored data.
     */
    internal fun onAgreementUiResult(agreementList: ArrayList<Agreement>?, continuation: CancellableContinuation<Boolean>) {
        LoggerImpl.d(AuthV4.TAG, "[Setup. on agreement result & finish}")
        val agreedDataArray = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                .let { if (it.isNullOrBlank()) JSONArray() else try { JSONArray(it) } catch (e: Exception) { JSONArray() }}

        if (agreementList != null) {
            try {
                var newAgreed = false
                agreementList.forEach {
                    LoggerImpl.dL(AuthV4.TAG, "[onAgreementResult] $it")

                    // An item with neither a type nor a scheme is skipped and writes nothing.
                    if (it.type.isNullOrBlank() && it.scheme.isNullOrBlank()) {
                        return@forEach
                    }

                    val jsonObject = JSONObject()
                    jsonObject.put(KEY_type, it.type)
                    jsonObject.put(KEY_scheme, it.scheme)
                    jsonObject.put(KEY_app_version, Android.appVersion)
                    jsonObject.put(KEY_mdn, Android.mobileDeviceNumber)
                    jsonObject.put(KEY_country, it.country)
                    jsonObject.put(KEY_language, Android.language)
                    jsonObject.put(KEY_game_language, ConfigurationImpl.getHiveLanguage())

                    // An item replaces the stored entry of the same type, except that for "terms"
                    // the country must match too, so each country keeps its own terms entry. For
                    // example, stored terms/KR plus a result terms/US appends terms/US, while a
                    // non-terms result replaces the first stored entry of its type. Anything
                    // unmatched is appended.
                    var updated = false
                    for (i in 0 until agreedDataArray.length()) {
                        val agreedData = agreedDataArray.optJSONObject(i)
                        if (agreedData != null && agreedData.optString("type") == it.type) {
                            if (it.type == "terms") {
                                if (agreedData.optString("country") == it.country) {
                                    newAgreed = true
                                    updated = true
                                    agreedDataArray.put(i, jsonObject)
                                    break
                                }
                            } else {
                                newAgreed = true
                                updated = true
                                agreedDataArray.put(i, jsonObject)
                                break
                            }
                        }
                    }
                    // newAgreed is set for every written item, whether replaced or appended, so it
                    // is true once any item gets past the blank check.
                    if (!updated) {
                        newAgreed = true
                        agreedDataArray.put(jsonObject)
                    }

                    // check push scheme
                    try {
                        // Push consent is read only when the decoded item has a push key, and
                        // night_push defaults to false. A scheme that cannot be parsed is logged,
                        // and the merge goes on.
                        Uri.parse(it.scheme).getQueryParameter("agreement")?.also { query ->
                            val agreement = StringUtil.toBase64Decode(query.toByteArray())?.let { bs -> JSONObject(String(bs)) }
                            agreement?.optJSONObject("item")?.also { item ->
                                if (item.has("push")) {
                                    val push = item.optBoolean("push", false)
                                    val nightPush = item.optBoolean("night_push", false)
                                    PushImpl.onAgreement(it.show, Push.RemotePush(push, nightPush))
                                }
                            }
                        }
                    } catch (e: Exception) {
                        LoggerImpl.i(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST scheme parsing failed. - $e")
                    }
                }

                // Saving also resets AGREEMENT_SENT_PLAYER_LIST to empty and the sent-before-login
                // flag to "false" before the properties are written.
                if (agreedDataArray.length() > 0 && newAgreed) {
                    Property.INSTANCE.setValue("authv4.agreement_agreed_data", agreedDataArray.toString())
                    Property.INSTANCE.setValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST, "")
                    Property.INSTANCE.setValue("authv4.agreement_is_sent_before_login", "false")
                    Property.INSTANCE.writeProperties()
                    LoggerImpl.d(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST added.")
                } else {
                    LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST in onAgreementResult, agreement JsonArray length is ZERO")
                }

            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "AUTHV4_AGREEMENT_REQUEST exception in onAgreementResult: $e")
            }
        }

        // This is set even when the list was null or nothing was saved. processAgreement reads the
        // flag on a later run to decide whether to show the agreements.
        Property.INSTANCE.setValue("authv4.agreement_agreed_ever", "true")
        Property.INSTANCE.writeProperties()

        onAgreementFinish(agreedDataArray, continuation)
    }

    /**
     * Posts the provider check result to the main looper. The listener may be null, in which case
     * only the log runs.
     */
    internal fun onCheckProviderFinish(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?, fApiName: String, listener: AuthV4.AuthV4CheckProviderListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $result\nproviderInfo: $providerInfo")
        LoggerImpl.iL(AuthV4.TAG,"onConnectFinish")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

    //connect api 사용할 때 필요한 메서드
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
        // Both flags are cleared before the listener is posted, so a new sign operation started
        // from inside the listener is not rejected as already in progress. An "in progress"
        // rejection leaves the running operation's flag alone.
        if (connectResult.code != ResultAPI.Code.AuthV4InProgress) isInProgressSign = false

        // Every connect result clears the auto sign-in mark, rejections included.
        isAutoSignIn = false

        // A successful connect with a signed-in player fetches that player's profile before the
        // listener hears anything, and ConnectFinishProfileListener carries the connect result and
        // the conflict player. For example, playerId 1001 requests getProfile([1001]). Failures,
        // and success with no player, are posted as they are.
        val playerInfo = AuthV4Account.playerInfo
        if(connectResult.isSuccess() && playerInfo != null) {
            // Connect 후 Get Profile 호출
            val playerIds = arrayListOf<Long>()
            playerIds.add(playerInfo.playerId)
            getProfile(playerIds, ConnectFinishProfileListener(playerInfo, fApiName, connectResult, listener, conflictPlayer))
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
        // Only posts the result. isInProgressSign is cleared by the caller's network callback, not
        // here.
        LoggerImpl.i(AuthV4.TAG, "onDisconnectFinish - \nresult: $result")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4Disconnect(result)
        }
    }

    /**
     * Maps the pressed button to a result. DONE gives code 0 but is still reported through
     * onSetupFail, so the setup listener gets isAutoSignIn false and a null did and provider list.
     * A null or unmatched action is treated as the default exit.
     */
    fun onMaintenanceFail(buttonAction: MaintenanceActionType?) {
        LoggerImpl.i(AuthV4.TAG, "[Setup 3, 5 or 10. Maintenance Fail, Skip all processes remained]")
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
        // Only the four DoExit codes wipe the in-memory sign-in state, and other failures keep it.
        // isSetup is not changed here.
        when (resultApi.code) {
            ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit,
            ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit -> memoryReset()
            else -> {}
        }

        // The setup listener is called on the main looper with no did and no provider list.
        mainLooperHandler.post {
            internalAuthV4SetupListener?.onAuthV4Setup(resultApi, false, null, null)
        }
    }

    /**
     * isSetup and the auto sign-in mark change only on success, but the listener is posted the
     * same values either way. The parameter shadows the property, hence this.isAutoSignIn.
     */
    private fun onSetupFinish(resultAPI: ResultAPI, isAutoSignIn: Boolean, did: String?, providerTypeList: ArrayList<ProviderType>?) {
        LoggerImpl.i(AuthV4.TAG, """
            [Setup. onSetupFinish]
            resultAPI : $resultAPI
            isAutoSignIn : $isAutoSignIn
            did : $did
            providerList: ${providerTypeList?.toString()}
        """.trimIndent())
        printLogRefSDKVersion()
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
            // The success path continues on a new coroutine on defaultDispatcher, so the connect
            // or signInFinish work does not run on the caller's thread.
            CoroutineScope(defaultDispatcher).launch {
                // A linked GAMER_ID player under saved play type is first connected with the saved
                // token and reported through onConnectFinish. Every other successful player goes
                // through the post-sign-in flow (signInFinish).
                if (playerInfo.isLinked && playerInfo.type == ProviderType.GAMER_ID &&
                    HiveNetwork.isSavedPlayType()) {
                    // Connect
                    AuthV4Account.connectSavedToken(ConnectLaunchOption.NO_MAP, object: AuthV4ConnectListener {
                        override fun onAuthV4Connect(connectResult: ResultAPI?, conflictPlayer: PlayerInfo?) {
                            // connectResult is asserted non-null. The trailing lambda is the
                            // connect listener that onConnectFinish calls: it answers the sign-in
                            // listener with the connect result and the signed-in playerInfo, and
                            // drops the conflict player.
                            onConnectFinish(connectResult!!, conflictPlayer, fApiName) { result, _ -> listener?.onAuthV4SignIn(result, playerInfo) }
                        }
                    })
                } else {
                    signInFinish(playerInfo, listener, signInResult, fApiName)
                }
            }
        } else if(signInResult.code == ResultAPI.Code.AuthV4NeedSignIn) {
            // signOut rejects while isInProgressSign is set, so the flag is cleared first.
            // OnSignInFinishSignOutListener keeps the original result, player and listener.
            isInProgressSign = false
            signOut(OnSignInFinishSignOutListener(fApiName, listener, signInResult, playerInfo))
        } else {
            // An "in progress" rejection leaves the running sign-in's flag alone.
            if (signInResult.code != ResultAPI.Code.AuthV4InProgress) isInProgressSign = false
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
        // Only a successful sign-out clears the auto sign-in mark and tells the lifecycle.
        // isInProgressSign is left to the caller.
        if (result.isSuccess()) {
            isAutoSignIn = false
            HiveLifecycle.onSignOut()
        }
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onAuthV4SignOut(result)
        }
    }

    /**
     * The top-level function of the same name is called with its full package name, because an
     * unqualified call here would resolve to this member and recurse. Each call starts a new
     * coroutine on Dispatchers.Default that is not kept track of.
     */
    private fun printLogRefSDKVersion() {
        CoroutineScope(Dispatchers.Default).launch {
            com.galvivo.authv4.printLogRefSDKVersion()
        }
    }

    /**
     * Decides how the agreement step ends: either the agreement screen is shown with the server's
     * list, or the step finishes from stored data without a screen. The latest review URL is
     * stored first, which is the value showTerms later opens.
     */
    fun processAgreement(response: GetAgreement.GetAgreementResponse,
                         continuation: CancellableContinuation<in Boolean>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. process Agreement]")
        if(!response.reviewUrl.isNullOrBlank()) {
            // 고정 Key로 매번 reviewUrl을 최신 url로 업데이트한다.
            Property.INSTANCE.setValue("authv4.agreement_review_url", response.reviewUrl)
            Property.INSTANCE.writeProperties()
        }

        var agreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        // A missing value reads as "false", and toBoolean is true only for "true", ignoring case.
        var agreedEver = Property.INSTANCE.getValue("authv4.agreement_agreed_ever") ?: false.toString()
        // Blank stored data counts as none.
        if (agreedData != null && agreedData.isBlank()) {
            agreedData = null
        }

        // For example, agreed_ever "true" shows the screen, and agreed_ever "false" with no stored
        // data shows it too. agreed_ever "false" with stored data finishes from the stored data
        // without a screen.
        val showAgreement = when {
            agreedEver.toBoolean() -> true //이전에 동의를 한적이 있다면 True
            agreedData == null -> true //동의 데이터가 없다면 True
            else -> false
        }
        if(response.isSuccess) {

            // 약관동의 리스트를 구한다.
            val agreements = ArrayList<Agreement>() //약관이 여러개임으로 배열로 받음
            val responseAgreementJsonArray = response.agreementJsonArray
            responseAgreementJsonArray?.also { agreementJsonArray ->
                val count = agreementJsonArray.length()
                for (index in 0 until count) {
                    // Each entry is parsed on its own. An entry that is not an object, or whose
                    // type is blank, is skipped, and the rest are kept.
                    val agreementJsonObject = agreementJsonArray.optJSONObject(index)
                    var agreement: Agreement? = null
                    agreementJsonObject?.let{
                        try {
                            val show: Boolean = it.optBoolean("show")
                            // An unknown or missing view_mode falls back to OPTION. optString
                            // returns an empty string for missing keys, so url, group_code,
                            // review_url and scheme are never null here.
                            val viewMode: Agreement.ViewMode = Agreement.ViewMode.getViewMode(it.optString("view_mode")) ?: Agreement.ViewMode.OPTION
                            val type: String? = it.optString("type")
                            if(type.isNullOrBlank()) throw Exception("invalid agreement type: $type")
                            val urlStr: String? = it.optString("url")
                            val group_code: String? = it.optString("group_code")
                            // version defaults to -1 when missing. did starts empty, and the
                            // country comes from the response, not from the entry.
                            val version: Int = it.optInt("version", -1)
                            val review_url: String? = it.optString("review_url")
                            val schemeSource: String? = it.optString("scheme")

                            agreement = Agreement(did = "", country = response.hiveCountry, show = show, VIEWMODE = viewMode,
                                type = type, url = urlStr, groupCode = group_code, version = version, reviewUrl = review_url, scheme = schemeSource)
                        } catch (e: Exception) {
                            LoggerImpl.w("ResponseProvisionGetAgreement agreement data exception: $e")
                        }
                    }
                    agreement?.also { agreements.add(it) }
                }
            }

            // A screen is considered only when at least one entry parsed and showAgreement is
            // true. Otherwise the step finishes from stored data.
            if (agreements.isNotEmpty() && showAgreement) {
                // 화면에 보여줄 url 또는 scheme이 있는 요소만 노출한다.
                val filteredAgreements = ArrayList<Agreement>()
                // An entry is shown if it is visible with a non-blank url, or if it has a scheme.
                // For example, show false with a url and no scheme is dropped, while show false
                // with a scheme is kept.
                agreements.forEachIndexed { _, agreement ->
                    val urlOk = agreement.show && !agreement.url.isNullOrBlank()
                    if (urlOk || !agreement.scheme.isNullOrBlank())
                        filteredAgreements.add(agreement)
                }
                if (filteredAgreements.isNotEmpty()) {
                    // 약관동의 화면 호출
                    val launchCallback = AgreementLifecycle(filteredAgreements, continuation)
                    // The continuation travels with the filtered list into AgreementLifecycle, and
                    // this path does not resume it here.
                    HiveUiActivity.launch(HiveActivity.recentActivity, launchCallback)
                } else {
                    // With nothing left to show, the step finishes from stored data, so the
                    // continuation is still resumed.
                    onAgreementNotShowFinish(continuation)
                }
            } else {
                onAgreementNotShowFinish(continuation)
            }
        } else {
            onAgreementNotShowFinish(continuation)
        }
    }

    /**
     * Suspends setup until the agreement step resumes the continuation. A successful response with
     * maintenance items first shows them from index 0 on the main looper, and
     * ProcessAgreementMaintenanceListener keeps the response and continuation. Every other case
     * goes straight to processAgreement, which falls back to stored data when the response failed.
     */
    suspend fun processAgreementWithMaintenance(triple: Triple<ResultAPI, GetAgreement, ArrayList<AuthV4MaintenanceInfo>>): Boolean =
        suspendCancellableCoroutine { continuation ->
            LoggerImpl.i(AuthV4.TAG, "[Setup. process agreement maintenance]")

            val response = triple.second.response
            val maintenanceInfoList = triple.third
            if(response.isSuccess) {
                if(maintenanceInfoList.isNotEmpty()) {
                    // Maintenance를 보여준 후 동의 진행
                    mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfoList,
                        ProcessAgreementMaintenanceListener(response, continuation)))
                } else {
                    processAgreement(response, continuation)
                }
            } else {
                processAgreement(response, continuation)
            }
        }

    /**
     * Asks the server whether the provider account is a gamer id. ProcessGamerIdCallback gets the
     * adapter, API name and listener.
     */
    private fun processGamerId(provider: AuthV4ProviderAdapter, fApiName: String, listener: AuthV4SignInListener?) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId()")
        // GamerId 연결된 계정인지 확인
        AuthV4Network.isGamerId(provider, ProcessGamerIdCallback(provider, fApiName, listener))
    }

    /**
     * On success, idpList is replaced and true is returned. AuthV4ServiceShutdown reports setup
     * failure and returns false, and any other failure keeps the previous idpList and returns
     * true.
     */
    fun processGetIDPList(triple: Triple<ResultAPI, Idp, ArrayList<ProviderType>>): Boolean {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Get IDP List]")
        val resultApi = triple.first
        val providerTypeList = triple.third
        var isSuccess = true
        if(resultApi.isSuccess()) {
            idpList = providerTypeList
        } else if(resultApi.code == ResultAPI.Code.AuthV4ServiceShutdown) {
            onSetupFail(resultApi)
            isSuccess = false
        }
        return isSuccess
    }

    /**
     * Suspends until the blocked-country step decides. Success with maintenance items shows them
     * and waits for BlockedCountryMaintenanceListener, and success without items resumes true.
     * Failure reports setup failure and resumes false.
     */
    suspend fun processProvisionBlockedCountry(triple: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4MaintenanceInfo>>): Boolean =
        suspendCancellableCoroutine { continuation ->
            val resultApi = triple.first
            val result = triple.second
            val maintenanceInfoList = triple.third
            if(resultApi.isSuccess()) {
                LoggerImpl.i(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] success")
                if(maintenanceInfoList.isNotEmpty()) {
                    // Maintenance를 보여준 후 진행
                    mainLooperHandler.post(createMaintenanceRunnable(0, maintenanceInfoList, BlockedCountryMaintenanceListener(continuation)))
                } else {
                    // takeIf isActive skips resuming a continuation that was cancelled or already
                    // resumed.
                    continuation.takeIf { it.isActive }?.resume(true)
                }
            } else {
                LoggerImpl.wL(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed : ${result.response}")
                LoggerImpl.wR(AuthV4.TAG, "[Setup. ProvisionBlockedCountry] request failed")
                onSetupFail(resultApi)
                continuation.takeIf { it.isActive }?.resume(false)
            }
        }

    /**
     * Applies a successful integration response. It stores the did when that is non-blank and the
     * response itself succeeded, applies mirror domains when present, saves false as the download
     * check result and records that the agreement was sent before login. A failed request changes
     * nothing and reports nothing here.
     */
    fun processProvisionIntegration(triple: Triple<ResultAPI, Integration, ArrayList<AuthV4MaintenanceInfo>>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. request Provision Integration]")
        val resultApi = triple.first
        val result = triple.second
        if(resultApi.isSuccess()) {
            val resultDID = result.response.did
            if (!resultDID.isNullOrBlank() && result.response.isSuccess) {
                HiveLifecycle.setDid(result.response.did)
            }

            result.response.mirrorDomainJSONObject?.let { UrlManager.setMirrorUrl(it) }

            // 다운로드 검증 결과 저장
            AuthV4Verifier.saveCheckDownloadResult(false)

            // 로그인 전 약관 전송 여부 저장
            Property.INSTANCE.setValue("authv4.agreement_is_sent_before_login", "true")
            Property.INSTANCE.writeProperties()
        }
    }

    /**
     * A failure ends setup and resumes false. A maintenance list is shown, with
     * ProvisionMaintenanceDismissListener holding the continuation, and an empty list resumes
     * true.
     */
    internal suspend fun processProvisionIntegrationMaintenance(triple: Triple<ResultAPI, Integration, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean = suspendCancellableCoroutine { continuation ->
        LoggerImpl.i(AuthV4.TAG, "[Setup. Provision Integration Maintenance]")

        val integrationResultAPI = triple.first
        val maintenanceList = triple.third
        if (integrationResultAPI.isFailure()) {
            onSetupFail(integrationResultAPI)
            if (continuation.isActive) continuation.resume(false)
            return@suspendCancellableCoroutine
        }

        if (maintenanceList.isNotEmpty()) {
            mainLooperHandler.post(
                createMaintenanceRunnable(
                    0,
                    maintenanceList,
                    ProvisionMaintenanceDismissListener(continuation)
                )
            )
        } else {
            if (continuation.isActive) continuation.resume(true)
        }
    }

    /**
     * A maintenance listener that forwards the client result straight to the setup listener,
     * without posting, and then resumes the setup continuation with false. A null result becomes a
     * default ResultAPI, and trigger notices are ignored.
     */
    private class ProvisionMaintenanceCallback(private val continuation: CancellableContinuation<Boolean>) :
        AuthV4ShowMaintenanceListener {

        override fun onAuthV4MaintenanceTrigger(isTrigger: Boolean) {}

        override fun onAuthV4ShowMaintenance(clientResult: ResultAPI?) {
            internalAuthV4SetupListener?.onAuthV4Setup(clientResult ?: ResultAPI(), false, null, null)
            if (continuation.isActive) continuation.resume(false)
        }
    }

    /**
     * The last setup step, which turns the did and the saved-player state into the setup result.
     * If both checks fail, the second assignment wins, so a blank did with no saved player and no
     * providers reports AuthV4InvalidResponseData, not AuthV4InvalidParamDid.
     */
    internal fun processSignInType() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. processSignInType]")
        var resultAPI = ResultAPI()

        val did = HiveLifecycle.did
        // A blank did gives AuthV4InvalidParamDid, which the next check may overwrite.
        if (did.isNullOrBlank()) {
            resultAPI = ResultAPI(
                -5,
                ResultAPI.Code.AuthV4InvalidParamDid,
                "did is null"
            )
        }

        // A saved player makes setup report auto sign-in. No sign-in happens here.
        val isAutoSignIn = AuthV4Account.readPlayerInfo() != null
        // Without a saved player and without any provider, the setup response is unusable.
        if (!isAutoSignIn && idpList.isEmpty()) {
            resultAPI = ResultAPI(
                -8,
                ResultAPI.Code.AuthV4InvalidResponseData
            )
        }

        // Any non-success result leaves isSetup false inside onSetupFinish.
        onSetupFinish(resultAPI, isAutoSignIn, did, idpList)
    }

    /**
     * The request is fired and forgotten: it blocks on a new plain thread, and its result is only
     * logged.
     */
    internal fun requestNoticePopupSettleBill(noticeType: Int) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestNoticePopupSettleBill]")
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
        // Without the promotion module, nothing is requested.
        HiveModuleManager.getHiveModule<HivePromotion>().let {
            it?.requestDownloadInfo("v4", isAgreementDetermineBaseAccount)
        }
    }

    /**
     * Sends the download record only when AuthV4Verifier.checkDownload(true) allows it. True is
     * saved as the check result only after a successful response, so a failed send leaves the
     * saved result unchanged.
     */
    internal suspend fun requestProvisionDownload() {
        LoggerImpl.i(AuthV4.TAG, "[Setup. requestProvisionDownload]")
        with(AuthV4Verifier) {
            if (checkDownload(true)) {
                AuthV4Network.Provision.addDownload().request().let {
                    if (it.getResponse().isSuccess()) {
                        saveCheckDownloadResult(true)
                    }
                }
            }
        }
    }

    /**
     * The resolve-conflict helpers differ only in name. Each logs the result and calls the
     * listener on the current thread, and resolveConflict wraps them in Android.runOnMainThread.
     */
    private fun notifyResolveConflict(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun notifyResolveConflictInProgress(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun notifyResolveConflictNeedSignIn(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun notifyResolveConflictNoConflictPlayer(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun notifyResolveConflictNoConflictProvider(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ResolveConflict(result)
    }

    private fun notifyResolveConflictSignOut(fApiName: String, logoutResult: ResultAPI, listener: AuthV4.AuthV4ResolveConflictListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, logoutResult.toString())
        listener.onAuthV4ResolveConflict(logoutResult)
    }

    /**
     * Starts a provider login for sign-in, and SignInProviderLoginCallback carries the adapter and
     * type. A type with no adapter fails through onSignInFinish with CommonLibraryMissing, which
     * also clears isInProgressSign.
     */
    private fun signInProvider(fApiName: String, providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener) {
        AuthV4ProviderAdapter.getInstance(providerType)?.let { adapter ->
            adapter.login(SignInProviderLoginCallback(adapter, fApiName, listener, providerType))
        } ?: run {
            val resultMsg = "[SignInProvider] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, resultMsg)
            onSignInFinish(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    resultMsg
                ),
                null,
                fApiName,
                listener
            )
            return
        }
    }

    /**
     * Reads the provider's profile. ProfileUploadCallback gets the provider, the player and the
     * lambda to call with the result.
     */
    internal fun uploadProfile(playerInfo: AuthV4.PlayerInfo, provider: AuthV4ProviderAdapter, callback: ((ResultAPI) -> Unit)) {
        provider.getProfile(ProfileUploadCallback(provider, playerInfo, callback))
    }

    /**
     * Checks run in order: listener, then setup, then sign-in. Only the last two report to the
     * listener, on the main looper, and a passing call hands the request to BlacklistCheckCallback
     * together with the isShow choice.
     */
    fun checkBlacklist(isShow: Boolean, listener: AuthV4.AuthV4MaintenanceListener?) {
        // getCallMethodName(2) names the public caller for the callback log.
        val fApiName = LoggerImpl.getCallMethodName(2)
        val fPlayerInfo = AuthV4Account.playerInfo
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkBlacklist] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            val resultMsg = "[checkBlacklist] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.TAG, resultMsg)
            val resultAPI = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, resultMsg)
            mainLooperHandler.post { notifyBlacklistResult(fApiName, resultAPI, listener) }
            return
        }

        if (fPlayerInfo == null) {
            val resultMsg = "[checkBlacklist] Need AuthV4 signIn first"
            LoggerImpl.w(AuthV4.TAG, resultMsg)
            mainLooperHandler.post { notifyBlacklistNeedSignIn(resultMsg, fApiName, listener) }
            return
        }

        AuthV4Network.blacklist(AuthV4Account.playerInfo, BlacklistCheckCallback(isShow, listener, fApiName))
    }

    /**
     * Unlike checkBlacklist, only setup is required, and no signed-in player is needed.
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
            mainLooperHandler.post { notifyMaintenanceResult(fApiName, resultAPI, listener) }
            return
        }

        AuthV4Network.Provision.getMaintenance(MaintenanceCheckCallback(isShow, fApiName, listener))
    }

    /**
     * Runs the provider's own login and reports the adapter's provider info, without touching
     * isInProgressSign or the signed-in player. Every outcome goes through onCheckProviderFinish
     * on the main looper.
     */
    fun checkProvider(providerType: AuthV4.ProviderType?, listener: AuthV4.AuthV4CheckProviderListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[checkProvider] AuthV4CheckProviderListener is null.")
            return
        }
        if (!isSetup) {
            val resultMsg = "[checkProvider] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, resultMsg)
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

        // A type with no adapter reports CommonLibraryMissing with no provider info.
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

    /**
     * The login listener for checkProvider. Success and failure both report the adapter's provider
     * info, with a default result on success, while cancel reports AuthV4Cancel with no provider
     * info.
     */
    private class ProviderCheckCallback(
        private val adapter: AuthV4ProviderAdapter,
        private val fApiName: String,
        private val listener: AuthV4.AuthV4CheckProviderListener) :
        AuthV4ProviderAdapter.AuthV4LoginListener {
        /**
         * getListener returns this object, so the adapter calls back into the same instance.
         */
        override fun getListener(): AuthV4ProviderAdapter.AuthV4LoginListener = this

        override fun onAuthV4LoginSuccess(playerInfo: AuthV4.PlayerInfo?) {
            onCheckProviderFinish(ResultAPI(), adapter.getProvider(), fApiName, listener)
        }

        override fun onAuthV4LoginFail(resultAPI: ResultAPI) {
            onCheckProviderFinish(resultAPI, adapter.getProvider(), fApiName, listener)
        }

        override fun onAuthV4LoginCancel() {
            onCheckProviderFinish(
                ResultAPI(
                    -6,
                    ResultAPI.Code.AuthV4Cancel,
                    "[checkProvider] onLogin(C) : ProviderType : ${adapter.getProvider()}"
                ),
                null,
                fApiName,
                listener)
        }
    }

    /**
     * Copies metadata into Configuration only when the request succeeded. The client id check then
     * runs on the response either way, and a blank primary client id reports setup failure and
     * returns false.
     */
    internal fun setMetadataToConfiguration(triple: Triple<ResultAPI, MetadataInitInteraction, ArrayList<AuthV4.AuthV4MaintenanceInfo>>): Boolean {
        val result = triple.first
        val metadata = triple.second.getResponse()

        if (result.isSuccess()) {
            Configuration.setHiveCountry(metadata.getHiveCountry())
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
            deviceManagementFlag = metadata.isDeviceManagement()
        }

        val isSuccess = metadata.getPrimaryClientId().isNotBlank()
        if (!isSuccess) {
            val errorResultAPI = ResultAPI(
                -13,
                ResultAPI.Code.AuthV4InvalidParam,
                "Client authentication failed: unknown client."
            )
            onSetupFail(errorResultAPI)
        }

        return isSuccess
    }

    /**
     * notifyAdultConfirm and its two private siblings differ only in name. Each logs and calls the
     * listener on the current thread, and showAdultConfirm posts them to the main looper.
     */
    internal fun notifyAdultConfirm(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    private fun notifyAdultConfirmInProgress(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    private fun notifyAdultConfirmNeedSignIn(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4AdultConfirmListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4AdultConfirm(result)
    }

    /**
     * The inquiry notifiers below follow the same log-then-call pattern, and the callers choose
     * the thread.
     */
    internal fun notifyChatbotInquiry(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowChatbotInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowChatbotInquiry(result)
    }

    internal fun notifyInquiry(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowInquiry(result)
    }

    internal fun notifyMyInquiry(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowMyInquiry(result)
    }

    /**
     * Builds its own AuthV4ProviderNotSupportedMyInquiry result before logging and reporting it.
     */
    private fun notifyMyInquiryNotSupported(fApiName: String, listener: AuthV4.AuthV4ShowMyInquiryListener) {
        val resultAPI = ResultAPI(
            -9,
            ResultAPI.Code.AuthV4ProviderNotSupportedMyInquiry)
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultAPI.toString())
        listener.onAuthV4ShowMyInquiry(resultAPI)
    }

    internal fun notifyProfile(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowProfileListener) {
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

    /**
     * Used by showTerms when the terms page closes.
     */
    private fun notifyTerms(fApiName: String, result: ResultAPI, listener: AuthV4.AuthV4ShowTermsListener) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4ShowTerms(result)
    }

    /**
     * Adapts the permission module's list into AuthV4PermissionViewData, keeping the order and the
     * four fields. A null list is passed on as null with the module's result. The listener runs on
     * whatever thread PermissionImpl calls back on, and nothing is posted.
     */
    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        val apiName = LoggerImpl.getCallMethodName(2)

        PermissionImpl.requestPermissionViewData(object : PermissionViewDataCallback {
            override fun onPermissionViewDataCallback(
                resultApi: ResultAPI,
                permissionViewDataList: List<PermissionViewData>?
            ) {
                if (permissionViewDataList == null) {
                    LoggerImpl.e(AuthV4.TAG, "permissionViewDataList is null", apiName)
                    listener.onPermissionViewDataCallback(resultApi, null)
                } else {
                    val list = ArrayList<AuthV4PermissionViewData>()
                    for (permissionViewData in permissionViewDataList) {
                        list.add(
                            AuthV4PermissionViewData(
                                permissionViewData.permissionDescription,
                                permissionViewData.permissionName,
                                permissionViewData.permissionDetailDescription,
                                permissionViewData.permissionImageId
                            )
                        )
                    }

                    listener.onPermissionViewDataCallback(resultApi, list)
                }
            }
        })
    }

    //synchronized는 내부의 코드 처리 중 한 쓰레드가 접근하면 다른 쓰레드가 접근하지 못하게 만드는 설정
    @Synchronized
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        // Checks run in this order: listener, setup, provider type, in progress, signed in,
        // already linked, adapter present. Each failure is answered through onConnectFinish and
        // returns, and only the last step sets isInProgressSign and starts the provider login.
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo: PlayerInfo? = AuthV4Account.playerInfo

        //listener가 null이면 callback을 할 수 없으니 그냥 리턴
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[connect] AuthV4ConnectListener is null.")
            return
        }

        //setup이 되지 않았으면 취소
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need AuthV4 setup first.")
            onConnectFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[connect] Need AuthV4 setup first."
                ),
                null,
                apiName,
                listener
            )
            return
        }

        //providerType이 null이어서 실행할 수 없음
        if (providerType == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] ProviderType is null.")
            onConnectFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidProviderType,
                    "[connect] ProviderType is null."
                ),
                null,
                apiName,
                listener
            )
            return
        }

        //다른 메소드가 실행 중
        if (isInProgressSign == true) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Sign is already in progress.")
            onConnectFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    "[connect] Sign is already in progress."
                ),
                null,
                apiName,
                listener
            )
            return
        }

        //hive sns 서버 로그인이 안 된 경우
        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need sign in first.")
            onConnectFinish(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    "[connect] Need sign in first."
                ),
                null, apiName, listener
            )
            return
        }

        //provider 이미 연동되어 있음.
        val providerInfo = playerInfo.providerInfoData[providerType]
        // A provider already present in the player's provider map is rejected and must be
        // disconnected first.
        if (providerInfo != null) {
            LoggerImpl.w(
                AuthV4.TAG,
                "[connect] this provider type is already connected, disconnect first."
            )
            onConnectFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderAlreadyConnected,
                    "[connect] this provider type is already connected, disconnect first."
                ),
                null,
                apiName,
                listener
            )
            return
        }

        //SNS 로그인 처리 시작
        val authV4ProviderAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        if (authV4ProviderAdapter == null) {
            val message = "[connect] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, message)
            // Nothing has set the flag yet on this path, but it is cleared anyway before the
            // failure is reported.
            isInProgressSign = false
            onConnectFinish(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    message
                ),
                null, apiName, listener
            )
        } else {
            // The flag is set only after every check passes. ConnectLoginCallback gets the type,
            // player, adapter, API name and listener to carry on after the provider login.
            isInProgressSign = true
            authV4ProviderAdapter.login(
                ConnectLoginCallback(
                    providerType,
                    playerInfo,
                    authV4ProviderAdapter,
                    apiName,
                    listener
                )
            )
        }
    }

    //auth key로 현재 로그인된 플레이어에 계정 연동
    @Synchronized
    fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?) {
        // Same check order as connect, with the auth key in place of the provider type and
        // adapter: listener, setup, key, in progress, signed in.
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo: PlayerInfo? = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[connectWithAuthKey] AuthV4ConnectListener is null.")
            return
        }

        //setup이 되지 않았으면 취소
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[connectWithAuthKey] Need AuthV4 setup first.")
            onConnectFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[connectWithAuthKey] Need AuthV4 setup first."
                ),
                null,
                apiName,
                listener
            )
            return
        }

        //인자 이상하면 취소
        if (authKey == null || authKey.isBlank()) {
            val message = "[connectWithAuthKey] this AUTH KEY is invalid. : $authKey"
            // The message that includes the key goes to wL, and wR gets a version without the key.
            LoggerImpl.wL(AuthV4.TAG, message)
            LoggerImpl.wR(
                AuthV4.TAG,
                "[connectWithAuthKey] this AUTH KEY is invalid."
            )
            onConnectFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidParam,
                    message
                ),
                null,
                apiName,
                listener
            )
            return
        }

        //다른 메서드 실행 중
        if (isInProgressSign == true) {
            LoggerImpl.w(AuthV4.TAG, "[connectWithAuthKey] Sign is already in progress.")
            onConnectFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    "[connectWithAuthKey] Sign is already in progress."
                ),
                null,
                apiName,
                listener
            )
            return
        }

        //hive login 먼저 해야 함.
        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[connectWithAuthKey] Need sign in first.")
            onConnectFinish(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    "[connectWithAuthKey] Need sign in first."
                ),
                null,
                apiName,
                listener
            )
            return
        }

        //내부 함수 실행
        isInProgressSign = true
        internalCustomConnect(playerInfo, authKey, apiName, listener)
    }

    //해당 SNS 서버를 글로벌아이디에서 제거
    @Synchronized
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        // Delegates by the provider's string value to the name-based overload. Both are
        // synchronized on this object, and the monitor is reentrant, so the nested call does not
        // block.
        disconnect(providerType?.value, listener)
    }

    /**
     * Converts a public maintenance info into the dialog model, mapping each action through
     * getMaintenanceActionType. An empty or null list of extra buttons becomes null in the model.
     */
    fun getMaintenanceModel(
        authV4MaintenanceInfo: AuthV4MaintenanceInfo,
        htmlMessage: String,
        maintenanceDialogType: MaintenanceDialogType
    ): MaintenanceModel {
        val actionType = getMaintenanceActionType(authV4MaintenanceInfo.action)
        val exButtonsList = ArrayList<MaintenanceExtraButton>()

        val hiveMaintenanceExtraButtonList = authV4MaintenanceInfo.exButtons
        if (hiveMaintenanceExtraButtonList != null) {
            for (hiveMaintenanceExtraButton in hiveMaintenanceExtraButtonList) {
                val maintenanceExtraButton = MaintenanceExtraButton(
                    getMaintenanceActionType(hiveMaintenanceExtraButton.action),
                    hiveMaintenanceExtraButton.url,
                    hiveMaintenanceExtraButton.button
                )

                exButtonsList.add(maintenanceExtraButton)
            }
        }

        return MaintenanceModel(
            authV4MaintenanceInfo.title,
            authV4MaintenanceInfo.message,
            htmlMessage,
            authV4MaintenanceInfo.button,
            actionType,
            authV4MaintenanceInfo.url,
            authV4MaintenanceInfo.remainingTime,
            authV4MaintenanceInfo.customerButton,
            authV4MaintenanceInfo.customerLink,
            authV4MaintenanceInfo.startDate,
            authV4MaintenanceInfo.endDate,
            if (!exButtonsList.isEmpty()) exButtonsList else null,
            maintenanceDialogType
        )
    }

    /**
     * Checks the listener, setup, sign-in and a non-null id list, posting each failure to the main
     * looper. An empty list is not rejected here and goes to the server as it is.
     * GetProfileCallback keeps the signed-in player with the API name and listener.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        //들어온 리스너가 null이면 바로 취소
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[getProfile] AuthV4GetProfileListener is null")
            return
        }

        //setup 전에 들어올 경우 취소
        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getProfile] Need AuthV4 setup first")
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[getProfile] Need AuthV4 setup first"
            )
            mainLooperHandler.post(
                Runnable {
                    notifyProfileNotSetUp(
                        apiName,
                        resultApi,
                        listener
                    )
                }
            )
            return
        }

        //로그인 되어있지 않으면 취소
        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need sign in first.")
            val resultApi = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[connect] Need sign in first."
            )
            mainLooperHandler.post(
                Runnable {
                    notifyProfileNeedSignIn(
                        apiName,
                        resultApi,
                        listener
                    )
                }
            )
            return
        }

        //인자가 없으면 취소
        if (playerIdList == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProfile] player id list is null.")
            val resultApi = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidPlayeridList,
                "[getProfile] player id list is null."
            )
            mainLooperHandler.post(
                Runnable {
                    notifyProfileNoPlayerIds(
                        apiName, resultApi, listener
                    )
                }
            )
            return
        }

        //여기까지 오면 서버에 프로필 정보를 요청할 수 있는 상황
        AuthV4Network.ProfileApi.getPlayer(
            playerIdList,
            GetProfileCallback(playerInfo, apiName, listener)
        )
    }

    // getFriendList for Provider
    fun getProviderFriendsList(
        providerType: ProviderType,
        listener: AuthV4ProviderFriendsListener?
    ) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        // The adapter is looked up before the checks, so an unsupported type that has no adapter
        // reports CommonLibraryMissing rather than AuthV4NotSupportedProviderType.
        val authV4ProviderAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        // Ref.ObjectRef lets ProviderFriendsCallback and the worker thread share one uid list,
        // which starts empty.
        val ref = Ref.ObjectRef<ArrayList<String>>()
        ref.element = arrayListOf()

        if (listener == null) {
            LoggerImpl.e(
                AuthV4.TAG,
                "[getProviderFriendsList] AuthV4ProfileProviderFriendsListener is null."
            )
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] Need AuthV4 setup first.")
            val resultApi = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[getProviderFriendsList] Need AuthV4 setup first."
            )
            mainLooperHandler.post(
                Runnable {
                    notifyProviderFriendsNotSetUp(
                        apiName,
                        resultApi,
                        listener,
                        providerType
                    )
                }
            )
            return
        }

        if (authV4ProviderAdapter == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] invalid ProviderType.")
            val resultApi = ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                "[getProviderFriendsList] invalid ProviderType."
            )
            mainLooperHandler.post(
                Runnable {
                    notifyProviderFriendsNoProvider(
                        apiName,
                        resultApi,
                        listener,
                        providerType
                    )
                }
            )
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] Need sign in first.")
            val resultApi = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[getProviderFriendsList] Need sign in first."
            )
            mainLooperHandler.post(
                Runnable {
                    notifyProviderFriendsNeedSignIn(
                        apiName,
                        resultApi,
                        listener,
                        providerType
                    )
                }
            )
            return
        }

        // provider 친구 목록을 받을 때까지 별도 쓰레드에서 대기
        val latch = CountDownLatch(1)
        // Only FACEBOOK and VK are supported. The friend request starts here, and a separate
        // thread runs fetchProviderFriends, which blocks until ProviderFriendsCallback counts the
        // latch down.
        when (providerType) {
            ProviderType.FACEBOOK,
            ProviderType.VK -> {
                authV4ProviderAdapter.getFriends(
                    ProviderFriendsCallback(ref, listener, providerType, latch)
                )
                Thread(Runnable {
                    fetchProviderFriends(
                        latch,
                        ref,
                        playerInfo,
                        providerType, listener, apiName
                    )
                }).start()
            }

            else -> {
                LoggerImpl.w(
                    AuthV4.TAG,
                    "[getProviderFriendsList] try Other provider : Fail."
                )
                val resultApi = ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "[getProviderFriendsList] try Other provider : Fail."
                )
                // This rejection calls the listener directly on the caller's thread, not through
                // the main looper.
                listener.onGetProviderFriendsList(resultApi, providerType, null)
            }
        }
    }

    fun isSetup(): Boolean {
        return isSetup
    }

    /** The signed-in account as the other modules see it (HiveLifecycle). */
    @get:JvmName("accountV4")
    internal val accountV4: HiveLifecycle.HiveAccount
        get() = AuthV4Account.toHiveAccount()

    /**
     * The property getter is renamed to accountV4 on the JVM because its default name,
     * getAccountV4, would clash with this function's signature.
     */
    internal fun getAccountV4(): HiveLifecycle.HiveAccount = accountV4

    /** Sets the signed-in player in memory (AuthV4Account.writePlayerInfo also stores it). */
    internal fun setPlayerInfo(playerInfo: PlayerInfo?) {
        AuthV4Account.playerInfo = playerInfo
    }

    fun isAutoSignIn(): Boolean {
        return isAutoSignIn
    }

    //로그아웃
    @Synchronized
    fun signOut(listener: AuthV4SignOutListener?) {
        // Checks run in order: listener, setup, in progress, signed in. A passing call sets
        // isInProgressSign, calls Auth.signout(), logs the logout event, clears the local player
        // and the auto mark, and then sends the sign-out request, so local state is cleared before
        // the server answers.
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo: PlayerInfo? = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[signOut] AuthV4SignOutListener is null")
            return
        }

        if (!isSetup()) {
            LoggerImpl.w(AuthV4.TAG, "[signOut] Need AuthV4 setup first")
            onSignOutFinish(
                ResultAPI(
                    -7, ResultAPI
                        .Code.AuthV4NotInitialized, "[signOut] Need AuthV4 setup first"
                ), apiName, listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[signOut] Sign is already in progress")
            onSignOutFinish(
                ResultAPI(
                    -3, ResultAPI.Code.AuthV4InProgress,
                    "[signOut] Sign is already in progress"
                ), apiName, listener
            )
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[signOut] Need sign in first.")
            onSignOutFinish(
                ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[signOut] Need sign in first."),
                apiName, listener
            )
            return
        }

        //API 실행 준비 끝
        isInProgressSign = true

        //내부 API 실행
        Auth.signout()
        // The logout event is tagged as auto or direct sign-in from isAutoSignIn before that mark
        // is cleared below.
        if (isAutoSignIn == true) {
            AuthV4Logger.collectLoginEvent(
                AuthV4Logger.LoginMethod.AUTO_SIGN_IN,
                AuthV4Logger.LoginType.LOGOUT,
                playerInfo.globalId,
                playerInfo.idp
            )
        } else {
            AuthV4Logger.collectLoginEvent(
                AuthV4Logger.LoginMethod.HIVE_SIGN_IN,
                AuthV4Logger.LoginType.LOGOUT, playerInfo.globalId,
                playerInfo.idp
            )
        }
        // The logout event above uses the local playerInfo, so clearing the stored player first
        // would not change what gets logged.
        AuthV4Account.playerInfo = null// clean all conn info
        isAutoSignIn = false

        // The request uses the player read at the start, since AuthV4Account.playerInfo is already
        // null by now.
        AuthV4Network.signOut(playerInfo, SignOutCallback(apiName, listener))
    }

    //playerDelete
    @Synchronized
    fun playerDelete(listener: AuthV4SignOutListener?) {
        // There is no null-listener check here. onSignOutFinish accepts a null listener, so
        // rejections are then only logged.
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        if (!isSetup) {
            LoggerImpl.w(
                AuthV4.TAG,
                "[delete] Need AuthV4 setup first"
            )
            onSignOutFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[delete] Need AuthV4 setup first"
                ), apiName,
                listener
            )
            return
        }
        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[delete] Sign is already in progress")
            onSignOutFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    "[delete] Sign is already in progress"
                ), apiName, listener
            )
            return
        }
        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[delete] Need sign in first.")
            onSignOutFinish(
                ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[delete] Need sign in first."),
                apiName, listener
            )
            return
        }

        // Unlike signOut, the local player is not cleared before the request, and
        // PlayerDeleteCallback handles the outcome.
        isInProgressSign = true
        AuthV4Network.playerDelete(playerInfo, PlayerDeleteCallback(apiName, listener))
    }

    /**
     * Removes the review URL, the agreed data, the agreed-ever flag, the sent-player list and the
     * sent-before-login flag, then persists. The next processAgreement finds no agreed data and
     * shows the agreement list.
     */
    fun resetAgreement() {
        Property.INSTANCE.removeValue("authv4.agreement_review_url")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_data")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_ever")
        Property.INSTANCE.removeValue(AuthV4Keys.AGREEMENT_SENT_PLAYER_LIST)
        Property.INSTANCE.removeValue("authv4.agreement_is_sent_before_login")
        Property.INSTANCE.writeProperties()
    }

    fun reset() {
        // Signs out with a listener that ignores the result, so every signOut check still applies
        // and a rejected call stays silent.
        signOut(object : AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {}
        })
    }

    //멤버변수 초기화
    internal fun memoryReset() {
        // Clears the sign flags, the conflict player and the account's memory.
        // recentCustomSignInAuthKey, isSetup and isInProgressTerms are left as they are.
        isInProgressSign = false
        isAutoSignIn = false
        recentConflictPlayerInfo = null
        AuthV4Account.memoryReset()
    }

    fun onStart(activity: Activity) {}
    fun onStop(activity: Activity) {}

    /**
     * AuthV4CancelDialog is not one of the DoExit codes, so cancelling keeps the in-memory state.
     */
    fun onSetupCanceled() {
        onSetupFail(
            ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "")
        )
    }

    /**
     * A null list is ignored, which keeps the current permissions.
     */
    override fun setFacebookPermission(permission: List<String>?) {
        permission?.let { facebookPermission ->
            Configuration.setFacebookPermissionList(facebookPermission)
        }
    }

    override fun setup(setupListener: AuthV4.AuthV4SetupListener?) {
        // Returns at once. setupFlow runs on setupScope, and the outcome reaches the listener
        // later.
        setupScope.launch { setupFlow(setupListener) }
    }

    /**
     * Unlike setCheckProviderListener, a null listener is rejected here, so this method cannot
     * clear the stored listener.
     */
    override fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?) {
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null")
            return
        }

        checkProviderListener = listener
    }

    fun setCheckProviderListener(checkProviderListener: AuthV4.AuthV4CheckProviderListener?) {
        this.checkProviderListener = checkProviderListener
    }

    fun setRecentConflictPlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        recentConflictPlayerInfo = playerInfo
    }

    override fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        // Logs out the conflict provider after the checks: listener, setup, in progress, signed
        // in, then a non-guest conflict player that has a provider. Rejections go through
        // Android.runOnMainThread, and AuthV4LogoutListener reports the logout result.
        LoggerImpl.i(AuthV4.TAG, "resolveConflict")
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        // The conflict state is copied into locals at the start, so later changes to the fields do
        // not affect this call.
        val recentConflictPlayerInfo = recentConflictPlayerInfo
        val recentCustomSignInAuthKey = recentCustomSignInAuthKey

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[resolveConflict] AuthV4ResolveConflictListener is null.")
            return

        } else if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Need AuthV4 setup first.")
            val result = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                "[resolveConflict] Need AuthV4 setup first."
            )
            Android.runOnMainThread {
                notifyResolveConflict(fApiName, result, listener)
            }
            return

        } else if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Sign is already in progress.")

            val result = ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                "[resolveConflict] Sign is already in progress."
            )

            Android.runOnMainThread {
                notifyResolveConflictInProgress(fApiName, result, listener)
            }
            return

        } else if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Need sign in first.")

            val result = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                "[resolveConflict] Need sign in first."
            )

            Android.runOnMainThread {
                notifyResolveConflictNeedSignIn(fApiName, result, listener)
            }
            return
        }

        val conflictPlayerInfo = recentConflictPlayerInfo
        // A guest conflict player counts as no conflict.
        if (conflictPlayerInfo == null || conflictPlayerInfo.isGuest()) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Conflict PlayerInfo is null.")

            val result = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidConflictInfo,
                "[resolveConflict] Conflict PlayerInfo is null."
            )

            Android.runOnMainThread {
                notifyResolveConflictNoConflictPlayer(fApiName, result, listener)
            }
            return
        }

        // With no custom key, the first standard provider of the conflict player is used, and with
        // a custom key, the first custom provider. The map's iteration order decides which one is
        // first.
        val conflictProviderInfo: AuthV4.ProviderInfo? = if (recentCustomSignInAuthKey.isNullOrBlank())
            conflictPlayerInfo.getProviderInfoData().values.firstOrNull()
        else
            conflictPlayerInfo.getCustomProviderInfoData().values.firstOrNull()

        if (conflictProviderInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Conflict ProviderInfo is null. ")
            val result = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidConflictInfo,
                "[resolveConflict] Conflict ProviderInfo is null. "
            )

            Android.runOnMainThread {
                notifyResolveConflictNoConflictProvider(fApiName, result, listener)
            }
            return
        }
        val provider = conflictProviderInfo.providerType

        // The flag is set before the adapter lookup, and the no-adapter branch clears it again
        // right away.
        isInProgressSign = true
        val providerAdapter = AuthV4ProviderAdapter.getInstance(provider)
        if (providerAdapter != null) { // Logout
            providerAdapter.logout(
                AuthV4LogoutListener(
                    provider,
                    fApiName,
                    listener
                )
            )
        } else {
            // With no adapter there is nothing to log out, so the conflict is treated as resolved:
            // the conflict state is cleared and success is reported.
            val internalResult = "[resolveConflict] $provider Success (not instance)"

            LoggerImpl.w(AuthV4.TAG, internalResult)

            this.recentConflictPlayerInfo = null
            this.recentCustomSignInAuthKey = null

            isInProgressSign = false
            val result = ResultAPI(0, ResultAPI.Code.Success, internalResult)
            Android.runOnMainThread {
                notifyResolveConflictSignOut(fApiName, result, listener)
            }
        }

    }


    override fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        // The checks match resolveConflict, with failures reported through onSignInFinish. The
        // path depends only on whether the chosen id equals the current player's: with current
        // player 100, choosing 100 binds, while 200 or any other id switches to the conflict
        // provider.
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        val recentConflictPlayerInfo = recentConflictPlayerInfo
        val recentCustomSignInAuthKey = recentCustomSignInAuthKey

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[selectConflict] AuthV4SignInListener is null.")
            return

        } else if (!isSetup) {
            val message = "[selectConflict] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, message)

            onSignInFinish(
                signInResult = ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    message
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
            return
        } else if (isInProgressSign) {
            val message = "[selectConflict] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, message)

            onSignInFinish(
                signInResult = ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    message
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
            return

        } else if (playerInfo == null) {
            val message = "[selectConflict] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, message)

            onSignInFinish(
                signInResult = ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    message
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        val conflictPlayerInfo = recentConflictPlayerInfo
        if (conflictPlayerInfo == null || conflictPlayerInfo.isGuest()) {
            val message = "[selectConflict] Conflict PlayerInfo is null."
            LoggerImpl.w(AuthV4.TAG, message)

            onSignInFinish(
                signInResult = ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    message
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        val conflictProviderInfo: AuthV4.ProviderInfo? = if (recentCustomSignInAuthKey.isNullOrBlank())
            conflictPlayerInfo.getProviderInfoData().values.firstOrNull()
        else
            conflictPlayerInfo.getCustomProviderInfoData().values.firstOrNull()

        if (conflictProviderInfo == null) {
            val message = "[selectConflict] Conflict ProviderInfo is null. "
            LoggerImpl.w(AuthV4.TAG, message)

            onSignInFinish(
                signInResult = ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    message
                ),
                playerInfo = null,
                fApiName = fApiName,
                listener = listener
            )
            return
        }

        // isInProgressSign is set once every check passes and stays set through the bind or
        // switch.
        isInProgressSign = true
        // 현재 플레이어를 선택하면 충돌 계정을 연동하고, 아니면 충돌 플레이어로 전환
        if (playerInfo.getPlayerId() == selectedPlayerId)
            internalSelectConflictBind(
                playerInfo,
                conflictPlayerInfo,
                conflictProviderInfo,
                fApiName,
                listener
            )
        else
            internalSelectConflictSwitch(
                localPlayerInfo = playerInfo,
                conflictProviderInfo = conflictProviderInfo,
                customSignInAuthKey = recentCustomSignInAuthKey,
                fApiName = fApiName,
                listener = listener
            )
    }

    /**
     * Checks the listener, setup, in progress and sign-in, posting failures to the main looper,
     * then opens the adult confirmation screen. AdultConfirmCallback gets the player, API name and
     * listener.
     */
    override fun showAdultConfirm(listener: AuthV4.AuthV4AdultConfirmListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showAdultConfirm] AuthV4AdultConfirmListener is null")
            return
        }

        if (!isSetup) {
            val message = "[showAdultConfirm] need setup first"
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                message
            )

            mainLooperHandler.post {
                notifyAdultConfirm(fApiName, result, listener)
            }
            return
        }

        if (isInProgressSign) {
            val message = "[selectConflict] Sign is already in progress."
            LoggerImpl.w(AuthV4.TAG, message)
            val result = ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                message
            )

            mainLooperHandler.post {
                notifyAdultConfirmInProgress(fApiName, result, listener)
            }
            return
        }

        val playerInfo = AuthV4Account.playerInfo
        if (playerInfo == null) {
            val message = "[selectConflict] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, message)

            val result = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                message
            )

            mainLooperHandler.post {
                notifyAdultConfirmNeedSignIn(fApiName, result, listener)
            }
            return
        }

        // Uses the same intent flags as the inquiry screens: clear background and resize on
        // keyboard.
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        intent.putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            intent,
            AdultConfirmCallback(playerInfo, fApiName, listener)
        )
    }

    /**
     * No sign-in or in-progress check is made. With no player, hiveMemberInfo is null and the
     * screen opens directly.
     */
    override fun showChatbotInquiry(additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showChatbotInquiry] AuthV4ShowChatbotInquiryListener is null")
            return
        }

        if (!isSetup) {
            val message = "[showChatbotInquiry] Need AuthV4 setup first."
            LoggerImpl.w(AuthV4.TAG, message)

            val result = ResultAPI(
                -7,
                ResultAPI.Code.AuthV4NotInitialized,
                message
            )

            mainLooperHandler.post {
                notifyChatbotInquiry(fApiName, result, listener)
            }
            return
        }

        val hiveMemberInfo: AuthV4.ProviderInfo? = playerInfo?.getProviderInfoData()?.get(AuthV4.ProviderType.HIVE)

        val hiveMembershipSession = AuthV4ProviderHive.getMembershipSession()

        // If the player has a HIVE provider but no membership session is cached, the session is
        // fetched from the player info first. The inquiry then continues in
        // ChatbotMembershipCallback.
        if (hiveMemberInfo != null && hiveMembershipSession.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(
                playerInfo,
                ChatbotMembershipCallback(fApiName, additionalInfo, listener)
            )
        } else {
            internalShowChatbotInquiry(
                fApiName = fApiName,
                additionalInfo = additionalInfo,
                listener = listener
            )
        }
    }

    fun showConflictSelection(
        currentPlayerData: Map<String, Any>?,
        conflictPlayerData: Map<String, Any>?,
        listener: AuthV4.AuthV4SignInListener?,
    ) {
        // Checks run in order: listener, setup, in progress, signed in, stored conflict player, at
        // least one data map, conflict provider. Each failure is reported through onSignInFinish.
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        val fConflictPlayerInfo = recentConflictPlayerInfo
        val fCustomSignInAuthKey = recentCustomSignInAuthKey

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showConflictSelection] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Need AuthV4 setup first")
            onSignInFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[showConflictSelection] Need AuthV4 setup first",
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Sign is already in progress")
            onSignInFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    "[showConflictSelection] Sign is already in progress",
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Need sign in first.")
            onSignInFinish(
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    "[showConflictSelection] Need sign in first.",
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        // Unlike resolveConflict and selectConflict, a guest conflict player is accepted here.
        if (fConflictPlayerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Conflict PlayerInfo is null.")
            onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[showConflictSelection] Conflict PlayerInfo is null.",
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        if (currentPlayerData == null && conflictPlayerData == null) {
            LoggerImpl.w(
                AuthV4.TAG,
                "[showConflictSelection] currentPlayerData, conflictPlayerData is null.",
            )
            onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[showConflictSelection] currentPlayerData, conflictPlayerData is null.",
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        // provider
        val conflictProviderInfo =
            (
                if (fCustomSignInAuthKey.isNullOrBlank()) {
                    fConflictPlayerInfo.providerInfoData.values.firstOrNull()
                } else {
                    fConflictPlayerInfo.customProviderInfoData.values.firstOrNull()
                }
                )

        if (conflictProviderInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[showConflictSelection] Conflict ProviderInfo is null. ")
            onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "[showConflictSelection] Conflict ProviderInfo is null. ",
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        val providerType = conflictProviderInfo.providerType
        // The flag is set before the request is built. The JSON failure path reports through
        // onSignInFinish, which clears it.
        isInProgressSign = true

        // post data
        val did = HiveLifecycle.did
        val postData = JSONObject().putCommonInfo()
        try {
            var userJson: JSONObject? = null
            var conflictJson: JSONObject? = null

            // Each map is matched to a side by its player_id, whichever argument it came in, and a
            // map whose id matches neither player is ignored. For example, currentPlayerData with
            // player_id 200 fills conflictJson when the conflict player is 200. A missing or
            // non-Long player_id throws and is caught below.
            if (currentPlayerData != null) {
                val playerId = currentPlayerData["player_id"] as Long
                if (playerInfo.playerId == playerId) {
                    userJson = Android.mapToJSON(currentPlayerData) as JSONObject
                } else if (fConflictPlayerInfo.playerId == playerId) {
                    conflictJson = Android.mapToJSON(currentPlayerData) as JSONObject
                }
            }

            if (conflictPlayerData != null) {
                val playerId = conflictPlayerData["player_id"] as Long
                if (playerInfo.playerId == playerId) {
                    userJson = Android.mapToJSON(conflictPlayerData) as JSONObject
                } else if (fConflictPlayerInfo.playerId == playerId) {
                    conflictJson = Android.mapToJSON(conflictPlayerData) as JSONObject
                }
            }

            postData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            postData.put(HiveKeys.KEY_did, did)
            postData.put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            postData.put(HiveKeys.KEY_os_version, Android.osVersion)
            postData.put(HiveKeys.KEY_os_api_level, Android.osVersionCode.toString())
            postData.put(HiveKeys.KEY_os, Platform.platform)
            postData.put(HiveKeys.KEY_device_model, Android.deviceModel)
            postData.put(HiveKeys.KEY_country, Android.country)
            postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // view_id follows from which sides were filled. If neither side is filled, the code
            // throws, and the result becomes AuthV4JsonException.
            when {
                userJson != null && conflictJson != null -> postData.put(HiveKeys.KEY_view_id, "bs") // both
                userJson != null && conflictJson == null -> postData.put(HiveKeys.KEY_view_id, "bind")
                userJson == null && conflictJson != null -> postData.put(HiveKeys.KEY_view_id, "switch")
                else -> throw Exception("currentPlayerData and conflictPlayerData are invalid.")
            }
            // The data array puts the current player's entry before the conflict player's when
            // both exist.
            val dataArray = JSONArray()
            userJson?.let { dataArray.put(it) }
            conflictJson?.let { dataArray.put(it) }
            postData.put(HiveKeys.KEY_data, dataArray)
        } catch (e: Exception) {
            // The stack trace is printed only while logging is on.
            if (GalvivoConfiguration.useLog) {
                e.printStackTrace()
            }

            val errMessage = "[selectLogin] invalid post data: $e"
            LoggerImpl.w(AuthV4.TAG, errMessage)
            onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4JsonException,
                    errMessage,
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        // call
        // The serialized payload is handed to the UI launcher together with the provider type of
        // the conflicting account.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ShowConflictSelectionLauncher(postData.toString(), providerType, listener, fApiName),
        )
    }

    /**
     * Opens the device management module for the current account. When the module is missing, the
     * listener is called directly, without posting.
     */
    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        LoggerImpl.i("[showDeviceManagement] show")

        // The password check defaults to on under the under-13 age gate, for guests and when
        // nobody is signed in. A signed-in non-guest with no age gate gets false.
        val defaultCheckPwd =
            if (com.galvivo.core.Configuration.ageGateU13) {
                true
            } else {
                AuthV4Account.playerInfo?.isGuest ?: true
            }

        val deviceManagementModule =
            HiveModuleManager.getHiveModule<DeviceManagement>() ?: run {
                listener.onAuthV4ShowDeviceManagement(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.CommonLibraryMissing,
                        "HiveDeviceManagement",
                    ),
                )
                return
            }

        deviceManagementModule.show(
            HiveActivity.recentActivity,
            HiveLifecycle.account,
            defaultCheckPwd,
            ShowDeviceManagementLauncher(listener),
        )
    }

    /**
     * Only setup is checked. A player with a HIVE provider and no cached session fetches it first
     * through ShowInquiryMembershipLauncher, and anyone else, including no player at all, opens
     * the screen directly.
     */
    override fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showInquiry] AuthV4ShowInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showInquiry] Need AuthV4 setup first.")
            val result =
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[showInquiry] Need AuthV4 setup first.",
                )
            mainLooperHandler.post {
                listener.onAuthV4ShowInquiry(result)
            }
            return
        }

        val hiveProviderInfo: AuthV4.ProviderInfo? =
            playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        val fMembershipSession = AuthV4ProviderHive.getMembershipSession()
        if (hiveProviderInfo != null && fMembershipSession.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(
                playerInfo,
                ShowInquiryMembershipLauncher(fApiName, listener),
            )
        } else {
            internalShowInquiry(fApiName, listener)
        }
    }

    override fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showMyInquiry] AuthV4ShowMyInquiryListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showMyInquiry] Need AuthV4 setup first.")
            val result =
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[showMyInquiry] Need AuthV4 setup first.",
                )
            mainLooperHandler.post {
                listener.onAuthV4ShowMyInquiry(result)
            }
            return
        }

        // Unlike showInquiry, this screen needs a session. With none cached, a HIVE provider is
        // required to fetch one, and a player without it, or no player, gets
        // RESULT_CODE_HIVE_AUTHV4_NOT_MEMBER on the main looper.
        val fMembershipSession = AuthV4ProviderHive.getMembershipSession()
        if (fMembershipSession.isNullOrBlank()) {
            val hiveProviderInfo: AuthV4.ProviderInfo? =
                playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
            if (hiveProviderInfo != null) {
                AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(
                    playerInfo,
                    ShowMyInquiryMembershipLauncher(fApiName, listener),
                )
            } else {
                // 예외케이스
                mainLooperHandler.post {
                    listener.onAuthV4ShowMyInquiry(
                        ResultAPI(
                            AuthV4.AuthV4ErrorCode.RESULT_CODE_HIVE_AUTHV4_NOT_MEMBER,
                            ResultAPI.Code.CommonLibraryMissing,
                            "hive player have to sign in for showMyInquiry function.",
                        ),
                    )
                }
            }
        } else {
            internalShowMyInquiry(fApiName, listener)
        }
    }

    /**
     * Checks the listener, setup, sign-in and a positive player id, posting each failure to the
     * main looper.
     */
    override fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showProfile] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showProfile] Need AuthV4 setup first")
            val result =
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[showProfile] Need AuthV4 setup first",
                )
            mainLooperHandler.post {
                listener.onAuthV4ShowProfile(result)
            }
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[connect] Need sign in first.")
            val result =
                ResultAPI(
                    -9,
                    ResultAPI.Code.AuthV4NeedSignIn,
                    "[connect] Need sign in first.",
                )
            mainLooperHandler.post {
                listener.onAuthV4ShowProfile(result)
            }
            return
        }

        // Zero and negative ids are rejected. The target may be any positive id, not only the
        // signed-in player's.
        if (playerId <= 0) {
            val errMessage = "[showProfile] invalid player id - $playerId"
            LoggerImpl.w(AuthV4.TAG, errMessage)
            val result =
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidParamPlayerID,
                    errMessage,
                )
            mainLooperHandler.post {
                listener.onAuthV4ShowProfile(result)
            }
            return
        }

        val hiveProviderInfo: AuthV4.ProviderInfo? =
            playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]
        val fHiveUserToken = AuthV4ProviderHive.getUserToken()
        // Here the cached user token, not the membership session, decides whether the session is
        // fetched first. ShowProfileMembershipLauncher keeps the player and the target id.
        if (hiveProviderInfo != null && fHiveUserToken.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(
                playerInfo,
                ShowProfileMembershipLauncher(fApiName, playerInfo, playerId, listener),
            )
        } else {
            internalShowProfile(
                fApiName,
                HiveActivity.recentActivity,
                playerInfo,
                playerId,
                listener,
            )
        }
    }

    /**
     * Opens the sign-in screen only when nobody is signed in, either in memory or through a saved
     * session. Checks run in order: listener, setup, in progress, existing session.
     */
    fun showSignIn(listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showSignIn] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showSignIn] Need AuthV4 setup first")
            onSignInFinish(
                ResultAPI(
                    -7,
                    ResultAPI.Code.AuthV4NotInitialized,
                    "[showSignIn] Need AuthV4 setup first",
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[showSignIn] Sign is already in progress")
            onSignInFinish(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgress,
                    "[showSignIn] Sign is already in progress",
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        val sessionPlayerInfo = AuthV4Account.readPlayerInfo()
        if (sessionPlayerInfo != null || AuthV4Account.playerInfo != null) {
            LoggerImpl.w(
                AuthV4.TAG,
                "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first.",
            )
            onSignInFinish(
                ResultAPI(
                    -8,
                    ResultAPI.Code.AuthV4SessionExist,
                    "[showSignIn] Already sign in or Exist remain session. please SignOut or SignIn first.",
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        // The flag is set before the request is built. A JSON failure reports through
        // onSignInFinish, which clears it.
        isInProgressSign = true

        // post data
        val did = HiveLifecycle.did
        val postData = JSONObject().putCommonInfo()
        val agreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        // Stored agreed data that is blank or not a JSON array becomes null and is sent as
        // JSONObject.NULL, so the request still goes out with the key present.
        val agreedJsonArray: JSONArray? =
            try {
                if (!agreedData.isNullOrBlank()) {
                    JSONArray(agreedData)
                } else {
                    null
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "agreed data parse exception: $e")
                null
            }
        try {
            postData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            postData.put(HiveKeys.KEY_did, did)
            postData.put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            postData.put(HiveKeys.KEY_os_version, Android.osVersion)
            postData.put(HiveKeys.KEY_os_api_level, Android.osVersionCode.toString())
            postData.put(HiveKeys.KEY_os, Platform.platform)
            postData.put(HiveKeys.KEY_device_model, Android.deviceModel)
            postData.put(HiveKeys.KEY_country, Android.country)
            postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            postData.put(HiveKeys.KEY_agreement, agreedJsonArray ?: JSONObject.NULL)
        } catch (e: Exception) {
            val errMessage = "[showSignIn] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, errMessage)
            onSignInFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4JsonException,
                    errMessage,
                ),
                null,
                fApiName,
                listener,
            )
            return
        }

        // launching
        // The UI is launched on the most recent activity with the serialized payload.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ShowSignInLauncher(postData.toString(), fApiName, listener),
        )
    }

    /**
     * Checks the listener, setup and then the terms flag. The setup failure is posted to the main
     * looper, while the in-progress reply calls the listener directly.
     */
    fun showTerms(listener: AuthV4.AuthV4ShowTermsListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[showTerms] AuthV4ShowTermsListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[showTerms] Need AuthV4 setup first.")
            val result = ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[showTerms] Need AuthV4 setup first.")
            mainLooperHandler.post { listener.onAuthV4ShowTerms(result) }
            return
        }

        if (isInProgressTerms) {
            LoggerImpl.w(AuthV4.TAG, "[showTerms] is in progress.")
            val result = ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[showTerms] is in progress.")
            listener.onAuthV4ShowTerms(result)
            return
        }
        isInProgressTerms = true

        // This is the review URL stored by processAgreement. A missing value opens an empty URL.
        val reviewUrl = Property.INSTANCE.getValue("authv4.agreement_review_url") ?: ""
        LoggerImpl.d(AuthV4.TAG, "[showTerms] reviewUrl: $reviewUrl")
        HiveUiActivity.launch(HiveActivity.recentActivity, object : WebPageLifecycle(reviewUrl) {
            // Closing the page clears the flag and reports success, whatever the answer URI holds.
            override fun onClosed(answer: Uri?) {
                isInProgressTerms = false
                notifyTerms(fApiName, ResultAPI(), listener)
            }
        })
    }

    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, listener: AuthV4.AuthV4SignInListener?) {
        // Passes a null web token, so for GUEST the reCAPTCHA step runs inside signIn when the
        // module exists.
        signIn(providerType, null, listener)
    }

    @Synchronized
    fun signInWithAuthKey(authKey: String?, listener: AuthV4.AuthV4SignInListener?) {
        // Checks run in order: listener, setup, in progress, non-blank key, no saved session. Only
        // then is the flag set and the custom sign-in started with an empty player string.
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[signInWithAuthKey] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[signInWithAuthKey] Need AuthV4 setup first")
            onSignInFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[signInWithAuthKey] Need AuthV4 setup first"),
                null, fApiName, listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[signInWithAuthKey] Sign is already in progress")
            onSignInFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[signInWithAuthKey] Sign is already in progress"),
                null, fApiName, listener
            )
            return
        }

        if (authKey.isNullOrBlank()) {
            val message = "[signInWithAuthKey] this AUTH KEY is invalid. : $authKey"
            LoggerImpl.wL(AuthV4.TAG, message)
            LoggerImpl.wR(AuthV4.TAG, "[signInWithAuthKey] this AUTH KEY is invalid.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidParam, message),
                null, fApiName, listener
            )
            return
        }

        if (AuthV4Account.readPlayerInfo() != null) {
            LoggerImpl.w(AuthV4.TAG, "[signInWithAuthKey] Exist remain session. please SignOut first.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[signInWithAuthKey] Exist remain session. please SignOut first."),
                null, fApiName, listener
            )
            return
        }

        isInProgressSign = true

        internalCustomSignInProvider(authKey, "", fApiName, listener)
    }

    private fun processGamerId(authKey: String?, fApiName: String, listener: AuthV4.AuthV4SignInListener?) {
        LoggerImpl.i(AuthV4.TAG, "processGamerId(authKey)")

        // The flag is cleared in the callback before onSignInFinish runs, whatever the result.
        AuthV4Network.isGamerId(authKey) { result, playerInfo ->
            isInProgressSign = false
            onSignInFinish(result, playerInfo, fApiName, listener)
        }
    }

    @Synchronized
    fun disconnect(providerName: String?, listener: AuthV4.AuthV4DisconnectListener?) {
        // Checks run in order: listener, setup, non-blank name, in progress, signed in, provider
        // linked. Every rejection goes through onDisconnectFinish.
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[disconnect] AuthV4DisconnectListener is null.")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Need AuthV4 setup first.")
            onDisconnectFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[disconnect] Need AuthV4 setup first."),
                fApiName, listener
            )
            return
        }

        if (providerName.isNullOrBlank()) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] ProviderType is null.")
            onDisconnectFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, "[disconnect] ProviderType is null."),
                fApiName, listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Sign is already in progress.")
            onDisconnectFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[disconnect] Sign is already in progress."),
                fApiName, listener
            )
            return
        }

        if (playerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] Need sign in first.")
            onDisconnectFinish(
                ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "[disconnect] Need sign in first."),
                fApiName, listener
            )
            return
        }

        val providerType = AuthV4.ProviderType.getProviderType(providerName)

        // Known providers are looked up by type, custom providers by name.
        val providerInfo = if (providerType != null) {
             playerInfo.providerInfoData[providerType]
        } else {
            playerInfo.customProviderInfoData[providerName]
        }

        // A provider absent from the player's maps is reported as already disconnected.
        if (providerInfo == null) {
            LoggerImpl.w(AuthV4.TAG, "[disconnect] this provider type is already disconnected, connect first.")
            onDisconnectFinish(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4ProviderAlreadyDisconnected,
                    "[disconnect] this provider type is already disconnected, connect first."
                ), fApiName, listener
            )
            return
        }

        isInProgressSign = true

        AuthV4Network.disconnect(playerInfo, providerInfo) { result ->
            isInProgressSign = false
            onDisconnectFinish(result, fApiName, listener)
        }
    }

    /**
     * Checks the remaining session, then signs in with the given provider.
     */
    @Synchronized
    fun signIn(providerType: AuthV4.ProviderType, tokenFromWeb: String?, listener: AuthV4.AuthV4SignInListener?) {
        // Checks run in order: listener, setup, in progress, then the session rules below.
        val fApiName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[SignIn] AuthV4SignInListener is null")
            return
        }

        if (!isSetup) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Need AuthV4 setup first")
            onSignInFinish(
                ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, "[SignIn] Need AuthV4 setup first"),
                null, fApiName, listener
            )
            return
        }

        if (isInProgressSign) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Sign is already in progress")
            onSignInFinish(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, "[SignIn] Sign is already in progress"),
                null, fApiName, listener
            )
            return
        }

        val playerInfo = AuthV4Account.readPlayerInfo()

        // AUTO needs a saved session, and every other type needs none. For example, a saved player
        // with GOOGLE is rejected as AuthV4SessionExist, and AUTO with no saved player is rejected
        // as AuthV4SessionNotExist.
        if (playerInfo != null && providerType != AuthV4.ProviderType.AUTO) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Exist remain session. please SignOut first.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4SessionExist, "[SignIn] Exist remain session. please SignOut first."),
                null, fApiName, listener
            )
            return
        }

        if (playerInfo == null && providerType == AuthV4.ProviderType.AUTO) {
            LoggerImpl.w(AuthV4.TAG, "[SignIn] Does not exist remain session. please SignIn Provider.")
            onSignInFinish(
                ResultAPI(-1, ResultAPI.Code.AuthV4SessionNotExist, "[SignIn] Does not exist remain session. please SignIn Provider."),
                null, fApiName, listener
            )
            return
        }

        // The flag is set once all checks pass. The branch for a missing reCAPTCHA module clears
        // it again before reporting.
        isInProgressSign = true

        when (providerType) {
            AuthV4.ProviderType.GUEST -> {
                if (tokenFromWeb.isNullOrBlank()) {
                    // With the reCAPTCHA module present, guest sign-in waits for executeRecaptcha
                    // and uses the token it returns. The callback's first argument is ignored.
                    val googleRecaptcha = HiveModuleManager.getHiveModule<GoogleRecaptcha>()
                    googleRecaptcha?.apply {
                        executeRecaptcha { _, token -> internalSignInGuest(fApiName, token, listener) }
                    } ?: run {
                        // Without the reCAPTCHA module, guest sign-in goes on without a token unless reCAPTCHA is required.
                        if (isRecaptchaEnable()) {
                            LoggerImpl.w(AuthV4.TAG, "[reCAPTCHA] v3_app enabled, but Hive GoogleBase not contained")
                            isInProgressSign = false
                            onSignInFinish(
                                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveRecaptcha"),
                                null, fApiName, listener
                            )
                            return
                        }

                        internalSignInGuest(fApiName, null, listener)
                        LoggerImpl.w(AuthV4.TAG, "[reCAPTCHA] Google Provider is null.")
                    }
                } else {
                    // A token from the web page skips running reCAPTCHA here.
                    LoggerImpl.d(AuthV4.TAG, "[reCAPTCHA] Exist reCAPTCHA web token.")
                    internalSignInGuest(fApiName, tokenFromWeb, listener)
                }
            }
            // AUTO signs the saved player in again, online or offline, through
            // internalSignInPlayer.
            AuthV4.ProviderType.AUTO -> internalSignInPlayer(fApiName, listener)
            AuthV4.ProviderType.HIVE,
            AuthV4.ProviderType.FACEBOOK,
            AuthV4.ProviderType.GOOGLE,
            AuthV4.ProviderType.QQ,
            AuthV4.ProviderType.VK,
            AuthV4.ProviderType.WECHAT,
            AuthV4.ProviderType.SIGNIN_APPLE,
            AuthV4.ProviderType.HUAWEI,
            AuthV4.ProviderType.STEAM -> {
                signInProvider(fApiName, providerType, listener)
            }
            else -> {
                // Listed and unlisted types take the same path, and a type with no adapter fails
                // inside signInProvider.
                signInProvider(fApiName, providerType, listener)
            }
        }
    }


    /**
     * One agreement entry from the server list or from the agreement screen. It travels as a
     * Parcelable, but only ten fields are parceled: agreementExUrl and parameter are not written,
     * so a copy read back from a parcel has them null.
     */
    class Agreement : DataModel, Parcelable {
        var did: String? = null
        var country: String? = null
        var show: Boolean = false
        /**
         * Nullable because a parcel may hold a null or unknown view mode string.
         */
        var VIEWMODE: ViewMode? = null
        var type: String? = null
        var url: String? = null
        var groupCode: String? = null
        /**
         * Parsed entries get -1 when the server omits version, and 0 is only the field default.
         */
        var version: Int = 0
        var reviewUrl: String? = null
        var scheme: String? = null
        var agreementExUrl: String? = null
        var parameter: Map<String, String>? = null

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Changing one side
         * without the other shifts every later field.
         */
        constructor(parcel: Parcel) : super() {
            readFromParcel(parcel)
        }

        /**
         * The two value constructors differ only in agreementExUrl.
         */
        constructor(
            did: String?, country: String?, show: Boolean, VIEWMODE: ViewMode, type: String?, url: String?,
            groupCode: String?, version: Int, reviewUrl: String?, scheme: String?
        ) : super() {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
        }

        constructor(
            did: String?, country: String?, show: Boolean, VIEWMODE: ViewMode, type: String?, url: String?,
            groupCode: String?, version: Int, reviewUrl: String?, scheme: String?, agreementExUrl: String?
        ) : super() {
            this.did = did
            this.country = country
            this.show = show
            this.VIEWMODE = VIEWMODE
            this.type = type
            this.url = url
            this.groupCode = groupCode
            this.version = version
            this.reviewUrl = reviewUrl
            this.scheme = scheme
            this.agreementExUrl = agreementExUrl
        }

        enum class ViewMode(val value: String) {
            REQUIRE("require"),
            OPTION("option");

            companion object {
                /**
                 * A lookup table from the wire value, for example "require", to the enum.
                 * getViewMode returns null for unknown strings and for null.
                 */
                private val map = HashMap<String, ViewMode>()
                init {
                    for (VIEWMODE in values()) { map[VIEWMODE.value] = VIEWMODE }
                }

                fun getViewMode(key: String?): ViewMode? { return map[key] }
            }
        }

        private fun readFromParcel(source: Parcel) {
            did = source.readString()
            country = source.readString()
            // show is written as an int, 1 or 0, and any value other than 1 reads back as false.
            show = source.readInt() == 1
            // A null or unknown view mode string reads back as null.
            VIEWMODE = ViewMode.getViewMode(source.readString())
            type = source.readString()
            url = source.readString()
            groupCode = source.readString()
            version = source.readInt()
            reviewUrl = source.readString()
            scheme = source.readString()
        }

        /**
         * No file descriptors are parceled, so this returns 0.
         */
        override fun describeContents(): Int { return 0 }

        /**
         * agreementExUrl and parameter are not printed.
         */
        override fun toString(): String { return "Agreement : \n" +
                "  did: $did\n" +
                "  country: $country\n" +
                "  show: $show\n" +
                "  VIEWMODE: $VIEWMODE\n" +
                "  type: $type\n" +
                "  url: $url\n" +
                "  groupCode: $groupCode\n" +
                "  version: $version\n" +
                "  reviewUrl: $reviewUrl\n" +
                "  scheme: $scheme\n" }

        /**
         * The write order must match readFromParcel field for field.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(did)
            dest.writeString(country)
            dest.writeInt(if (show) 1 else 0)
            dest.writeString(VIEWMODE?.value)
            dest.writeString(type)
            dest.writeString(url)
            dest.writeString(groupCode)
            dest.writeInt(version)
            dest.writeString(reviewUrl)
            dest.writeString(scheme)
        }

        /**
         * Naming the companion CREATOR produces the static CREATOR field that Android's Parcelable
         * machinery looks up on the class.
         */
        companion object CREATOR : Parcelable.Creator<Agreement> {
            override fun createFromParcel(source: Parcel): Agreement { return Agreement(source) }
            override fun newArray(size: Int): Array<Agreement?> { return arrayOfNulls(size) }
        }
    }
}
