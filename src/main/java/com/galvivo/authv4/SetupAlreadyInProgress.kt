/*
 * Logs an error and reports a rejected overlapping setup to the listener with code
 * AuthV4InProgress and false; a null listener gets only the log.
 */
package com.galvivo.authv4

import android.util.Log
import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal fun setupAlreadyInProgress(listener: AuthV4.AuthV4SetupListener?) =
    Log.e("Hive", "AuthV4 Setup is already in progress!").let {
        listener?.onAuthV4Setup(
            ResultAPI(
                -3,
                ResultAPI.Code.AuthV4InProgress,
                "AuthV4 Setup is already in progress!"
            ), false, null, null
        )
    }
