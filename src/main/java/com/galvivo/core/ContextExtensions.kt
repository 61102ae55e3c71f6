package com.galvivo.core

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
