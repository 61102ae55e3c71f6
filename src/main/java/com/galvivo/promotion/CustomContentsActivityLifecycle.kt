/*
 * Shows a promotion dialog for the life of a host activity. onCreate builds a PromotionDialog from
 * the stored web view list and the init response, stores the dialog and its listener on
 * PromotionImpl, and shows it. For SPOT custom contents keyed "ad", an image banner listener
 * reports opens and clicks and, after a successful click response, turns the banner link into a
 * Scheme that is processed on the main thread. Configuration changes go to the dialog, activity
 * results go to PromotionImpl, and onDestroy notifies the listener and dismisses the dialog. The
 * dialog field is only assigned in onCreate, so the other callbacks need onCreate to have run
 * first.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewImageBanner
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.ui.OnActivityLifecycle

import java.util.Locale

import org.json.JSONObject

class CustomContentsActivityLifecycle(
    private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
    private val promotionInit: Init,
    private val apiName: String,
    private val listener: Promotion.PromotionViewListener,
    private val promotionCustomType: Promotion.PromotionCustomType,
    private val contentKey: String
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var dialog: PromotionDialog

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)

        dialog.onConfigurationChanged()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The orientation is captured once, when the activity is created.
        val dialogListener = CustomPromotionDialogListener(
            activity,
            apiName,
            listener,
            activity.resources.configuration.orientation
        )

        // Stored globally so that onDestroy can reach the listener through PromotionImpl.
        PromotionImpl.mPromotionDialogListener = dialogListener
        val dialogBuilder = PromotionDialog.Builder(activity, PromotionImpl.convertWebViewInfoList(webViewInfoList), dialogListener)
            .setForced(true)
            .setSchemeEventFunc(SchemeEventFunc)
            .setGeneratePostDataFunc(GeneratePostDataFunc)
            .setPromotionWebChromeClient(PromotionImpl.PromotionWebChromeClient())
            .setBannerDontShowAgainPeriod(promotionInit.response.dontShowAgainPeriod)

        if (promotionCustomType == Promotion.PromotionCustomType.SPOT) {
            // Lowercasing with Locale.US makes "AD" or "Ad" match the same way on every device
            // locale; any other key adds no banner listener.
            when (contentKey.lowercase(Locale.US)) {
                "ad" -> {
                    dialogBuilder.setImageBannerListener(object : PromotionViewImageBanner.PromotionViewImageBannerListener {
                        override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) {
                            // Converts between the two WebViewInfo types by turning the view's
                            // toString() into JSON text and parsing it back; JSONObject throws
                            // JSONException if that text is not JSON.
                            val webViewInfoFromSDK = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
                            PromotionNetwork.newsLogOpenAPI(webViewInfoFromSDK) {}
                        }
                        override fun onTouch(webViewInfo: PromotionView.WebViewInfo) {
                            val webViewInfoFromSDK = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
                            PromotionNetwork.newsLogClickAPI(webViewInfoFromSDK) {
                                // Checks are ordered: a failed request is logged first, then a
                                // result code other than 200, and only a fully successful response
                                // opens the link.
                                if (!it.response.isSuccess) {
                                    LoggerImpl.wL("[Promotion::newsLogClick(spotCrossPromotionClick)] request failed : ${it.response}")
                                } else if (it.response.resultCode != 200) {
                                    LoggerImpl.wL("[Promotion::newsLogClick(spotCrossPromotionClick)] response failed : ${it.response}")
                                } else {
                                    // A non-blank interworkUrl wins; otherwise tracking parameters
                                    // are appended to bannerLink, e.g. "a/b?c=1" with id 5 and
                                    // tail "t" becomes "a/b?c=1&cid=5&tid=t", "a/b" becomes
                                    // "a/b?cid=5&tid=t", and a blank tail leaves the link
                                    // unchanged.
                                    val link = if (!webViewInfo.bannerDetail?.interworkUrl.isNullOrBlank()) webViewInfo.bannerDetail?.interworkUrl else {
                                        (webViewInfo.bannerDetail?.bannerLink ?: "").let { bannerLink -> bannerLink + if (it.response.tail.isNotBlank()) "${if ('?' in bannerLink) '&' else '?'}cid=${it.response.id}&tid=${it.response.tail}" else "" }
                                    }
                                    val uri = Uri.parse(link)
                                    val params = mutableMapOf<String, String?>()
                                    // Each query name keeps only its first value, since
                                    // getQueryParameter returns the first occurrence; a name that
                                    // fails is logged and skipped.
                                    uri.queryParameterNames.forEach { name ->
                                        try {
                                            params[name] = uri.getQueryParameter(name)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    val scheme = Scheme(uri.scheme, uri.host, uri.path, params, uri.toString())
                                    // Posted to the main looper so the scheme is processed on the
                                    // UI thread, whatever thread the click callback ran on.
                                    Handler(Looper.getMainLooper()).post { PromotionImpl.processPromotionScheme(scheme) }
                                }
                            }
                        }
                    })
                }
                else -> {}
            }
        }


        // Built only after the optional banner listener is set, so the dialog includes it.
        dialog = dialogBuilder.build()
        PromotionImpl.mPromotionDialog = dialog
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Notifies whichever listener PromotionImpl holds at this point; the safe call skips this
        // when that field is null.
        PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())
        // The dialog is dismissed only when isCalledFinish() returns false.
        if (!isCalledFinish()) dialog.dismiss()
        super.onDestroy(activity)
    }
}
