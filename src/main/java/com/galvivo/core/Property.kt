/*
 * Loads a Properties file once at construction and serves get, set and remove from memory under
 * the object's lock; only write saves the whole set back, replacing the file, and it logs and
 * returns false instead of throwing.
 */
package com.galvivo.core

import java.io.File
import java.util.Properties

/**
 * Key-value pairs kept in one file of the app's files folder. Changes stay in memory until [write].
 */
class Property internal constructor(private val file: File) {
    private val properties = Properties().apply {
        if (file.exists()) file.inputStream().use { load(it) }
    }

    fun getFileName(): String = file.name

    @Synchronized
    fun get(name: String): String? = properties.getProperty(name)

    @Synchronized
    fun set(name: String, value: String) {
        properties.setProperty(name, value)
    }

    @Synchronized
    fun remove(name: String) {
        properties.remove(name)
    }

    @Synchronized
    fun write(): Boolean = runCatching {
        file.outputStream().use { properties.store(it, null) }
    }.onFailure { Logger.w("[Property] write ${file.name}: $it") }.isSuccess

    /**
     * Clears memory first and returns true when the file was already absent.
     */
    @Synchronized
    fun delete(): Boolean {
        properties.clear()
        return !file.exists() || file.delete()
    }
}
