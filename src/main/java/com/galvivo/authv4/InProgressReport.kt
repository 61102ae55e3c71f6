/*
 * Logs an error and, when a listener is present, reports code -3 with AuthV4InProgress, false and
 * two nulls, meaning a setup is already running.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/** Report already in progress. */
internal fun AuthV4.inProgressReport(setupListener: AuthV4.AuthV4SetupListener?) {
    Log.e("Hive", "AuthV4 Setup is already in progress!")

    setupListener?.onAuthV4Setup(
        ResultAPI(
            -3,
            ResultAPI.Code.AuthV4InProgress,
            "AuthV4 Setup is already in progress!",
        ),
        false,
        null,
        null,
    )
}
