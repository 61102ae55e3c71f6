package com.galvivo.permission

import android.content.pm.PackageManager
import com.galvivo.ResultAPI
import com.galvivo.core.HiveCoreInitializer

/** A permission as the permission notice shows it. */
class PermissionViewData(
    val permissionName: String,
    val permissionDescription: String,
    val permissionDetailDescription: String,
    val permissionImageId: Int,
)

interface PermissionViewDataCallback {
    fun onPermissionViewDataCallback(resultApi: ResultAPI, permissionViewDataList: List<PermissionViewData>?)
}

/**
 * The permissions the app asks for, as the permission notice lists them.
 */
object PermissionImpl {
    /** Set once the game asked for the notice's data, to show its own notice instead of the SDK's. */
    private var calledRequestPermissionViewData = false

    fun hasCalledRequestPermissionViewData(): Boolean = calledRequestPermissionViewData

    fun requestPermissionViewData(callback: PermissionViewDataCallback) {
        calledRequestPermissionViewData = true
        val context = HiveCoreInitializer.initContext
        val permissions = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        callback.onPermissionViewDataCallback(ResultAPI(), permissions.map { PermissionViewData(it, "", "", 0) })
    }
}
