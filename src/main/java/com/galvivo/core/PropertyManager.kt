package com.galvivo.core

import android.content.Context
import java.io.File

/**
 * Opens the property file of a name in the app's files folder.
 */
object PropertyManager {
    @JvmStatic
    fun getInstance(fileName: String): Property = getInstance(HiveCoreInitializer.initContext, fileName)

    @JvmStatic
    fun getInstance(context: Context, fileName: String): Property = Property(File(context.filesDir, fileName))
}
