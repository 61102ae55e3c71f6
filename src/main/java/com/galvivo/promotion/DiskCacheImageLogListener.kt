/*
 * Tracks a batch of image loads that share the same counters and start time. It sends one download
 * analytics log when the last load in the batch finishes.
 */
package com.galvivo.promotion

import android.graphics.drawable.Drawable
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.logger.LoggerImpl
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import java.util.concurrent.atomic.AtomicInteger
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class DiskCacheImageLogListener(
    private val url: String,
    private val completeCount: AtomicInteger,
    private val totalCount: Int,
    private val startTime: Long,
    private val successCount: AtomicInteger
    ) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        LoggerImpl.w("[Promotion::loadImageOnDiskCache] onLoadFailed(url: $url)\nGlideException: $e")
        // Failures and successes both count toward completion, so only the call that brings
        // completeCount to totalCount sends the log. With three images, two loaded and one failed,
        // that call sends (elapsed, 3, 2).
        if (completeCount.addAndGet(1) == totalCount) {
            // Measured against System.nanoTime, so dividing by 1,000,000 gives milliseconds; for
            // example, 2,500,000,000 ns becomes 2500.
            val elapsedTime = (System.nanoTime() - startTime) / 1_000_000
            AnalyticsImpl.sendPromotionImageDownloadLog(elapsedTime, totalCount, successCount.get())
        }
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any?,
        target: Target<Drawable>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        LoggerImpl.d("[Promotion::loadImageOnDiskCache] onResourceReady(url: $url)")
        // Incremented before completeCount so that the final report includes this success.
        successCount.addAndGet(1)
        if (completeCount.addAndGet(1) == totalCount) {
            val elapsedTime = (System.nanoTime() - startTime) / 1_000_000
            AnalyticsImpl.sendPromotionImageDownloadLog(elapsedTime, totalCount, successCount.get())
        }
        return false
    }
}
