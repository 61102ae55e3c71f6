/*
 * Marks the security module for the registry; it adds nothing beyond its key.
 */
package com.galvivo.module.interfaces

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The native security module.
 */
interface HiveHercules : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.hercules
}
