/*
 * Logs an error and, if a listener is given, reports code -2 with AuthV4OnRunningV1, false and two
 * null values, for setup attempted while Auth is already initialized.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

/** Report already initialized session with v1 returning. */
internal fun AuthV4.alreadyInitializedReport(setupListener: AuthV4.AuthV4SetupListener?) {
    Log.e("Hive", "Auth is already initialized. Please use Auth class.")

    // With a null listener, the log line is the only effect.
    setupListener?.onAuthV4Setup(
        ResultAPI(
            -2,
            ResultAPI.Code.AuthV4OnRunningV1,
            "Auth is already initialized. Please use Auth class.",
        ),
        false,
        null,
        null,
    )
}
