package com.galvivo.platformhelper

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * The platform helper's implementation: the in-app web view, and the system's permission request
 * from the SDK's own activity, each over the game's current activity.
 */
object PlatformHelperImpl {
    private const val REQUEST_USER_PERMISSIONS = 29513

    fun showInAppWebView(param: PlatformHelper.InAppWebViewParam, listener: PlatformHelper.InAppWebViewListener) {
        val activity = HiveActivity.recentActivity
            ?: return listener.onClosed(ResultAPI(-1, ResultAPI.Code.SocialInvalidParam, "no activity to show the web view over"))
        InAppWebView(activity, param).show(listener)
    }

    /**
     * Asks the system for [permissions] and answers with the ones granted and the ones denied; an
     * empty list answers at once.
     */
    fun requestUserPermissions(permissions: List<String>, listener: (ResultAPI, List<String>, List<String>) -> Unit) {
        LoggerImpl.d("[PlatformHelperImpl] requestUserPermissions $permissions")
        if (permissions.isEmpty()) {
            listener(ResultAPI(), emptyList(), emptyList())
            return
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                activity.requestPermissions(permissions.toTypedArray(), REQUEST_USER_PERMISSIONS)
            }

            override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                if (requestCode != REQUEST_USER_PERMISSIONS) return
                val (granted, denied) = permissions.indices.partition { grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED }
                isCalledFinish = true
                activity.finish()
                listener(ResultAPI(), granted.map { permissions[it] }, denied.map { permissions[it] })
            }
        })
    }
}
