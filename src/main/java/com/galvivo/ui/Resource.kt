/*
 * Looks up resources in the running app's package by name through getIdentifier, and reads files
 * from the app's files folder.
 */
package com.galvivo.ui

import android.content.Context
import com.galvivo.core.HiveCoreInitializer
import java.io.File

/**
 * Files of the app's files folder, and the SDK's resources looked up by name.
 */
object Resource {
    @JvmStatic
    fun getString(name: String): String = HiveCoreInitializer.initContext.let { context ->
        context.resources.getIdentifier(name, "string", context.packageName).takeIf { it != 0 }?.let { context.getString(it) } ?: ""
    }

    @JvmStatic
    fun getLayoutId(context: Context, name: String): Int = context.resources.getIdentifier(name, "layout", context.packageName)

    @JvmStatic
    fun getViewId(context: Context, name: String): Int = context.resources.getIdentifier(name, "id", context.packageName)

    @JvmStatic
    fun isExistFile(context: Context, fileName: String): Boolean = File(context.filesDir, fileName).exists()

    @JvmStatic
    fun readFile(file: File): ByteArray? = runCatching { file.readBytes() }.getOrNull()
}
