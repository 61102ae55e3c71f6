/*
 * Module contract: a registry name plus version strings, callable from any thread.
 */
package com.galvivo.module

import androidx.annotation.AnyThread

interface HiveModule {
    /**
     * The reified lookup finds a module only if this equals its class's Java name.
     */
    @AnyThread
    fun getHiveModuleName(): String
    @AnyThread
    fun getVersionInfo(): Map<String, String>
}
