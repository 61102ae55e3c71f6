/*
 * Logs an error and reports setup rejection to the listener with code AuthV4OnRunningV1 and false;
 * with a null listener only the log is written.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal fun setupAlreadyInitialized(listener: AuthV4.AuthV4SetupListener?) =
    Log.e("Hive", "Auth is already initialized. Please use Auth class.").let {
        listener?.onAuthV4Setup(
            ResultAPI(
                -2,
                ResultAPI.Code.AuthV4OnRunningV1,
                "Auth is already initialized. Please use Auth class."
            ), false, null, null
        )
    }
