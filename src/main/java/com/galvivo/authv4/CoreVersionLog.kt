/*
 * Logs the core and protocol versions, which are fixed literals here, together with the SDK
 * version read from Configuration at call time.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.logger.LoggerImpl

/** Log for core version. */
internal fun AuthV4.coreVersionLog() {
    val hivesdkVersion = Configuration.getHiveSDKVersion()

    LoggerImpl.i(
        "Hive",
        "\n\n=== Hive Core Version ===\n" +
            "Hive Core = 24.4.0\n" +
            "Hive Protocol = 24.4.0\n\n" +
            "=== SDK Version ===\n\n" +
            "Hive SDK = $hivesdkVersion\n",
    )
}
