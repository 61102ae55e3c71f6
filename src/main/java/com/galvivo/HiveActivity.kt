/*
 * Keeps the recent activity behind a weak reference, so storing it never keeps a finished activity
 * alive.
 */
package com.galvivo

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * The game's activity most recently resumed, tracked by [com.galvivo.base.HiveInitializer].
 */
object HiveActivity {
    private var recent: WeakReference<Activity>? = null

    @get:JvmName("recentActivity")
    @set:JvmName("recentActivity")
    var recentActivity: Activity?
        get() = recent?.get()
        set(value) {
            recent = value?.let { WeakReference(it) }
        }

    fun getRecentActivity(): Activity? = recentActivity

    /**
     * False before any activity is set and after the stored one is garbage collected.
     */
    fun isActivityInitialized(): Boolean = recentActivity != null
}
