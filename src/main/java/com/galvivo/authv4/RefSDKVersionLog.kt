/*
 * Logs the configured reference SDK version under the "Hive" tag, and skips the log when that
 * value is empty.
 */
package com.galvivo.authv4

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl

internal class RefSDKVersionLog {
    suspend operator fun invoke() {
        // print reference version
        ConfigurationImpl.referenceSDKVersion.takeIf { it.isNotEmpty() }
            ?.let { LoggerImpl.i("Hive", it) }
    }
}
