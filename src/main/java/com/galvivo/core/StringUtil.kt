package com.galvivo.core

import android.util.Base64

/**
 * String helpers.
 */
object StringUtil {
    /** Base64 decoded, or null when [data] is not Base64. */
    @JvmStatic
    fun toBase64Decode(data: ByteArray, flags: Int = Base64.DEFAULT): ByteArray? =
        try { Base64.decode(data, flags) } catch (e: IllegalArgumentException) { null }
}
