/*
 * Parses the configuration XML and returns whether it succeeded, saving a true age-gate flag on
 * success and reporting failure to the listener on the main dispatcher.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun parseXmlConfiguration(listener: AuthV4.AuthV4SetupListener?): Boolean {

    val result = ConfigurationImpl.parseXmlConfigurationFile()
    if (result) {
        Configuration.ageGateU13.apply {
            if (this) {
                // Exceptions while saving are swallowed, so the parse result still decides the
                // return.
                try {
                    LoggerImpl.i(AuthV4.TAG, "Saved AgeGateU13 : $this")
                    ConfigurationImpl.setAgeGateU13(this)
                } catch (_: Exception) {
                }
            }
        }
    } else {
        withContext(Dispatchers.Main) {
            reportInvalidXml(listener)
        }
    }

    return result
}
