package com.galvivo.core

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Starts [intent], logging instead of throwing when no activity can take it. */
fun Context.startActivityCatching(intent: Intent) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        Logger.w("[startActivityCatching] $intent: $e")
    }
}

/** Starts [intent] from [activity] for a result, logging instead of throwing when there is no activity or none can take it. */
fun startActivityForResultCatching(activity: Activity?, intent: Intent, requestCode: Int) {
    try {
        activity?.startActivityForResult(intent, requestCode) ?: Logger.w("[startActivityForResultCatching] no activity for $intent")
    } catch (e: Exception) {
        Logger.w("[startActivityForResultCatching] $intent: $e")
    }
}
