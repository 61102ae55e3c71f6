package com.galvivo.authv4

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.galvivo.AuthV4
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Platform
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.push.PushImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import org.json.JSONObject

class AuthV4Impl : HiveAuthV4 {
    companion object {
        /**
         * These are shared by every instance, so sign-in state is process-wide.
         */
        internal val mainLooperHandler: Handler = Handler(Looper.getMainLooper())
        internal var isInProgressSign = false
        internal var isAutoSignIn = false
    }

    internal fun internalShowProfile(fApiName: String, activity: Activity, playerInfo: AuthV4.PlayerInfo, targetPlayerId: Long, listener: AuthV4.AuthV4ShowProfileListener) {
        val did = HiveLifecycle.getDid()
        val userId = playerInfo.providerInfoData[AuthV4.ProviderType.HIVE]?.providerUserId
        val userToken = AuthV4ProviderHive.getUserToken()

        val jsonData = JSONObject()
        // JSONObject.put can throw (for example on a non-finite number). The listener then gets
        // AuthV4JsonException on the main thread, and no UI is launched.
        try {
            jsonData.put(KEY_appid, ConfigurationImpl.getAppId())
            jsonData.put(KEY_did, did)
            jsonData.put(KEY_sdk_version, "4.25.2.2")
            jsonData.put(KEY_os_version, Android.getOSVersion())
            jsonData.put(KEY_os_api_level, Android.getOSVersionCode().toString())
            jsonData.put(KEY_os, Platform.getPlatform())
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
            val errMsg = "[showProfile] invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, errMsg)
            val resultApi = ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, errMsg)
            // Listener callbacks are posted to the main looper, so they run on the main thread
            // even when this is called from elsewhere.
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                listener.onAuthV4ShowProfile(resultApi)
            }
            return
        }

        val data = jsonData.toString()
        val intent = Intent().apply {
            // The UI activity is asked to clear its background for the profile screen.
            this.putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(activity, intent, ShowProfileCallback(targetPlayerId, data, playerInfo, fApiName, listener))
    }

    internal fun internalSignInGuest(fApiName: String, recaptchaToken: String?, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG,"internalSignInGuest")
        AuthV4Network.signIn(recaptchaToken, SignInGuestCallback(fApiName, listener))
    }

    private fun internalSignInPlayer(fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG,"internalSignInPlayer")
        val playerInfo = AuthV4Account.readPlayerInfo()
        // Without saved player info, player sign-in fails at once with
        // AuthV4InvalidSavedPlayerInfo.
        if (playerInfo == null) {
            val resultApi = ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info.")
            onSignInFinish(resultApi, null, fApiName, listener)
            return
        }

        val signInPlayerId = Property.INSTANCE.getValue("authv4.sign_in_finish")
        // Offline sign-in needs all three: no network, offline mode enabled, and a stored
        // finished-sign-in marker equal to this player's id. It then reuses the saved player info
        // and token without any server call.
        if (!HiveLifecycle.getNetworkAvailable() && Configuration.isOfflineMode && signInPlayerId == playerInfo.playerId.toString()) {
            LoggerImpl.i(AuthV4.TAG, "[onSignInFinish. Activate Offline Mode.")
            AuthV4Account.writePlayerInfo(playerInfo)
            AuthV4Account.loadToken()
            // The progress flag is cleared and auto sign-in is set before the lifecycle hook runs,
            // so the hook sees the finished state.
            isInProgressSign = false
            isAutoSignIn = true
            HiveLifecycle.onSignIn(AuthV4Account.toHiveAccount())
            mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, ResultAPI().toString())
                listener.onAuthV4SignIn(ResultAPI(), playerInfo)
            }
            return
        }
        // The marker is cleared before the network sign-in, so an interrupted or failed attempt
        // cannot later qualify for the offline path.
        Property.INSTANCE.setValue("authv4.sign_in_finish", "")
        Property.INSTANCE.writeProperties()

        AuthV4Network.signInPlayer(playerInfo, SignInPlayerCallback(playerInfo, fApiName, listener))
    }

    internal fun internalSignInProvider(provider: AuthV4ProviderAdapter, player: String?, fApiName: String, listener: AuthV4.AuthV4SignInListener) {
        LoggerImpl.i(AuthV4.TAG,"internalSignInProvider")
        AuthV4Network.signInIdp(provider, player, SignInProviderCallback(provider, fApiName, listener))
    }

    private fun isRecaptchaEnable(): Boolean {
        // The result is true only if the top-level flag is "1" and some list entry has type
        // "v3_app" with its own flag "1". A missing config or any parse error gives false.
        Configuration.metaData?.also { metaData ->
            try {
                if (metaData.optString("is_recaptcha") == "1") {
                    metaData.optJSONArray("recaptcha_info_list")?.also { list ->
                        for (i in 0 until list.length()) {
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
        // When agreement is determined by the base account, an agreement failure does not fail
        // setup.
        if (!ConfigurationImpl.isAgreementDetermineBaseAccount) {
            onSetupFail(resultAPI)
        }
    }

    private fun onAgreementFinish(agreedDataArray: JSONArray, continuation: CancellableContinuation<Boolean>) {
        LoggerImpl.i(AuthV4.TAG, "[Setup. save privacy list (age_gate_u13) & initialize 3rd party tracker]")

        HiveLifecycle.onAgreement()

        // 계약 동의 정보를 age_gate_u13 정보를 저장함.
        var schemeStr: String? = null
        val country = ConfigurationImpl.getHiveCountry()
        for (i in 0 until agreedDataArray.length()) {
            val agreement = agreedDataArray.optJSONObject(i)
            // Only the first "terms" entry whose country matches the Hive country supplies the
            // scheme. Entries for other countries never affect the age gate or privacy list.
            if (agreement != null && agreement.optString("type") == "terms" && agreement.optString("country") == country) {
                schemeStr = agreement.optString("scheme")
                break
            }
        }
        // A missing or blank scheme skips age gate and privacy handling, but the continuation
        // below is still resumed.
        if (schemeStr != null && !schemeStr.isBlank()) {
            try {
                val agreementStr = Uri.parse(schemeStr).getQueryParameter("agreement")
                        ?.let { param -> StringUtil.toBase64Decode(param.toByteArray(), Base64.CRLF) }
                        ?.let { String(it) }

                // A scheme without an "agreement" query parameter throws here. The catch below
                // only logs it, leaving the age gate and hardware id flags unchanged.
                val agreementObj = JSONObject(agreementStr
                        ?: throw Exception("onAgreementFinish, Query Parameter 'agreement' is empty."))
                LoggerImpl.dL(AuthV4.TAG, "[Setup. Agreement Scheme ($country) ] : \n" + agreementObj.toString(4) + "\n")
                LoggerImpl.dR(AuthV4.TAG, "[Setup. Agreement Scheme ($country) ]")

                // age gate
                val item = agreementObj.optJSONObject("item")
                // The age gate is only ever switched on here, never cleared.
                if (item != null && item.optInt("age_gate_u13") == 1) {
                    ConfigurationImpl.setAgeGateU13(true)
                }

                // Each hardware id flag defaults to false when its key is absent from
                // privacy_list.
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

        // Only an active continuation is resumed. A cancelled or already resumed one is left
        // alone, so a second resume cannot throw.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(true))
        }
    }

    // Finishes the agreement step without showing the agreement screen.
    private fun onAgreementNotShowFinish(continuation: CancellableContinuation<Boolean>) {
        val agreedDataArray = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                .let { if (it.isNullOrBlank()) JSONArray() else try { JSONArray(it) } catch (e: Exception) { JSONArray() }}
        onAgreementFinish(agreedDataArray, continuation)
    }

    internal fun onAgreementUiResult(agreementList: ArrayList<Agreement>?, continuation: CancellableContinuation<Boolean>) {
        LoggerImpl.d(AuthV4.TAG, "[Setup. on agreement result & finish}")
        val agreedDataArray = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
                .let { if (it.isNullOrBlank()) JSONArray() else try { JSONArray(it) } catch (e: Exception) { JSONArray() }}

        if (agreementList != null) {
            try {
                var newAgreed = false
                agreementList.forEach {
                    LoggerImpl.dL(AuthV4.TAG, "[onAgreementResult] $it")

                    // Entries with both type and scheme blank are ignored.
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

                    var updated = false
                    for (i in 0 until agreedDataArray.length()) {
                        val agreedData = agreedDataArray.optJSONObject(i)
                        // An existing entry is replaced in place. "terms" entries are matched by
                        // type and country, so each country keeps its own terms record. Other
                        // types are matched by type alone.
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
                    // With no match the entry is appended. Any processed entry therefore sets
                    // newAgreed.
                    if (!updated) {
                        newAgreed = true
                        agreedDataArray.put(jsonObject)
                    }

                    // check push scheme
                    try {
                        // A bad push scheme is logged per entry and does not stop the remaining
                        // agreements from being merged.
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

                // The merged list is saved only when something changed. The sent-player list and
                // the sent-before-login flag are reset along with it.
                if (agreedDataArray.length() > 0 && newAgreed) {
                    Property.INSTANCE.setValue("authv4.agreement_agreed_data", agreedDataArray.toString())
                    Property.INSTANCE.setValue("authv4.agreement_sent_player_list", "")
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

        // This flag is recorded even when agreementList is null or the merge threw.
        Property.INSTANCE.setValue("authv4.agreement_agreed_ever", "true")
        Property.INSTANCE.writeProperties()

        onAgreementFinish(agreedDataArray, continuation)
    }

    internal fun onCheckProviderFinish(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?, fApiName: String, listener: AuthV4.AuthV4CheckProviderListener?) {
        LoggerImpl.iL(AuthV4.TAG, "onConnectFinish - \nresult: $result\nproviderInfo: $providerInfo")
        LoggerImpl.iL(AuthV4.TAG,"onConnectFinish")
        mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener?.onDeviceProviderInfo(result, providerInfo)
        }
    }

}
