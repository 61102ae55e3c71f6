package com.galvivo.ui

import android.content.Context
import java.io.File

/**
 * Files of the app's files folder.
 */
object Resource {
    @JvmStatic
    fun isExistFile(context: Context, fileName: String): Boolean = File(context.filesDir, fileName).exists()

    @JvmStatic
    fun readFile(file: File): ByteArray? = runCatching { file.readBytes() }.getOrNull()
}
