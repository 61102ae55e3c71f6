/*
 * Reports the outcome of loading one image URL by logging it, including the error on failure. Both
 * outcomes return false and change no state.
 */
package com.galvivo.promotion

import android.graphics.drawable.Drawable
import com.galvivo.logger.LoggerImpl
import f.a_2
import h.q_2
import x.f_2
import y.i_2

/**
 * Holds only the URL, so each instance covers one image.
 */
class DiskCacheImageListener(
    private val url: String
    ) : f_2<Drawable> {
    override fun onLoadFailed(
        e: q_2?,
        model: Any?,
        target: i_2<Drawable>,
        isFirstResource: Boolean
    ): Boolean {
        LoggerImpl.w("[Promotion::loadImageOnDiskCache] onLoadFailed(url: $url)\nGlideException: $e")
        return false
    }

    override fun onResourceReady(
        resource: Drawable,
        model: Any?,
        target: i_2<Drawable>,
        dataSource: a_2,
        isFirstResource: Boolean
    ): Boolean {
        LoggerImpl.d("[Promotion::loadImageOnDiskCache] onResourceReady(url: $url)")
        return false
    }
}
