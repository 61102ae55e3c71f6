/*
 * Shows every SDK screen in this one activity class. launch stores the screen's
 * OnActivityLifecycle in a static map under a new id and puts only that id in the intent. onCreate
 * takes the entry out of the map, and the activity then forwards its callbacks to it. Because the
 * entry is removed on first use, a second onCreate for the same id (as when the activity is
 * re-created) finds nothing and finishes.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.ResultAPI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * The activity the SDK's screens (terms, profile, inquiries, ...) are shown in: each launch hands
 * it an [OnActivityLifecycle] that draws the screen and hears of the activity's life.
 */
class HiveUiActivity : Activity() {
    private var lifecycle: OnActivityLifecycle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // remove rather than get, so each lifecycle is handed to only one activity. The -1 default
        // never matches a stored id, since ids start at 1.
        lifecycle = lifecycles.remove(intent.getIntExtra(EXTRA_ID, -1))
        // With no lifecycle there is nothing to draw, so the activity closes at once and none of
        // the forwarded callbacks run.
        lifecycle?.onCreate(this, savedInstanceState) ?: finish()
    }

    override fun onDestroy() {
        // The screen hears of its end before the platform tears the activity down; HiveUi destroys
        // its WebView and notifies its closed listeners here.
        lifecycle?.onDestroy(this)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        lifecycle?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        lifecycle?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        lifecycle?.onConfigurationChanged(this, newConfig)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The default back behaviour (finishing) runs only when the screen did not return true. A
        // missing lifecycle yields null, which is not true, so back still closes the activity.
        if (lifecycle?.onBackPressed() != true) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    companion object {
        private const val EXTRA_ID = "hive_ui_lifecycle_id"
        private val ids = AtomicInteger()
        private val lifecycles = ConcurrentHashMap<Int, OnActivityLifecycle>()

        @JvmStatic
        fun launch(activity: Activity?, intent: Intent, lifecycle: OnActivityLifecycle) {
            // With no activity nothing is stored and nothing is launched, so the lifecycle's
            // callbacks never run.
            if (activity == null) return
            // The first launch gets 1, the next 2, and so on.
            val id = ids.incrementAndGet()
            lifecycles[id] = lifecycle
            // setClass replaces any target the caller's intent named but keeps its extras, so
            // callers can pass their own data alongside the id.
            activity.startActivity(intent.setClass(activity, HiveUiActivity::class.java).putExtra(EXTRA_ID, id))
        }

        @JvmStatic
        fun launch(activity: Activity?, lifecycle: OnActivityLifecycle) = launch(activity, Intent(), lifecycle)

        /** A screen that only reports when it is closed. */
        @JvmStatic
        fun launch(activity: Activity?, onClosed: (ResultAPI) -> Unit) = launch(activity, object : OnActivityLifecycle() {
            // The listener receives a ResultAPI made with its no-argument constructor, whichever
            // way the activity ended.
            override fun onDestroy(activity: Activity) = onClosed(ResultAPI())
        })
    }
}
