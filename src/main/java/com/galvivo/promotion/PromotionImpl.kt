/*
 * Runs the promotion module's jobs. Each job sends a request through PromotionNetwork with a
 * callback object that finishes it, and callers hear back only through their listeners.
 * Download-info versions, deferred deeplink info and the list of player ids already reported for
 * CPI persist in Property. Images are preloaded into Glide's disk cache. A sign-in starts the
 * promotion only after the CPI step has set progressedCpi.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.WebChromeClient
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.news.BannerList
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The promotion module: each job sends its request through [PromotionNetwork] and hands the
 * answer to the callback that finishes it.
 */
object PromotionImpl : HivePromotion {
    /**
     * Property keys; each value is stored as a string.
     */
    private const val KEY_DOWNLOAD_INFO_VERSION = "promotion.download_info_version"
    private const val KEY_DEFERRED_DEEPLINK_INFO = "promotion.deferred_deeplink_info"
    internal const val KEY_SENT_CPI_PLAYER_ID_LIST = "promotion.sent_cpi_player_id_list"

    /**
     * SupervisorJob keeps one failed download-info job from cancelling the scope for later
     * launches. Dispatchers.IO keeps that work off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Raised while the promotion screen is open. */
    val mShowingPromotion = AtomicBoolean(false)
    var mPromotionDialog: PromotionDialog? = null
    var mPromotionDialogListener: CustomPromotionDialogListener? = null

    /** Set once the download info (CPI) step has run in this process. */
    @Volatile
    var progressedCpi = false

    /** A page's close, links and alerts run through the SDK's handlers. */
    open class PromotionWebChromeClient : WebChromeClient()

    /**
     * Reports the promotion module under the SDK's own version.
     */
    override fun getVersionInfo(): Map<String, String> = mapOf("Promotion" to Configuration.sdkVersion)

    fun showPromotion(type: Promotion.PromotionWebviewType, isReset: Boolean, listener: Promotion.PromotionViewListener?) {
        LoggerImpl.apiCalledLog(Promotion.TAG, "showPromotion(type: $type, isReset: $isReset)")
        /**
         * type and isReset go both to the request and to the callback, which uses them once the
         * answer arrives.
         */
        PromotionNetwork.init(type.value, isReset, null, ShowPromotionCallback("showPromotion", listener, isReset, type))
    }

    fun getViewInfo(type: Promotion.PromotionWebviewType, listener: Promotion.PromotionViewInfoListener?) {
        LoggerImpl.apiCalledLog(Promotion.TAG, "getViewInfo(type: $type)")
        // Requests the same page list as showPromotion without a reset, but hands it to
        // ViewInfoCallback instead of showing it.
        PromotionNetwork.init(type.value, false, null, ViewInfoCallback("getViewInfo", listener))
    }

    fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener?) {
        LoggerImpl.apiCalledLog(Promotion.TAG, "getBadgeInfo")
        PromotionNetwork.badge(BadgeInfoCallback("getBadgeInfo", listener))
    }

    fun showCustomContents(customType: Promotion.PromotionCustomType, contentKey: String, listener: Promotion.PromotionViewListener) {
        LoggerImpl.apiCalledLog(Promotion.TAG, "showCustomContents(type: $customType, contentKey: $contentKey)")
        // Custom contents always request with a reset and pass the content key.
        PromotionNetwork.init(customType.value, true, contentKey) { init, _, webViewInfoList ->
            val result = when {
                // A transport failure (-5) is checked before a server failure (-8). An empty page
                // list counts as success with nothing to show, and only a null result goes on to
                // open the screen.
                init.response.result.isFailure -> ResultAPI(-5, ResultAPI.Code.PromotionNetworkError)
                init.response.isFailure() -> ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, init.response.resultMessage)
                webViewInfoList.isEmpty() -> ResultAPI()
                else -> null
            }
            if (result != null) {
                LoggerImpl.apiCallbackLog(Promotion.TAG, "showCustomContents", result.toString())
                // Posted to the main looper, so the listener runs on the UI thread whatever thread
                // the network callback arrives on.
                Handler(Looper.getMainLooper()).post { listener.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED) }
            } else {
                // The screen is hosted over the most recent game activity; the lifecycle object
                // builds the pages there.
                HiveUiActivity.launch(HiveActivity.recentActivity,
                    CustomContentsActivityLifecycle(webViewInfoList, init, "showCustomContents", listener, customType, contentKey))
            }
        }
    }

    /** The promotion's start after sign-in: its banners' details, whose images are cached. */
    fun initialize() {
        // Uses the BANNER type with no reset and no content key. InitializeDetailCallback is a
        // single shared object, not a new instance per call.
        PromotionNetwork.init(Promotion.PromotionWebviewType.BANNER.value, false, null, InitializeDetailCallback)
    }

    /** Logs the click of a news banner, then opens its link. */
    fun newsLogClick(webViewInfo: PromotionView.WebViewInfo) {
        // The view-side info is turned into a network WebViewInfo by round-tripping through its
        // JSON string.
        PromotionNetwork.newsLogClickAPI(PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString())), NewsLogClickCallback(webViewInfo))
    }

    /** Opens a link that a promotion page or banner asked for. */
    fun processPromotionScheme(scheme: Scheme) {
        LoggerImpl.d("[Promotion] open $scheme")
        // Opens the link with ACTION_VIEW over the most recent activity, and does nothing when
        // there is none.
        HiveActivity.recentActivity?.startActivityCatching(Intent(Intent.ACTION_VIEW, scheme.uri))
    }

    /**
     * Only logs; no request code is handled here.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d("[Promotion] onActivityResult(requestCode: $requestCode, resultCode: $resultCode)")
    }

    /**
     * Keeps the order and passes each network entry's json to the view-side type.
     */
    fun convertWebViewInfoList(list: ArrayList<PromotionNetwork.WebViewInfo>): ArrayList<PromotionView.WebViewInfo> =
        list.mapTo(ArrayList()) { PromotionView.WebViewInfo(it.json) }

    /** Downloads [imageList] into Glide's disk cache and logs how long that took. */
    fun loadImageOnDiskCacheAndSendLog(imageList: JSONArray) {
        // Blank entries are dropped first, so urls.size is the total the log listener waits for.
        // For example, ["a", "", "b"] gives 2.
        val urls = (0 until imageList.length()).map { imageList.optString(it) }.filter { it.isNotBlank() }
        // The two counters and the start time are shared by every listener. This lets the last
        // finished load see the whole batch's outcome and elapsed nanoseconds.
        val completeCount = AtomicInteger()
        val successCount = AtomicInteger()
        val startTime = System.nanoTime()
        // Each submit() starts an async load stored as DATA, the original bytes. With no urls,
        // nothing is submitted and no listener exists to log.
        urls.forEach { url ->
            Glide.with(HiveCoreInitializer.initContext).load(url).diskCacheStrategy(DiskCacheStrategy.DATA)
                .listener(DiskCacheImageLogListener(url, completeCount, urls.size, startTime, successCount)).submit()
        }
    }

    /** Downloads the image at [url] into Glide's disk cache. */
    fun loadImageOnDiskCache(url: String) {
        // A single load with no batch counting or timing.
        Glide.with(HiveCoreInitializer.initContext).load(url).diskCacheStrategy(DiskCacheStrategy.DATA)
            .listener(DiskCacheImageListener(url)).submit()
    }

    /** Loads the news banners' images before the news shows; true once every load has ended. */
    suspend fun preLoadImageBannerList(bannerList: BannerList): Boolean {
        val banners = bannerList.bannerList
        // Returns at once, because with no banners no listener would ever resume the coroutine.
        if (banners.isEmpty()) return true
        // Stays suspended until a PreLoadBannerRequestListener resumes cont. Each listener shares
        // completeCount and the total, so the last one to end can finish the wait.
        return suspendCancellableCoroutine { cont ->
            val completeCount = AtomicInteger()
            banners.forEach { banner ->
                Glide.with(HiveCoreInitializer.initContext).load(banner.image)
                    .listener(PreLoadBannerRequestListener(banner, completeCount, banners.size, cont)).submit()
            }
        }
    }

    override fun showUAShare(title: String, url: String, isIdentifier: Boolean, listener: Promotion.PromotionShareListener) {
        // The recent activity is read when the post runs on the main thread, not when this method
        // is called.
        Handler(Looper.getMainLooper()).post {
            val activity = HiveActivity.recentActivity
            if (activity == null) {
                listener.onPromotionShare(ResultAPI(-1, ResultAPI.Code.PromotionNetworkError, "no activity"))
                return@post
            }
            PromotionUAShareDialog(activity, title, url, isIdentifier).apply {
                // The share listener gets success whenever the dialog is dismissed, however it was
                // closed.
                setOnDismissListener { listener.onPromotionShare(ResultAPI()) }
            }.show()
        }
    }

    override fun requestDownloadInfo(type: String, isAgreementDetermineBaseAccount: Boolean) {
        // Returns at once and runs the package-level requestDownloadInfo on the IO scope. Its two
        // arguments come in the reverse order of this method's parameters.
        scope.launch { com.galvivo.promotion.requestDownloadInfo(isAgreementDetermineBaseAccount, type) }
    }

    /** The app and SDK version the download info is reported for. */
    val downloadInfoVersion: String
        get() = "${Configuration.sdkVersion}/${Android.appVersion}"

    /**
     * True whenever the stored value differs from the current pair, including when none is stored.
     * For example, stored "5.0/1.2" against current "5.0/1.3" gives true.
     */
    fun isUpdatedDownloadInfo(): Boolean = Property.INSTANCE.getValue(KEY_DOWNLOAD_INFO_VERSION) != downloadInfoVersion

    fun saveDownloadInfoVersion() {
        // Stores the current pair, so isUpdatedDownloadInfo answers false until either version
        // changes.
        Property.INSTANCE.setValue(KEY_DOWNLOAD_INFO_VERSION, downloadInfoVersion)
        Property.INSTANCE.writeProperties()
    }

    fun removeDeferredDeeplinkInfo() {
        // Like every Property change in this object, the removal is followed by writeProperties.
        Property.INSTANCE.removeValue(KEY_DEFERRED_DEEPLINK_INFO)
        Property.INSTANCE.writeProperties()
    }

    /**
     * The stored value is a JSON array string; a missing or unparsable value falls back to an
     * empty array instead of throwing.
     */
    private fun sentCpiPlayerIds(): JSONArray =
        runCatching { JSONArray(Property.INSTANCE.getValue(KEY_SENT_CPI_PLAYER_ID_LIST)) }.getOrDefault(JSONArray())

    /**
     * A null id never counts as sent; otherwise each stored entry is compared as a string.
     */
    fun isSentCpiPlayerId(playerId: String?): Boolean =
        playerId != null && sentCpiPlayerIds().let { ids -> (0 until ids.length()).any { ids.optString(it) == playerId } }

    fun saveSentCpiPlayerId(playerId: String?) {
        // Skips null and duplicates, so each id is stored once. The array is re-read, appended to
        // and written back whole.
        if (playerId == null || isSentCpiPlayerId(playerId)) return
        Property.INSTANCE.setValue(KEY_SENT_CPI_PLAYER_ID_LIST, sentCpiPlayerIds().put(playerId).toString())
        Property.INSTANCE.writeProperties()
    }

    /** Starts a player's promotion at sign-in. */
    internal val lifecycleListener = object : HiveLifecycle.HiveLifecycleListener {
        // Runs on each sign-in; the call does nothing until the CPI step has set progressedCpi.
        override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) = requestLogin()
    }

    /** Once the download info has been reported, a signed-in player's promotion starts. */
    fun requestLogin() {
        // Both conditions must hold: progressedCpi is set, and the current account has a non-empty
        // vid. Otherwise nothing starts on this call.
        if (progressedCpi && !HiveLifecycle.account.vid.isNullOrEmpty()) initialize()
    }
}
