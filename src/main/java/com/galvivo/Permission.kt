/*
 * Declares one callback, handing back a result and a list of permission notice entries that may be
 * null.
 */
package com.galvivo

import com.galvivo.authv4.AuthV4PermissionViewData

/**
 * The permission notice's listener types.
 */
class Permission {
    interface PermissionViewDataListener {
        fun onPermissionViewDataCallback(resultApi: ResultAPI, permissionViewDataList: ArrayList<AuthV4PermissionViewData>?)
    }
}
