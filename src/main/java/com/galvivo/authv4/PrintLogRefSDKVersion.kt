/*
 * Logs the configured reference SDK version under tag Hive and writes nothing when that string is
 * empty.
 */
package com.galvivo.authv4

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl

internal fun printLogRefSDKVersion() {
    ConfigurationImpl.referenceSDKVersion.let { refSDKVersion ->
        if (refSDKVersion.isNotEmpty()) {
            LoggerImpl.i("Hive", refSDKVersion)
        }
    }
}
