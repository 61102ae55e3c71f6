package com.galvivo.base

import com.galvivo.HiveActivity
import com.galvivo.core.Platform

/**
 * The device and the app as the SDK sees them.
 */
object Android {
    /** The device's Android id, or null where it can't be read. */
    @JvmStatic
    fun internalGetAndroidId(): String? = Platform.getAndroidId()

    /** Closes the game's current activity. */
    @JvmStatic
    fun finish() {
        HiveActivity.recentActivity?.finish()
    }
}
