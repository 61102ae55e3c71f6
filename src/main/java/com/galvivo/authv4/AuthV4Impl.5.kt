package com.galvivo.authv4

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Permission.PermissionViewDataListener
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog.MaintenanceDialogType
import com.galvivo.auth.MaintenanceDialog.MaintenanceExtraButton
import com.galvivo.auth.MaintenanceDialog.MaintenanceModel
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.permission.PermissionImpl
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

// AuthV4의 메인 클래스. API 제공, 초기화, 로그인, 계정 연동 등 기본적인 기능을 제공.
@Suppress("unused")
object AuthV4Impl : HiveAuthV4 {
    @JvmField
    internal var isSetup = false //AuthV4.setup() 완료 여부
    @JvmField
    internal var isInProgressSign = false //AuthV4 Signin, Signout, Connect, Disconnect, Delete 처리 진행 중인지 확인해 중복 처리 막는 용도
    @JvmField
    internal var isAutoSignIn = false //세션 값을 가지고 자동 로그인했는지 확인
    @JvmField
    internal var recentConflictPlayerInfo: PlayerInfo? = null //connect에서 conflict 발생 시 필요한 playerInfo
    var checkProviderListener: AuthV4CheckProviderListener? = null
        private set
    var idpList = ArrayList<ProviderType>()
        private set
    @JvmField
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        // The caller name is read on the calling thread, before the asynchronous request starts.
        val apiName = LoggerImpl.getCallMethodName(2)

        PermissionImpl.requestPermissionViewData(object : PermissionViewDataCallback {
            override fun onPermissionViewDataCallback(
                resultApi: ResultAPI,
                permissionViewDataList: List<PermissionViewData>?
            ) {
                // A null list is passed on as null together with the original result, and is not
                // turned into an empty list.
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

    //connect api 사용할 때 필요한 메서드
    internal fun onConnectFinish(
        connectResult: ResultAPI,
        conflictPlayerInfo: PlayerInfo?,
        apiName: String,
        listener: AuthV4ConnectListener,
    ) {
        // Both flags are cleared before the listener is posted, so a new sign operation started
        // from inside the listener is not rejected as already in progress.
        isInProgressSign = false

        isAutoSignIn = false

        val handler = Handler(Looper.getMainLooper())
        // The listener always runs on the main looper, even when connect was called from a
        // background thread, and always after this method has returned.
        handler.post {
            LoggerImpl.log(LoggerImpl.LoggerLevel.FUNCTION, AuthV4.TAG, apiName, "")
            listener.onConnectFinish(connectResult, conflictPlayerInfo)
        }
    }

    //synchronized는 내부의 코드 처리 중 한 쓰레드가 접근하면 다른 쓰레드가 접근하지 못하게 만드는 설정
    @Synchronized
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        // The player info is read once, before any checks. Every later check and the login
        // callback use this snapshot.
        val playerInfo: PlayerInfo? = AuthV4Account.getPlayerInfo()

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
        // A null adapter means no login implementation exists for this provider type, which is
        // reported as CommonLibraryMissing.
        if (authV4ProviderAdapter == null) {
            val message = "[connect] this provider type is invalid. : $providerType"
            LoggerImpl.w(AuthV4.TAG, message)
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
            // The flag stays true until ConnectLoginCallback finishes and calls onConnectFinish,
            // which blocks other sign operations in the meantime.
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
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo: PlayerInfo? = AuthV4Account.getPlayerInfo()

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
            LoggerImpl.wL(AuthV4.TAG, message)
            // This log line leaves out the key value. The wL line and the result message above
            // include it.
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
        // The flag is set just before this call, so internalCustomConnect must end through
        // onConnectFinish to release it.
        internalCustomConnect(playerInfo, authKey, apiName, listener)
    }

    //해당 SNS 서버를 글로벌아이디에서 제거
    @Synchronized
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        // A null provider type is passed on as a null value. The overload that takes the value
        // does the validation.
        disconnect(providerType?.value, listener)
    }

    fun getMaintenanceModel(
        authV4MaintenanceInfo: AuthV4MaintenanceInfo,
        htmlMessage: String,
        maintenanceDialogType: MaintenanceDialogType
    ): MaintenanceModel {
        // The main action and each extra button action go through the same
        // getMaintenanceActionType mapping.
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

        val maintenanceModel = MaintenanceModel(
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
        return maintenanceModel
    }

    /**
     * This is not synchronized and does not touch isInProgressSign, so it can run alongside a sign
     * operation.
     */
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()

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
            // Error results are posted to the main looper, so the listener is never called before
            // getProfile returns.
            mainLooperHandler.post(
                Runnable {
                    onGetProfile(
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
                    onGetProfile(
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
                    onGetProfile(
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
        val playerInfo = AuthV4Account.getPlayerInfo()
        val authV4ProviderAdapter = AuthV4ProviderAdapter.getInstance(providerType)
        // The ref holds the friend list. ProviderFriendsCallback fills it, and the waiting thread
        // reads it after the latch opens.
        val ref = Ref.ObjectRef<ArrayList<Any>>()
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
                    onGetProviderFriendsList(
                        apiName,
                        resultApi,
                        listener,
                        providerType
                    )
                }
            )
            return
        }

        // The adapter check comes before the sign-in check, so a missing provider library is
        // reported even when no one is signed in.
        if (authV4ProviderAdapter == null) {
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] invalid ProviderType.")
            val resultApi = ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing,
                "[getProviderFriendsList] invalid ProviderType."
            )
            mainLooperHandler.post(
                Runnable {
                    onGetProviderFriendsList(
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
                    onGetProviderFriendsList(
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
        when (providerType) {
            ProviderType.FACEBOOK,
            ProviderType.VK -> {
                authV4ProviderAdapter.getFriends(
                    ProviderFriendsCallback(ref, listener, providerType, latch)
                )
                // The wait happens on a new thread, so the calling thread, which may be the main
                // thread, is not blocked.
                Thread(Runnable {
                    onProviderFriendsLoaded(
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
                // Unlike the other error paths, this result is delivered directly on the calling
                // thread and is not posted to the main looper.
                listener.onGetProviderFriendsList(resultApi, providerType, null)
            }
        }
    }

    fun isSetup(): Boolean {
        return isSetup
    }

    fun isAutoSignIn(): Boolean {
        return isAutoSignIn
    }

    //로그아웃
    @Synchronized
    fun signOut(listener: AuthV4SignOutListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playInfo: PlayerInfo? = AuthV4Account.getPlayerInfo()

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

        if (playInfo == null) {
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
        // isAutoSignIn must be read here, before it is cleared below. Otherwise every logout would
        // be logged as HIVE_SIGN_IN.
        if (isAutoSignIn == true) {
            AuthV4Logger.collectLoginEvent(
                AuthV4Logger.LoginMethod.AUTO_SIGN_IN,
                AuthV4Logger.LoginType.LOGOUT,
                playInfo.globalId,
                playInfo.idp
            )
        } else {
            AuthV4Logger.collectLoginEvent(
                AuthV4Logger.LoginMethod.HIVE_SIGN_IN,
                AuthV4Logger.LoginType.LOGOUT, playInfo.globalId,
                playInfo.idp
            )
        }
        // The logout event above uses the local playInfo, so clearing the stored player first
        // would not change what gets logged.
        AuthV4Account.setPlayerInfo(null)// clean all conn info
        isAutoSignIn = false

        // Success is reported only after the player info and the auto sign-in flag are cleared, so
        // the listener sees the signed-out state.
        onSignOutFinish(
            ResultAPI(
                AuthStatusCode.STATUS_SUCCESS.statusValue, ResultAPI.Code.Success,
                AuthStatusCode.STATUS_SUCCESS.statusMsg
            ), apiName, listener
        )
    }

    //playerDelete
    @Synchronized
    fun playerDelete(listener: AuthV4SignOutListener?) {
        val apiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()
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

        // The flag stays set until PlayerDeleteCallback reports through onSignOutFinish.
        isInProgressSign = true
        AuthV4Network.playerDelete(playerInfo, PlayerDeleteCallback(apiName, listener))
    }

    fun resetAgreement() {
        // All five agreement keys are removed in memory first, then written once with
        // writeProperties.
        Property.INSTANCE.removeValue("authv4.agreement_review_url")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_data")
        Property.INSTANCE.removeValue("authv4.agreement_agreed_ever")
        Property.INSTANCE.removeValue("authv4.agreement_sent_player_list")
        Property.INSTANCE.removeValue("authv4.agreement_is_sent_before_login")
        Property.INSTANCE.writeProperties()
    }

    fun reset() {
        // The result is ignored, so if setup has not run, a sign operation is in progress, or no
        // one is signed in, reset does nothing and says nothing.
        signOut(object : AuthV4SignOutListener {
            override fun onSignOutFinish(resultApi: ResultAPI?) {}
        })
    }

    //멤버변수 초기화
    internal fun memoryReset() {
        // Only in-memory state is cleared here. isSetup and stored properties stay as they are.
        isInProgressSign = false
        isAutoSignIn = false
        recentConflictPlayerInfo = null
        AuthV4Account.memoryReset()
    }

    fun onStart(activity: Activity) {}
    fun onStop(activity: Activity) {}

    private fun onSetupFail(resultApi: ResultAPI?) {
        mainLooperHandler.post(Runnable {
            // The listener is read when the post runs, not when onSetupFail is called, so a
            // listener set to null in between is skipped.
            if (checkProviderListener != null) {
                // resultApi must not be null, because the !! throws on the main thread.
                checkProviderListener!!.onCheckProviderList(resultApi!!)
            }
        })
        // This runs right after the callback is queued, so the state is already reset before the
        // listener runs.
        memoryReset()
    }

    fun onSetupCanceled() {
        onSetupFail(
            ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "")
        )
    }
}
