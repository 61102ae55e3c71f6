package com.galvivo.authv4

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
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
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.TAG
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.auth.MaintenanceDialog.OnDismissListener
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.EmulatorDetector
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.social.HiveGraph
import com.galvivo.ui.HiveUiActivity
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object AuthV4Impl : HiveAuthV4 {

    internal var recentConflictPlayerInfo: PlayerInfo? = null
    internal var recentCustomSignInAuthKey: String? = null
    internal var isAutoSignIn = false
    internal var isInProgressSetup = false
    internal var isInProgressSign = false
    internal var isInProgressTerms = false

    internal var isSetup = false

    /**
     * Each context gets its own SupervisorJob, so a failing child coroutine does not cancel the
     * other work started on that context.
     */
    internal val defaultDispatcher: CoroutineContext = Dispatchers.Default + SupervisorJob()
    internal val ioDispatcher: CoroutineContext = Dispatchers.IO + SupervisorJob()

    /**
     * Setup coroutines run on the default dispatcher context above and share its SupervisorJob.
     */
    private val setupScope = CoroutineScope(defaultDispatcher)

    internal var internalAuthV4SetupListener: AuthV4SetupListener? = null
    private var checkProviderListener: AuthV4CheckProviderListener? = null
    private var idpList = ArrayList<ProviderType>()

    // 메인 스레드에서 실행하기 위한 handler
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    const val AUTHV4_AGREEMENT_ACTION = "com.galvivo.authv4.AUTHV4_AGREEMENT"


    /**
     * The notify helpers below only log the result and forward it with a null payload, so they
     * serve only the paths that return no data.
     */
    private fun notifyBlacklistResult(
        fApiName: String,
        resultApi: ResultAPI,
        listener: AuthV4MaintenanceListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    private fun notifyBlacklistNeedSignIn(
        logmsg: String,
        fApiName: String,
        listener: AuthV4MaintenanceListener
    ) {
        // This always builds an AuthV4NeedSignIn result from the given message. No maintenance
        // info is passed with it.
        val resultApi = ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, logmsg)
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    private fun notifyMaintenanceResult(
        fApiName: String,
        resultApi: ResultAPI,
        listener: AuthV4MaintenanceListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultApi.toString())
        listener.onAuthV4Maintenance(resultApi, null)
    }

    private fun notifyProfileResultA(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onAuthV4GetProfile(resultAPI, null)
    }

    private fun notifyProfileResultB(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onAuthV4GetProfile(resultAPI, null)
    }

    private fun notifyProfileResultC(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4GetProfileListener
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onAuthV4GetProfile(resultAPI, null)
    }

    private fun notifyProviderFriendsA(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        providerType: ProviderType
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    private fun notifyProviderFriendsB(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        providerType: ProviderType
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    private fun notifyProviderFriendsC(
        fApiName: String,
        resultAPI: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        providerType: ProviderType
    ) {
        LoggerImpl.apiCallbackLog(TAG, fApiName, resultAPI.toString())
        listener.onGetProviderFriendsList(resultAPI, providerType, null)
    }

    internal fun internalConnect(
        localPlayerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        LoggerImpl.i(TAG, "[internalConnect]")
        // The connect result is handled by ConnectCallback, which receives the same player,
        // provider and listener.
        val callback = ConnectCallback(localPlayerInfo, provider, fApiName, listener)
        AuthV4Network.connect(localPlayerInfo, provider, callback)
    }

    private fun internalCustomConnect(
        localPlayerInfo: PlayerInfo,
        authKey: String,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        LoggerImpl.i(TAG, "[internalCustomConnect]")
        val callback = CustomConnectCallback(localPlayerInfo, fApiName, listener)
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

        // Every provider linked to the local player is logged out except the conflicting one.
        // Sign-in starts right after these logouts are issued, and nothing here waits for their
        // callbacks.
        for (providerType in localPlayerInfo.providerInfoData.keys) {
            if (providerType == conflictProviderInfo.providerType) {
                continue
            }
            val local = AuthV4ProviderAdapter.getInstance(providerType)
            if (local != null) {
                local.logout(ConflictSwitchLogoutCallback())
            }
        }
        // The stored conflict state is cleared before signing in again, so a later conflict
        // resolution cannot reuse stale data.
        recentConflictPlayerInfo = null
        recentCustomSignInAuthKey = null


        // auth key 값이 넘어온경우 custom login 호출 아니면 idp 로그인 호출
        if (customSignInAuthKey.isNullOrBlank()) {
            signInProvider(fApiName, conflictProviderInfo.providerType, listener)
        } else {
            internalCustomSignInProvider(customSignInAuthKey, "", fApiName, listener)
        }
    }

    internal fun createMaintenanceRunnable(
        index: Int,
        listItems: ArrayList<AuthV4MaintenanceInfo>,
        onDismissListener: OnDismissListener
    ): Runnable {
        LoggerImpl.i(
            TAG,
            "[Setup : $index. process Maintenance : create Maintenance Runnable]"
        )

        // The index and list are read when the runnable runs, not when it is created. The index
        // must therefore still be valid for listItems at that point.
        return Runnable {
            AppUpdate.launchAppUpdateFlow(
                AppUpdate.appUpdateType(listItems[index]),
                MaintenanceAppUpdateCallback(listItems, index, onDismissListener)
            )
        }
    }

    private fun getMaintenanceActionType(authV4MaintenanceActionType: AuthV4MaintenanceActionType): MaintenanceActionType {
        // This when is exhaustive with no else branch, so adding an AuthV4MaintenanceActionType
        // value fails to compile until it is mapped here.
        return when (authV4MaintenanceActionType) {
            AuthV4MaintenanceActionType.EXIT -> MaintenanceActionType.EXIT
            AuthV4MaintenanceActionType.TIMEOVER -> MaintenanceActionType.TIMEOVER
            AuthV4MaintenanceActionType.OPEN_URL -> MaintenanceActionType.OPEN_URL
            AuthV4MaintenanceActionType.DONE -> MaintenanceActionType.DONE
            AuthV4MaintenanceActionType.UNDEFINED -> MaintenanceActionType.UNDEFINED
        }
    }

    internal fun checkGDPRAgreement(playerInfo: PlayerInfo, callback: () -> Unit) {
        // The "GDPR" policy is requested for this player. The callback is passed through
        // GDPRAgreementCallback rather than called here.
        AuthV4Network.getPolicy(
            playerInfo,
            "GDPR",
            GDPRAgreementCallback(callback)
        )
    }

    internal fun checkEmulator() {

        // The last detected name and cause are cached in Property under "EmulatorDetector" and
        // "EmulatorCause". A client log is sent only when the result differs from this cache.
        // Nothing is sent when neither a cached name nor a detection exists.
        val cacheName = Property.INSTANCE.getValue("EmulatorDetector", "")
        val cacheCause = Property.INSTANCE.getValue("EmulatorCause", "")
        val recentActivity = HiveActivity.getRecentActivity()
        val emulatorDetector = EmulatorDetector(recentActivity)

        try {
            val result: EmulatorDetector.Emulator? = emulatorDetector.checkEmulator()

            // 에뮬레이터가 감지 되고 show log가 설정되어 있으면
            if (result != null && Configuration.getUseLog()) {
                Android.runOnMainThread(Runnable {
                    val emulatorName = result.emulatorName
                    val emulatorCause = result.cause
                    Android.copyToClipboard(recentActivity, "EmulatorDetector", emulatorCause)
                    val toast: Toast =
                        Toast.makeText(recentActivity, emulatorName, Toast.LENGTH_LONG)
                    toast.show()
                })
            }


            // First detection stores both the name and the cause, then sends them.
            if (cacheName.isEmpty() && result != null) {

                val newName = result.emulatorName
                val newCause = result.cause
                Property.INSTANCE.setValue("EmulatorDetector", newName)
                Property.INSTANCE.setValue("EmulatorCause", newCause)
                AnalyticsImpl.sendClientEmulatorBaseDataLog(newName, newCause)

            } else if (cacheName.isNotEmpty() && result == null) {
                Property.INSTANCE.setValue("EmulatorCause", "")
                AnalyticsImpl.sendClientEmulatorBaseDataLog(cacheName, "")
                Property.INSTANCE.setValue("EmulatorDetector", cacheName)


            } else if (cacheName.isNotEmpty() && result != null) {
                // For the same emulator, a log is sent only when the cause has changed.
                if (cacheName == result.emulatorName) {
                    if (cacheCause != result.cause) {
                        val newCause = result.cause
                        Property.INSTANCE.setValue("EmulatorCause", newCause)
                        AnalyticsImpl.sendClientEmulatorBaseDataLog(cacheName, newCause)
                    }
                } else {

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
            // This blocks the calling thread until the latch passed in reaches zero, so it must
            // not run on the main thread. If the wait is interrupted, it goes on with whatever
            // uids are present.
            getProviderFriendsListLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // When there are no uids, this returns without calling the listener at all.
        if (mUids.element.isEmpty()) {
            LoggerImpl.w(TAG, " Get Profile mUids is empty")
            return
        }

        val hiveIdpMap = HashMap<String, Long>()
        // This latch is sized to the uid count, so three uids need three countdowns before the
        // result is delivered. Each GetIdpUidCallback receives it.
        val latch = CountDownLatch(mUids.element.size)
        // A shared one-count latch makes each getIdpUid request wait on the previous one, so the
        // requests run one at a time rather than in parallel.
        AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)

        for (i in mUids.element.indices) {
            LoggerImpl.iL(TAG, " RUN Intenal playerGetIdpUid $i")
            LoggerImpl.iR(TAG, " RUN Intenal playerGetIdpUid")
            AuthV4Network.getIdpUid(
                localPlayerInfo, providerType, mUids.element[i], GetIdpUidCallback(
                    hiveIdpMap, fApiName,
                    latch
                )
            )

            // 동기 처리
            try {
                AuthV4Network.GetIdpUidCountDown.loopLatch?.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            // instance new latch
            if (i < mUids.element.size) {
                AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
            }
        }

        try {
            LoggerImpl.w(TAG, " playerGetIdpUid aWait Global? Latch ")
            latch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // The result is always reported as success, carrying whatever entries the callbacks put
        // into hiveIdpMap.
        listener.onGetProviderFriendsList(ResultAPI(), providerType, hiveIdpMap)
    }

    internal fun internalShowChatbotInquiry(
        fApiName: String,
        additionalInfo: String,
        listener: AuthV4ShowChatbotInquiryListener
    ) {

        // The membership session is added as default graph data only when one exists. It is set
        // before the UI launches, so the inquiry page can read it.
        AuthV4ProviderHive.getMembershipSession()?.let {
            HiveGraph.addDefaultData("peppermint", it)
        }

        val intent = Intent()
        // Each inquiry screen opens with a clear background and resizes its window when the
        // keyboard appears.
        intent.putExtra("hive_ui_clear_background", true)
        intent.putExtra("hive_ui_activity_window_resize_on_keyboard", true)

        // This launches from the most recent activity, so an activity must be on record at call
        // time.
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(), intent,
            ShowChatbotInquiryCallback(additionalInfo, fApiName, listener)
        )
    }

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
}
