package com.galvivo.core.cache

import android.os.Handler

/** Hears how loading one resource ended, on the handler the request was made with. */
interface HiveResourceLoadingListener {
    fun onLoadingComplete(url: String, data: ByteArray)
    fun onLoadingFailed(url: String, message: String?)
}

/** One queued resource request: the address, and where and to whom its outcome is posted. */
internal data class HiveResourceRequestData(val handler: Handler, val url: String, val listener: HiveResourceLoadingListener?)
