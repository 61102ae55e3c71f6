/*
 * Tracks a batch of Glide banner preloads. One listener is made per banner, and all of them share
 * completeCount and the continuation. Whichever callback brings the count to size resumes the
 * coroutine with true, whether that load succeeded or failed. Only successful loads are recorded
 * in NewsV2Activity.downloadBannerList, keyed by pid.
 */
package com.galvivo.promotion

import android.graphics.drawable.Drawable

import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.news.BannerList
import com.galvivo.promotion.ui.news.NewsV2Activity

import com.bumptech.glide.load.DataSource

import com.bumptech.glide.load.engine.GlideException

import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import com.bumptech.glide.request.RequestListener

import com.bumptech.glide.request.target.Target

class PreLoadBannerRequestListener(private val banner: BannerList.Banner, private val completeCount: AtomicInteger, private val size: Int, private val cont: CancellableContinuation<Boolean>) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        LoggerImpl.w("[Promotion::preLoadImageBannerList] onLoadFailed(url: ${banner.image})\nGlideException: $e")
        // addAndGet counts each callback exactly once, even across threads. The isActive check
        // avoids resuming a cancelled or already resumed continuation. For example, with size 3,
        // two successes and then one failure resume the coroutine on the third callback.
        if (completeCount.addAndGet(1) == size && cont.isActive) {
            cont.resume(true)
        }
        // Returning false lets Glide go on with its normal failure handling on the target.
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        LoggerImpl.d("[Promotion::preLoadImageBannerList] onResourceReady(url: ${banner.image})")
        // Only successful loads are recorded, so failed banners stay absent from
        // downloadBannerList.
        NewsV2Activity.downloadBannerList.put(banner.pid, banner.image)
        if (completeCount.addAndGet(1) == size && cont.isActive) {
            cont.resume(true)
        }
        return false
    }
}
