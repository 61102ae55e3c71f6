/*
 * Records the game's latest activity in HiveActivity.recentActivity for the SDK's screens, and
 * clears it when that activity is destroyed.
 */
package com.galvivo.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger

/**
 * Started by androidx.startup after the core: follows the game's activities so that the SDK's
 * screens open over the current one.
 */
class HiveInitializer : Initializer<HiveInitializer> {
    override fun create(context: Context): HiveInitializer {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Creation and resume both set the activity, so the last one brought forward wins:
            // going back from B to A resets it to A in onActivityResumed.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                HiveActivity.recentActivity = activity
            }

            override fun onActivityResumed(activity: Activity) {
                HiveActivity.recentActivity = activity
            }

            // Compared by identity, so destroying an older activity in the background leaves a
            // newer recorded one in place.
            override fun onActivityDestroyed(activity: Activity) {
                if (HiveActivity.recentActivity === activity) HiveActivity.recentActivity = null
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        Logger.d("[HiveInitializer] created")
        return this
    }

    /**
     * androidx.startup creates HiveCoreInitializer before this initializer.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
