/*
 * Shows promotion pages one at a time in a frame above a button bar, with the page position held
 * in index. Each shown page raises a per-pid open count in the SDK's Property store. The optional
 * hide button stores a per-pid hidden-until time that isHidden later checks. Builder holds every
 * option, and the dialog reads it directly for its whole life.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebChromeClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.core.Scheme
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewImageBanner

/**
 * Shows promotion pages one after another over its activity: a page with a banner image as that
 * image, any other in the SDK's WebView. Closing the last page tells [PromotionDialogListener].
 * Unless the pages are forced, each can be hidden for the server's don't-show-again period.
 */
class PromotionDialog private constructor(private val builder: Builder) :
    Dialog(builder.activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

    interface PromotionDialogListener {
        fun needDialogClosed(result: ResultAPI)
    }

    /**
     * Only the activity, page list and listener are required. Each setter returns the builder so
     * calls chain, and build() hands this same builder to the dialog.
     */
    class Builder(val activity: Activity, val webViewInfoList: ArrayList<PromotionView.WebViewInfo>, val listener: PromotionDialogListener) {
        internal var forced = false
        internal var schemeEventFunc: ((Scheme) -> Unit)? = null
        internal var generatePostDataFunc: ((PromotionView.WebViewInfo) -> String)? = null
        internal var webChromeClient: WebChromeClient? = null
        /**
         * Counted in days; zero or less leaves out the don't-show-again button.
         */
        internal var dontShowAgainPeriod = 0
        internal var imageBannerListener: PromotionViewImageBanner.PromotionViewImageBannerListener? = null

        fun setForced(forced: Boolean) = apply { this.forced = forced }
        fun setSchemeEventFunc(func: (Scheme) -> Unit) = apply { schemeEventFunc = func }
        fun setGeneratePostDataFunc(func: (PromotionView.WebViewInfo) -> String) = apply { generatePostDataFunc = func }
        fun setPromotionWebChromeClient(client: WebChromeClient) = apply { webChromeClient = client }
        fun setBannerDontShowAgainPeriod(days: Int) = apply { dontShowAgainPeriod = days }
        fun setImageBannerListener(listener: PromotionViewImageBanner.PromotionViewImageBannerListener) = apply { imageBannerListener = listener }
        fun build() = PromotionDialog(this)
    }

    companion object {
        /**
         * Both keys include the pid, so each page keeps its own count and hide time in Property.
         */
        private fun openCountKey(pid: String) = "promotion.pid_open_count.$pid"
        private fun hiddenUntilKey(pid: String) = "promotion.hidden_until.$pid"

        /** How often the page [pid] was shown here, "" before its first showing. */
        fun getPidOpenCountString(pid: String): String = Property.INSTANCE.getValue(openCountKey(pid)) ?: ""

        /** True while the player has asked not to see the page [pid] again. */
        fun isHidden(pid: String): Boolean =
            (Property.INSTANCE.getValue(hiddenUntilKey(pid))?.toLongOrNull() ?: 0L) > System.currentTimeMillis()
    }

    /**
     * Only next() advances this. The init block shows the entry at index 0, so the page list must
     * not be empty.
     */
    private var index = 0
    private val page = FrameLayout(context)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The back key cannot dismiss, so the buttons are the only way out, and both end in
        // next(), which tells the listener.
        setCancelable(false)
        val buttons = LinearLayout(context).apply {
            setBackgroundColor(Color.DKGRAY)
            // This button is left out when the pages are forced or no period is set. Its click
            // stores the hide time before moving on.
            if (!builder.forced && builder.dontShowAgainPeriod > 0) addView(button("Don't show again") { hideCurrent(); next() })
            addView(button("Close") { next() })
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 lets the page take all the space the button bar leaves.
            addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        // The first page is placed here, so the dialog already has content before show() is
        // called.
        showPage()
    }

    private fun button(text: String, onClick: () -> Unit) = Button(context).apply {
        this.text = text
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0x33, 0x66, 0xCC))
        setOnClickListener { onClick() }
    }

    private fun showPage() {
        val info = builder.webViewInfoList[index]
        page.removeAllViews()
        page.addView(
            if (info.bannerDetail?.image != null) PromotionViewImageBanner(context, info, builder.imageBannerListener)
            else PromotionView(context, info, builder.generatePostDataFunc?.invoke(info) ?: "{}", builder.schemeEventFunc, builder.webChromeClient)
        )
        // The next banner is fetched while this page shows.
        builder.webViewInfoList.getOrNull(index + 1)?.bannerDetail?.image?.let { PromotionImpl.loadImageOnDiskCache(it) }
        // Pages with an empty pid are shown but not counted. Otherwise the stored count is raised
        // by one and written at once, with an absent or unparsable count read as 0; for example
        // "2" becomes "3".
        if (info.pid.isNotEmpty()) {
            val count = getPidOpenCountString(info.pid).toIntOrNull() ?: 0
            Property.INSTANCE.setValue(openCountKey(info.pid), (count + 1).toString())
            Property.INSTANCE.writeProperties()
        }
    }

    private fun hideCurrent() {
        val pid = builder.webViewInfoList[index].pid
        if (pid.isEmpty()) return
        // Days become milliseconds as a Long, so the product cannot overflow Int. With a period of
        // 3, the page stays hidden until now plus 259,200,000 ms.
        Property.INSTANCE.setValue(hiddenUntilKey(pid), (System.currentTimeMillis() + builder.dontShowAgainPeriod * 86_400_000L).toString())
        Property.INSTANCE.writeProperties()
    }

    /** The next page, or the end once the last one is closed. */
    private fun next() {
        // The pre-increment moves index first, so with 3 pages, closing the page at index 2 makes
        // it 3 and ends the dialog. dismiss() runs before the listener hears of it.
        if (++index < builder.webViewInfoList.size) {
            showPage()
        } else {
            dismiss()
            builder.listener.needDialogClosed(ResultAPI())
        }
    }

    fun onConfigurationChanged() {
        // Resets the window to fill the screen, for use after a configuration change alters its
        // size.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
