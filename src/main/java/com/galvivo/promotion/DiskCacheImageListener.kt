/*
 * Reports the outcome of loading one image URL by logging it, including the error on failure. Both
 * outcomes return false and change no state.
 */
package com.galvivo.promotion

import android.graphics.drawable.Drawable
import com.galvivo.logger.LoggerImpl
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Holds only the URL, so each instance covers one image.
 */
class DiskCacheImageListener(
    private val url: String
    ) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        LoggerImpl.w("[Promotion::loadImageOnDiskCache] onLoadFailed(url: $url)\nGlideException: $e")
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
        return false
    }
}
