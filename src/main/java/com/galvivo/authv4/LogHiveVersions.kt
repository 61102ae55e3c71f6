/*
 * Writes one info log under tag Hive with fixed core and protocol versions plus the SDK version
 * from Configuration.
 */
package com.galvivo.authv4

import com.galvivo.Configuration
import com.galvivo.logger.LoggerImpl

internal fun logHiveVersions() {
    LoggerImpl.i(
        "Hive", """

=== Hive Core Version ===
Hive Core = 25.2.2
Hive Protocol = 25.2.2

=== SDK Version ===

Hive SDK = ${Configuration.getHiveSDKVersion()}
"""
    )
}
