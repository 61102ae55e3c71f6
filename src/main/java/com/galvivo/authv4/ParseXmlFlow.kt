/*
 * Parses the configuration XML. On success it copies an enabled AgeGateU13 setting into
 * configuration, and on failure it reports the error to the listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl

internal suspend fun parseXmlFlow(
    setupListener: AuthV4.AuthV4SetupListener?
): Boolean {
    val isXmlParsingSuccess = ConfigurationImpl.parseXmlConfigurationFile()

    if (isXmlParsingSuccess) {
        val cacheAgeGateSettings = Configuration.getAgeGateU13()
        // Only a true value is stored. A false value skips the call and leaves any value already
        // held unchanged.
        if (cacheAgeGateSettings) {
            try {
                LoggerImpl.i(AuthV4.TAG, "Saved AgeGateU13 : " + cacheAgeGateSettings)
                ConfigurationImpl.setAgeGateU13(cacheAgeGateSettings)
            } catch (e: Exception) {
                // a failure to store the age gate setting does not fail setup
            }

        }
    } else {
        parseXmlErrorReport(setupListener)
    }

    return isXmlParsingSuccess

}
