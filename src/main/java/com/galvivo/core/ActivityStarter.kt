package com.galvivo.core

import android.app.Activity
import android.content.Intent
import com.galvivo.logger.LoggerImpl

/** Starts [intent] from [activity] for a result; a missing activity or app to handle it is only logged. */
fun startActivityForResultCatching(activity: Activity?, intent: Intent, requestCode: Int) {
    try {
        activity?.startActivityForResult(intent, requestCode) ?: LoggerImpl.w("[startActivityForResult] no activity for $intent")
    } catch (e: Exception) {
        LoggerImpl.w("[startActivityForResult] $intent: $e")
    }
}
