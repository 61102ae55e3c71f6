/*
 * Loads a page's banner image into this view with Glide and reports two events to its listener.
 * One event fires once a drawable is ready, the other on a click. Both Glide callbacks return
 * false, so Glide still applies its own handling after them. Only a successful load produces a
 * completion report.
 */
package com.galvivo.promotion.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** A promotion page shown as its banner image; a touch on it goes to [listener]. */
@SuppressLint("ViewConstructor")
class PromotionViewImageBanner(context: Context, val webViewInfo: PromotionView.WebViewInfo, listener: PromotionViewImageBannerListener?) :
    ImageView(context) {
    /**
     * Receives the page the banner belongs to, so the caller can log or open that page.
     */
    interface PromotionViewImageBannerListener {
        fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo)
        fun onTouch(webViewInfo: PromotionView.WebViewInfo)
    }

    init {
        scaleType = ScaleType.FIT_CENTER
        setOnClickListener { listener?.onTouch(webViewInfo) }
        Glide.with(context).load(webViewInfo.bannerDetail?.image).listener(object : RequestListener<Drawable> {
            // A failed load reports nothing to the listener.
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean) = false

            override fun onResourceReady(resource: Drawable, model: Any?, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                // Called each time Glide has the drawable ready.
                listener?.onLoadingComplete(webViewInfo)
                // Returning false lets Glide still place the drawable in this view.
                return false
            }
        }).into(this)
    }
}
