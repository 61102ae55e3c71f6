/*
 * Shows a list of promotion pages in a dialog while this activity lives. Creation filters the
 * pages, and for news waits on a main-thread coroutine until the banner images are preloaded, then
 * builds the dialog. The dialog is published in PromotionImpl.mPromotionDialog. Every way out (an
 * empty list, back press, destroy) goes through the dialog listener's needDialogClosed.
 * NewsV2Activity.downloadBannerList decides which news pages survive.
 */
package com.galvivo.promotion

import android.app.Activity
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewImageBanner
import com.galvivo.promotion.ui.news.BannerList
import com.galvivo.promotion.ui.news.NewsV2Activity
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The promotion screen in HiveUiActivity: the pages of [webViewInfoList] (less those the player
 * hid, unless [bShowAlways]) in a [PromotionDialog]; a banner's showing and touch are logged and
 * the touch opens its link. Closing lowers the showing flag, then tells [listener].
 */
class PromotionViewActivityCallback(
    private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
    private val bShowAlways: Boolean,
    private val init: Init,
    private val apiName: String,
    private val promotionWebviewType: Promotion.PromotionWebviewType,
    private val listener: Promotion.PromotionViewListener?
) : OnActivityLifecycle() {
    /**
     * Set only by show. onDestroy compares it by identity with PromotionImpl.mPromotionDialog, so
     * a newer dialog published by another screen is not cleared.
     */
    private var dialog: PromotionDialog? = null
    private var dialogListener: CustomPromotionDialogListener? = null

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The close callback clears PromotionImpl.mShowingPromotion before the caller's listener
        // runs. The orientation is read once, at creation.
        dialogListener = CustomPromotionDialogListener(activity, apiName, { result, type ->
            PromotionImpl.mShowingPromotion.set(false)
            listener?.onPromotionView(result, type)
        }, activity.resources.configuration.orientation)
        // With three pages where one pid is hidden, two remain; when bShowAlways is set, all three
        // remain.
        val pages = PromotionImpl.convertWebViewInfoList(webViewInfoList).filterTo(ArrayList()) { bShowAlways || !PromotionDialog.isHidden(it.pid) }
        if (promotionWebviewType != Promotion.PromotionWebviewType.NEWS) {
            show(activity, pages)
            return
        }
        // The news shows the banners whose images are loaded.
        CoroutineScope(Dispatchers.Main).launch {
            PromotionImpl.preLoadImageBannerList(BannerList(pages))
            // A page is kept if it has no banner image or its pid is in downloadBannerList. An
            // image page whose preload did not land there is dropped.
            pages.retainAll { it.bannerDetail?.image == null || NewsV2Activity.downloadBannerList.containsKey(it.pid) }
            // The activity may have started finishing while the images loaded, so no dialog is
            // built for it then.
            if (!activity.isFinishing) show(activity, pages)
        }
    }

    private fun show(activity: Activity, pages: ArrayList<PromotionView.WebViewInfo>) {
        // With nothing to show, the close path runs at once with an empty ResultAPI, so the caller
        // still gets an answer.
        if (pages.isEmpty()) {
            dialogListener?.needDialogClosed(ResultAPI())
            return
        }
        // dialogListener is set in onCreate before either call to show, so the non-null assertion
        // holds.
        dialog = PromotionDialog.Builder(activity, pages, dialogListener!!)
            .setForced(bShowAlways)
            .setSchemeEventFunc(SchemeEventFunc)
            .setGeneratePostDataFunc(GeneratePostDataFunc)
            .setPromotionWebChromeClient(PromotionImpl.PromotionWebChromeClient())
            .setBannerDontShowAgainPeriod(init.response.dontShowAgainPeriod)
            .setImageBannerListener(object : PromotionViewImageBanner.PromotionViewImageBannerListener {
                override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) {
                    // Re-reads the page's JSON text as the network type to log that the banner was
                    // shown. The log's answer is ignored.
                    PromotionNetwork.newsLogOpenAPI(PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))) {}
                }

                override fun onTouch(webViewInfo: PromotionView.WebViewInfo) = PromotionImpl.newsLogClick(webViewInfo)
            })
            .build()
        PromotionImpl.mPromotionDialog = dialog
        dialog?.show()
    }

    override fun onDestroy(activity: Activity) {
        // Requests the close before dismissing, covering an activity that ends without the dialog
        // closing itself.
        dialogListener?.needDialogClosed(ResultAPI())
        dialog?.dismiss()
        if (PromotionImpl.mPromotionDialog === dialog) PromotionImpl.mPromotionDialog = null
        super.onDestroy(activity)
    }

    override fun onBackPressed(): Boolean {
        // Back press does not dismiss directly; it requests the same close as the dialog, then
        // returns true.
        dialogListener?.needDialogClosed(ResultAPI())
        return true
    }
}
