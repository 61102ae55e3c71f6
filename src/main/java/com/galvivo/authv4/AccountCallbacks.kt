package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.core.HiveKeys
import com.galvivo.core.webview.HiveWebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.HiveActivity
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

// The callbacks of the account APIs (connect, conflicts, profiles, friends, delete, checks) and
// of the SDK's screens, each handing its answer back to AuthV4Impl or to the game's listener.

/** A connect's answer: on success the provider is linked to the player, then connect finishes. */
internal class ConnectCallback(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val provider: AuthV4ProviderAdapter,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener?,
) : (ResultAPI, AuthV4.PlayerInfo?) -> Unit {
    override fun invoke(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) {
        if (result.isSuccess) {
            val account = provider.myProviderInfo
            localPlayerInfo.providerInfoData[account.providerType] = AuthV4.ProviderInfo(account.providerType, account.providerUserId)
            AuthV4Account.writePlayerInfo(localPlayerInfo)
        } else if (conflictPlayer != null) {
            AuthV4Impl.recentConflictPlayerInfo = conflictPlayer
            AuthV4Impl.recentCustomSignInAuthKey = null
        }
        AuthV4Impl.onConnectFinish(result, conflictPlayer, fApiName, listener)
    }
}

/** A custom key's connect: on a conflict the key is kept, so the conflict resolves with it. */
internal class CustomConnectCallback(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val authKey: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ConnectListener?,
) : (ResultAPI, AuthV4.PlayerInfo?) -> Unit {
    override fun invoke(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) {
        if (result.isSuccess) {
            AuthV4Account.writePlayerInfo(localPlayerInfo)
        } else if (conflictPlayer != null) {
            AuthV4Impl.recentConflictPlayerInfo = conflictPlayer
            AuthV4Impl.recentCustomSignInAuthKey = authKey
        }
        AuthV4Impl.onConnectFinish(result, conflictPlayer, fApiName, listener)
    }
}

/** After the IdP login of a connect, links that account to the signed-in player. */
internal class ConnectLoginCallback(
    private val providerType: AuthV4.ProviderType,
    private val playerInfo: AuthV4.PlayerInfo,
    private val adapter: AuthV4ProviderAdapter,
    private val apiName: String,
    private val listener: AuthV4.AuthV4ConnectListener,
) : AuthV4ProviderAdapter.AuthV4LoginListener {
    override fun getListener(): AuthV4ProviderAdapter.AuthV4LoginListener = this

    override fun onAuthV4LoginSuccess(playerInfo: AuthV4.PlayerInfo?) {
        AuthV4Impl.internalConnect(this.playerInfo, adapter, apiName, listener)
    }

    override fun onAuthV4LoginFail(resultAPI: ResultAPI) {
        AuthV4Impl.onConnectFinish(resultAPI, null, apiName, listener)
    }

    override fun onAuthV4LoginCancel() {
        AuthV4Impl.onConnectFinish(ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel, "[connect] $providerType login canceled"), null, apiName, listener)
    }
}

/** The provider logouts of a conflict switch: only logged, the switch goes on. */
internal class ConflictSwitchLogoutCallback : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        LoggerImpl.d(AuthV4.TAG, "[selectConflict] provider logout: $result")
    }
}

/** resolveConflict's provider logout: the conflict is dropped and the game told. */
internal class AuthV4LogoutListener(
    private val provider: AuthV4.ProviderType,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ResolveConflictListener,
) : AuthV4ProviderAdapter.ProviderLogoutListener {
    override fun onProviderLogoutListener(result: ResultAPI) {
        AuthV4Impl.recentConflictPlayerInfo = null
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$provider logout: $result")
            listener.onAuthV4ResolveConflict(result)
        }
    }
}

/** The profiles asked for, handed to the game's listener. */
internal class GetProfileCallback(
    private val playerInfo: AuthV4.PlayerInfo,
    private val apiName: String,
    private val listener: AuthV4.AuthV4GetProfileListener?,
) : (ResultAPI, ArrayList<AuthV4.ProfileInfo>?) -> Unit {
    override fun invoke(result: ResultAPI, profiles: ArrayList<AuthV4.ProfileInfo>?) {
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
            listener?.onAuthV4GetProfile(result, profiles)
        }
    }
}

/** One friend's player id, added to the map; each answer counts down both latches. */
internal class GetIdpUidCallback(
    private val hiveIdpMap: HashMap<String, Long>,
    private val fApiName: String,
    private val latch: CountDownLatch,
) : (ResultAPI, String, Long) -> Unit {
    override fun invoke(result: ResultAPI, providerUserId: String, playerId: Long) {
        if (result.isSuccess && playerId != 0L) hiveIdpMap[providerUserId] = playerId
        latch.countDown()
        AuthV4Network.GetIdpUidCountDown.loopLatch?.countDown()
    }
}

/**
 * The provider's friend list, handed over through [ref]. A failure or an empty list is answered
 * here, since no player ids are then looked up.
 */
internal class ProviderFriendsCallback(
    private val ref: Ref.ObjectRef<ArrayList<String>>,
    private val listener: AuthV4.AuthV4ProviderFriendsListener,
    private val providerType: AuthV4.ProviderType,
    private val latch: CountDownLatch,
) : AuthV4ProviderAdapter.ProviderFriendsListener {
    override fun onProviderFriendsListener(result: ResultAPI, friends: ArrayList<String>?) {
        ref.element = friends?.takeIf { result.isSuccess } ?: ArrayList()
        if (ref.element.isEmpty()) {
            AuthV4Impl.mainLooperHandler.post { listener.onGetProviderFriendsList(result, providerType, if (result.isSuccess) HashMap() else null) }
        }
        latch.countDown()
    }
}

/** A deleted player is signed out: its stored session goes too. */
internal class PlayerDeleteCallback(
    private val apiName: String,
    private val listener: AuthV4.AuthV4SignOutListener?,
) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        if (result.isSuccess) {
            AuthV4Account.removePlayerInfo()
            AuthV4Account.removeToken()
        }
        AuthV4Impl.isInProgressSign = false
        AuthV4Impl.onSignOutFinish(result, apiName, listener)
    }
}

/** A blacklist or maintenance check's answer: the notices are shown first when asked to. */
internal open class BlacklistCheckCallback(
    private val isShow: Boolean,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val fApiName: String,
) : (ResultAPI, ArrayList<AuthV4.AuthV4MaintenanceInfo>) -> Unit {
    override fun invoke(result: ResultAPI, notices: ArrayList<AuthV4.AuthV4MaintenanceInfo>) {
        val report = {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
            listener.onAuthV4Maintenance(result, notices)
        }
        if (!isShow || notices.isEmpty()) {
            AuthV4Impl.mainLooperHandler.post { report() }
            return
        }
        AuthV4Impl.mainLooperHandler.post(AuthV4Impl.createMaintenanceRunnable(0, notices, object : MaintenanceDialog.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface) = report()
            override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) = report()
        }))
    }
}

internal class MaintenanceCheckCallback(isShow: Boolean, fApiName: String, listener: AuthV4.AuthV4MaintenanceListener) :
    BlacklistCheckCallback(isShow, listener, fApiName)

/**
 * One maintenance notice, after the in-app update it may offer: when no update ran, the notice is
 * shown; closing it goes on to the next notice, and the last one's close or any button ends in
 * [onDismissListener].
 */
internal class MaintenanceAppUpdateCallback(
    private val listItems: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
    private val index: Int,
    private val onDismissListener: MaintenanceDialog.OnDismissListener,
) : (Boolean) -> Unit {
    override fun invoke(updating: Boolean) {
        if (updating) return
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                val model = AuthV4Impl.getMaintenanceModel(listItems[index], listItems[index].message ?: "", MaintenanceDialog.MaintenanceDialogType.MAINTENANCE)
                MaintenanceDialog(activity, model, object : MaintenanceDialog.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface) {
                        isCalledFinish = true
                        activity.finish()
                        if (index + 1 < listItems.size) {
                            AuthV4Impl.mainLooperHandler.post(AuthV4Impl.createMaintenanceRunnable(index + 1, listItems, onDismissListener))
                        } else {
                            onDismissListener.onDismiss(dialog)
                        }
                    }

                    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
                        isCalledFinish = true
                        activity.finish()
                        onDismissListener.onDismissWithButtonAction(dialog, buttonAction)
                    }
                }).show()
            }
        })
    }
}

/**
 * A web page of the SDK (inquiries, profile, sign-in selection, conflict selection, adult
 * confirmation, membership sign-in) in the SDK's WebView, posted [postData] (with the common
 * identifiers). The page answers by going to a `hive://` address, which closes the screen;
 * [onClosed] hears that address, or null when the page was closed without one (the back key).
 */
internal abstract class WebPageLifecycle(private val url: String, private val postData: String? = null) : OnActivityLifecycle() {
    private var answer: Uri? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        val webView = HiveWebView(activity)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = onPageAnswer(activity, request.url)

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = onPageAnswer(activity, Uri.parse(url))
        }
        activity.setContentView(webView)
        webView.postUrlWithCommonInfo(url, postData?.toByteArray())
    }

    private fun onPageAnswer(activity: Activity, uri: Uri): Boolean {
        if (uri.scheme != PAGE_SCHEME) return false
        answer = uri
        isCalledFinish = true
        activity.finish()
        return true
    }

    override fun onDestroy(activity: Activity) {
        val answer = answer
        AuthV4Impl.mainLooperHandler.post { onClosed(answer) }
    }

    abstract fun onClosed(answer: Uri?)

    companion object {
        const val PAGE_SCHEME = "hive"
    }
}

internal class ShowChatbotInquiryCallback(
    private val additionalInfo: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowChatbotInquiryListener,
) : WebPageLifecycle(UrlManager.AuthV4Web.chatbotInquiry, JSONObject().put("additional_info", additionalInfo).toString()) {
    override fun onClosed(answer: Uri?) = AuthV4Impl.notifyChatbotInquiry(fApiName, ResultAPI(), listener)
}

internal class ShowInquiryCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowInquiryListener,
) : WebPageLifecycle(UrlManager.AuthV4Web.inquiry) {
    override fun onClosed(answer: Uri?) = AuthV4Impl.notifyInquiry(fApiName, ResultAPI(), listener)
}

internal class ShowMyInquiryCallback(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowMyInquiryListener,
) : WebPageLifecycle(UrlManager.AuthV4Web.myInquiry) {
    override fun onClosed(answer: Uri?) = AuthV4Impl.notifyMyInquiry(fApiName, ResultAPI(), listener)
}

/** The profile page of [targetPlayerId], posted the signed-in player's [data]. */
internal class ShowProfileCallback(
    private val targetPlayerId: Long,
    private val data: String,
    private val playerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowProfileListener,
) : WebPageLifecycle(UrlManager.AuthV4Web.profile, JSONObject(data).put("target_player_id", targetPlayerId).toString()) {
    override fun onClosed(answer: Uri?) = AuthV4Impl.notifyProfile(fApiName, ResultAPI(), listener)
}

/** The adult confirmation page: a page answer confirms, a close without one cancels. */
internal class AdultConfirmCallback(
    private val playerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4AdultConfirmListener,
) : WebPageLifecycle(UrlManager.AuthV4Web.adultConfirm, JSONObject().put(HiveKeys.KEY_player_id.value, playerInfo.playerId).toString()) {
    override fun onClosed(answer: Uri?) {
        AuthV4Impl.isInProgressSign = false
        val result = if (answer != null) ResultAPI() else ResultAPI(-6, ResultAPI.Code.AuthV4Cancel, "adult confirm canceled")
        AuthV4Impl.notifyAdultConfirm(fApiName, result, listener)
    }
}

/** The conflict selection page: the player it picks (`player_id`) is selected, as selectConflict does. */
internal class ShowConflictSelectionLauncher(
    private val data: String,
    private val providerType: AuthV4.ProviderType,
    private val listener: AuthV4.AuthV4SignInListener,
    private val fApiName: String,
) : WebPageLifecycle(UrlManager.AuthV4Web.conflictSelection, data) {
    override fun onClosed(answer: Uri?) {
        AuthV4Impl.isInProgressSign = false
        val playerId = answer?.getQueryParameter("player_id")?.toLongOrNull()
        if (playerId != null) {
            AuthV4Impl.selectConflict(playerId, listener)
            return
        }
        val result = ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "[showConflictSelection] $providerType conflict selection canceled")
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4SignIn(result, null)
    }
}

/** The sign-in selection page: the provider it picks (`provider`, with a `token` from the page) signs in. */
internal class ShowSignInLauncher(
    private val data: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4SignInListener,
) : WebPageLifecycle(UrlManager.AuthV4Web.signIn, data) {
    override fun onClosed(answer: Uri?) {
        AuthV4Impl.isInProgressSign = false
        val providerType = answer?.getQueryParameter("provider")?.let { AuthV4.ProviderType.getProviderType(it) }
        if (providerType != null) {
            AuthV4Impl.signIn(providerType, answer.getQueryParameter("token"), listener)
            return
        }
        val result = ResultAPI(-6, ResultAPI.Code.AuthV4CancelDialog, "[showSignIn] sign-in selection canceled")
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
        listener.onAuthV4SignIn(result, null)
    }
}

/** The device management screen's answer. */
internal class ShowDeviceManagementLauncher(private val listener: AuthV4.AuthV4ShowDeviceManagementListener) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        AuthV4Impl.mainLooperHandler.post { listener.onAuthV4ShowDeviceManagement(result) }
    }
}

// Once the membership session is fetched, the inquiry or profile page opens.

internal class ChatbotMembershipCallback(
    private val fApiName: String,
    private val additionalInfo: String,
    private val listener: AuthV4.AuthV4ShowChatbotInquiryListener,
) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) = AuthV4Impl.internalShowChatbotInquiry(fApiName, additionalInfo, listener)
}

internal class ShowInquiryMembershipLauncher(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowInquiryListener,
) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) = AuthV4Impl.internalShowInquiry(fApiName, listener)
}

internal class ShowMyInquiryMembershipLauncher(
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowMyInquiryListener,
) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) = AuthV4Impl.internalShowMyInquiry(fApiName, listener)
}

internal class ShowProfileMembershipLauncher(
    private val fApiName: String,
    private val playerInfo: AuthV4.PlayerInfo,
    private val playerId: Long,
    private val listener: AuthV4.AuthV4ShowProfileListener,
) : (ResultAPI) -> Unit {
    override fun invoke(result: ResultAPI) {
        AuthV4Impl.internalShowProfile(fApiName, HiveActivity.recentActivity, playerInfo, playerId, listener)
    }
}

/** The maintenance notice's listener of the setup steps. */
internal interface AuthV4ShowMaintenanceListener {
    fun onAuthV4MaintenanceTrigger(isTrigger: Boolean)
    fun onAuthV4ShowMaintenance(clientResult: ResultAPI?)
}
