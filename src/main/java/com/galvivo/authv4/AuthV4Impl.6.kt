package com.galvivo.authv4

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.k0_2
import kotlinx.coroutines.launch

/**
 * Process-wide sign-in state. isInProgressSign is shared by resolveConflict, selectConflict and
 * showAdultConfirm, so only one of these flows runs at a time.
 */
object AuthV4Impl : HiveAuthV4 {
    private val setupScope = k0_2.a(defaultDispatcher)

    /**
     * [setup] 을 이미 호출했는지 확인하는 변수
     * */
    internal var isSetup = false

    /**
     * [signIn]을 한 번 호출한 후 콜백이 오기 전까지 추가로 호출하면 다시 콜백을 주는 로직이 실행되어야 함
     * */
    internal var isInProgressSign: Boolean = false

    /**
     * [AuthV4CheckProviderListener] Listener
     * */
    private var checkProviderListener: AuthV4.AuthV4CheckProviderListener? = null

    /**
     * 콜백을 호출할 수 있는 핸들러
     * */
    internal val mainLooperHandler = Handler(Looper.getMainLooper())

    /**
     * 충돌 발생한 최신 [PlayerInfo] 정보
     * */
    internal var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null

    /**
     * 충돌 발생한 최신 [customSignInAuthKey] 정보
     * */
    internal var recentCustomSignInAuthKey: String? = null

    /**
     * A null list is ignored, and the previously configured permissions stay in place.
     */
    override fun setFacebookPermission(permission: List<String>?) {
        permission?.let { facebookPermission ->
            Configuration.setFacebookPermissionList(facebookPermission)
        }
    }

    /**
     * Returns at once. The setup work runs in setupScope, and isSetup stays false until that work
     * sets it, so calls made right after setup() may still be rejected as not initialized.
     */
    override fun setup(setupListener: AuthV4.AuthV4SetupListener?) {
        setupScope.launch(
            block = setupBlock(setupListener)
        )
    }

    /**
     * A null listener is rejected and the current listener is kept. Use setCheckProviderListener
     * to clear it.
     */
    override fun setProviderChangedListener(listener: AuthV4.AuthV4CheckProviderListener?) {
        if (listener == null) {
            LoggerImpl.e(AuthV4.TAG, "[setProviderChangedListener] AuthV4SignInListener is null")
            return
        }

        checkProviderListener = listener
    }

    /**
     * Accepts null, which removes the current listener.
     */
    fun setCheckProviderListener(checkProviderListener: AuthV4.AuthV4CheckProviderListener?) {
        this.checkProviderListener = checkProviderListener
    }

    fun setRecentConflictPlayerInfo(playerInfo: AuthV4.PlayerInfo) {
        recentConflictPlayerInfo = playerInfo
    }

    override fun resolveConflict(listener: AuthV4.AuthV4ResolveConflictListener?) {
        LoggerImpl.i(AuthV4.TAG, "resolveConflict")
        // The caller name is taken before any check, so every callback, rejections included,
        // reports it.
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()
        // The fields are read once into locals so every check below sees the same values. Lines
        // that must clear the shared fields use "this." because these locals shadow them.
        val recentConflictPlayerInfo = recentConflictPlayerInfo
        val recentCustomSignInAuthKey = recentCustomSignInAuthKey

        // Checks run in a fixed order: listener, setup, sign in progress, signed-in player,
        // conflict info. A null listener gets only a log line and no callback. Every other
        // rejection answers the listener on the main thread.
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
                listener.onResult(fApiName, result)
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
                listener.onResult(fApiName, result)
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
                listener.onResult(fApiName, result)
            }
            return
        }

        val conflictPlayerInfo = recentConflictPlayerInfo
        // A guest conflict player is rejected the same way as a missing one.
        if (conflictPlayerInfo == null || conflictPlayerInfo.isGuest()) {
            LoggerImpl.w(AuthV4.TAG, "[resolveConflict] Conflict PlayerInfo is null.")

            val result = ResultAPI(
                -1,
                ResultAPI.Code.AuthV4InvalidConflictInfo,
                "[resolveConflict] Conflict PlayerInfo is null."
            )

            Android.runOnMainThread {
                listener.onResult(fApiName, result)
            }
            return
        }

        // A non-blank custom auth key selects the custom provider map. Otherwise the standard map
        // is used. A key of "  " counts as blank. Only the first entry of the chosen map is used.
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
                listener.onResult(fApiName, result)
            }
            return
        }
        val provider = conflictProviderInfo.providerType

        // The flag is set before the logout starts, so a second call made while the logout is
        // pending gets AuthV4InProgress.
        isInProgressSign = true
        val providerAdapter = AuthV4ProviderAdapter.getInstance(provider)
        // If the provider has no adapter instance, nothing is logged out. The call is reported as
        // success, and the conflict state and flag are cleared here.
        if (providerAdapter != null) { // Logout
            providerAdapter.logout(
                AuthV4LogoutListener(
                    provider,
                    fApiName,
                    listener
                )
            )
        } else {
            val internalResult = "[resolveConflict] $provider Success (not instance)"

            LoggerImpl.w(AuthV4.TAG, internalResult)

            this.recentConflictPlayerInfo = null
            this.recentCustomSignInAuthKey = null

            isInProgressSign = false
            val result = ResultAPI(0, ResultAPI.Code.Success, internalResult)
            Android.runOnMainThread {
                listener.onResult(fApiName, result)
            }
        }

    }


    /**
     * Uses the same checks and order as resolveConflict. Rejections go through onSignInFinish with
     * a null player instead of a direct callback.
     */
    override fun selectConflict(selectedPlayerId: Long, listener: AuthV4.AuthV4SignInListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()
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

        // The flag is set before branching, so both the bind path and the switch path start with
        // it raised.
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

            // The result is queued on the main looper rather than delivered in this call.
            mainLooperHandler.post {
                listener.onResult(fApiName, result)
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
                listener.onResult(fApiName, result)
            }
            return
        }

        // Sign-in is checked after setup and the in-progress flag. The UI is launched only for a
        // signed-in player.
        val playerInfo = AuthV4Account.getPlayerInfo()
        if (playerInfo == null) {
            val message = "[selectConflict] Need sign in first."
            LoggerImpl.w(AuthV4.TAG, message)

            val result = ResultAPI(
                -9,
                ResultAPI.Code.AuthV4NeedSignIn,
                message
            )

            mainLooperHandler.post {
                listener.onResult(fApiName, result)
            }
            return
        }

        // These extras are read by HiveUiActivity when it shows the adult confirmation screen.
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        intent.putExtra("hive_ui_activity_window_resize_on_keyboard", true)
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            intent,
            adultConfirmCallback(playerInfo, fApiName, listener)
        )
    }

    /**
     * There is no sign-in or in-progress check here. A null player is allowed and goes straight to
     * internalShowChatbotInquiry.
     */
    override fun showChatbotInquiry(additionalInfo: String, listener: AuthV4.AuthV4ShowChatbotInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.getPlayerInfo()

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
                listener.onResult(fApiName, result)
            }
            return
        }

        val hiveMemberInfo: AuthV4.ProviderInfo? = playerInfo?.getProviderInfoData()?.get(AuthV4.ProviderType.HIVE)

        val hiveMembershipSession = AuthV4ProviderHive.getMembershipSession()

        // If the player has a HIVE provider but no membership session is cached, the session is
        // fetched from the player info first. The inquiry then continues in
        // chatbotMembershipCallback.
        if (hiveMemberInfo != null && hiveMembershipSession.isNullOrBlank()) {
            AuthV4ProviderHive.getMembershipSessionFromPlayerInfo(
                playerInfo,
                chatbotMembershipCallback(fApiName, additionalInfo, listener)
            )
        } else {
            internalShowChatbotInquiry(
                fApiName = fApiName,
                additionalInfo = additionalInfo,
                listener = listener
            )
        }
    }
}
