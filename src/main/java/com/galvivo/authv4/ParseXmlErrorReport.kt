/*
 * On the main thread, marks setup as no longer in progress, then tells the listener that the
 * configuration XML could not be parsed.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun parseXmlErrorReport(
    setupListener: AuthV4.AuthV4SetupListener?
) = withContext(Dispatchers.Main) {
    Log.e("Hive", "parse error - check configuration xml file")
    // The flag is cleared before the listener is notified, so code run from the callback already
    // sees setup as not in progress.
    AuthV4Impl.isInProgressSetup = false
    setupListener?.onAuthV4Setup(
        ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConfigurationXml, "parse error - check configuration xml file"),
        false,
        null,
        null
    )
}
