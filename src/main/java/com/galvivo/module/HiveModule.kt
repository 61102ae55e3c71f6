package com.galvivo.module

import androidx.annotation.AnyThread

interface HiveModule {
    /**
     * Registry key; typed lookup expects it to equal a Java class name.
     */
    @get:AnyThread
    val hiveModuleName: String
    @get:AnyThread
    val versionInfo: Map<String, String>
}
