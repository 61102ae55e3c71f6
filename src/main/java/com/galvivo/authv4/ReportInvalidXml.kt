/*
 * Logs a configuration XML parse failure and reports it to the setup listener.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal suspend fun reportInvalidXml(listener: AuthV4.AuthV4SetupListener?) {
    Log.e("Hive", "parse error - check configuration xml file")
    // Cleared so a later setup() call is not refused as in progress.
    AuthV4Impl.isInProgressSetup = false

    listener?.onAuthV4Setup(
        ResultAPI(-1,
            ResultAPI.Code.AuthV4InvalidConfigurationXml,
            "parse error - check configuration xml file"),
        false, null, null)
}
