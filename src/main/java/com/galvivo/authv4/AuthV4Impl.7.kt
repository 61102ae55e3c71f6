package com.galvivo.authv4

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import org.json.JSONArray
import org.json.JSONObject

object AuthV4Impl : HiveAuthV4 {

    @JvmStatic
    private var isSetup = false

    @JvmStatic
    private var isInProgressSign = false

    @JvmStatic
    private var recentCustomSignInAuthKey: String? = null

    @JvmStatic
    private var recentConflictPlayerInfo: AuthV4.PlayerInfo? = null

    /**
     * Used to deliver listener results on the main thread.
     */
    @JvmStatic
    private val mainLooperHandler = Handler(Looper.getMainLooper())

    fun showConflictSelection(
        currentPlayerData: Map<String, Any>?,
        conflictPlayerData: Map<String, Any>?,
        listener: AuthV4.AuthV4SignInListener?,
    ) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo
        // The conflict info and custom key are read once at entry, so the checks and the post data
        // below see the same values.
        val fConflictPlayerInfo = recentConflictPlayerInfo
        val fCustomCid = recentCustomSignInAuthKey

        // With no listener there is nothing to report to, so the call returns without any result.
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

        // Either map may be null on its own, but at least one must be given.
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

        // провайдер
        val conflictProviderInfo =
            (
                if (fCustomCid.isNullOrBlank()) {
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
        // The in-progress flag is raised only after every validation above has passed, so those
        // early rejections leave it unset and a later call can still start.
        isInProgressSign = true

        // post data
        val did = HiveLifecycle.did
        val postData = JSONObject().putCI()
        try {
            var userJsonArray: JSONObject? = null
            var conflictJsonArray: JSONObject? = null

            if (currentPlayerData != null) {
                // A missing or non-Long "player_id" throws here, and the catch below reports it as
                // AuthV4JsonException rather than crashing.
                val playerId = currentPlayerData["player_id"] as Long
                // A map whose id matches neither the signed-in player nor the conflicting player
                // is silently dropped. If both maps carry the same id, the later one overwrites
                // the earlier.
                if (playerInfo.playerId == playerId) {
                    userJsonArray = Android.mapToJSON(currentPlayerData) as JSONObject
                } else if (fConflictPlayerInfo.playerId == playerId) {
                    conflictJsonArray = Android.mapToJSON(currentPlayerData) as JSONObject
                }
            }

            if (conflictPlayerData != null) {
                val playerId = conflictPlayerData["player_id"] as Long
                if (playerInfo.playerId == playerId) {
                    userJsonArray = Android.mapToJSON(conflictPlayerData) as JSONObject
                } else if (fConflictPlayerInfo.playerId == playerId) {
                    conflictJsonArray = Android.mapToJSON(conflictPlayerData) as JSONObject
                }
            }

            postData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            postData.put(HiveKeys.KEY_did, did)
            postData.put(HiveKeys.KEY_sdk_version, "4.25.2.2")
            postData.put(HiveKeys.KEY_os_version, Android.osVersion)
            postData.put(HiveKeys.KEY_os_api_level, Android.osVersionCode.toString())
            postData.put(HiveKeys.KEY_os, Platform.platform)
            postData.put(HiveKeys.KEY_device_model, Android.deviceModel)
            postData.put(HiveKeys.KEY_country, Android.country)
            postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
            // The view is chosen by which sides matched: both gives "bs", only the current player
            // gives "bind", and only the conflicting player gives "switch". If neither matched,
            // the throw is caught below, so passing two non-null but unmatched maps still fails.
            when {
                userJsonArray != null && conflictJsonArray != null -> postData.put(HiveKeys.KEY_view_id, "bs") // both
                userJsonArray != null && conflictJsonArray == null -> postData.put(HiveKeys.KEY_view_id, "bind")
                userJsonArray == null && conflictJsonArray != null -> postData.put(HiveKeys.KEY_view_id, "switch")
                else -> throw Exception("currentPlayerData and conflictPlayerData are invalid.")
            }
            // The current player's entry always precedes the conflicting player's entry in the
            // array.
            val dataArray = JSONArray()
            userJsonArray?.let { dataArray.put(it) }
            conflictJsonArray?.let { dataArray.put(it) }
            postData.put(HiveKeys.KEY_data, dataArray)
        } catch (e: Exception) {
            if (Configuration.useLog) {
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
        val str = postData.toString()
        // The serialized payload is handed to the UI launcher together with the provider type of
        // the conflicting account.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ShowConflictSelectionLauncher(str, providerType, listener, fApiName),
        )
    }

    fun showDeviceManagement(listener: AuthV4.AuthV4ShowDeviceManagementListener) {
        LoggerImpl.i("[showDeviceManagement] show")

        // Under the U13 age gate the password check always defaults on. Otherwise it follows guest
        // status, and it is also on when no player is signed in.
        val defaultCheckPwd =
            if (com.galvivo.core.Configuration.ageGateU13) {
                true
            } else {
                AuthV4Account.playerInfo?.isGuest ?: true
            }

        val deviceManagementModule =
            (HiveModuleManager.getHiveModule(DeviceManagement::class.java.name) as? DeviceManagement) ?: run {
                // This failure is reported directly on the calling thread, not posted through the
                // main looper.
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

    override fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?) {
        val fApiName = LoggerImpl.getCallMethodName(2)
        val playerInfo = AuthV4Account.playerInfo

        // A null listener ends the call silently, and no result is posted.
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
            // Posting to the main looper delivers the result on the main thread and after this
            // method returns, even when it is called from a background thread.
            mainLooperHandler.post {
                listener.onAuthV4ShowInquiry(result)
            }
            return
        }

        val hiveProviderInfo: AuthV4.ProviderInfo? =
            playerInfo?.providerInfoData?.get(AuthV4.ProviderType.HIVE)
        val fMembershipSession = AuthV4ProviderHive.getMembershipSession()
        // A membership session is fetched first only for a player linked to the HIVE provider who
        // has no session yet. Players without a HIVE link, or with no player at all, go straight
        // to the inquiry.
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

        val fMembershipSession = AuthV4ProviderHive.getMembershipSession()
        // Unlike showInquiry, a missing session is not tolerated here. A player without a HIVE
        // link gets a not-member error instead of the page.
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

        // Only zero and negative ids are rejected, so any positive id, including another player's,
        // is passed on.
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
        // The decision here uses the user token, not the membership session that the inquiry
        // methods check.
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

        // A stored session blocks sign-in even when no player is held in memory, and an in-memory
        // player blocks it even when nothing is stored.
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

        // The flag is raised before the post data is built, so a second call arriving meanwhile is
        // rejected as in progress.
        isInProgressSign = true

        // post data
        val did = HiveLifecycle.did
        val postData = JSONObject().putCI()
        // The agreement is stored as a JSON array string. A blank value or one that fails to parse
        // is only logged and becomes JSONObject.NULL below, so the key is always sent and sign-in
        // continues.
        val agreedData = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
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
            postData.put(HiveKeys.KEY_sdk_version, "4.25.2.2")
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
        val str = postData.toString()

        // The UI is launched on the most recent activity with the serialized payload.
        HiveUiActivity.launch(
            HiveActivity.recentActivity,
            ShowSignInLauncher(str, fApiName, listener),
        )
    }

}
