package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

/**
 * What a screen shown in [HiveUiActivity] does at each step of that activity's life.
 */
abstract class OnActivityLifecycle {
    /** Set once the screen has asked its activity to finish. */
    @get:JvmName("calledFinish")
    var isCalledFinish = false

    fun isCalledFinish(): Boolean = isCalledFinish

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onDestroy(activity: Activity) {}
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    open fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}

    /** True when the screen handled the back press itself. */
    open fun onBackPressed(): Boolean = false
}
