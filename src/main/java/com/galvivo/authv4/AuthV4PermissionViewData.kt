package com.galvivo.authv4

/** A permission as AuthV4Impl.requestPermissionViewData reports it. */
class AuthV4PermissionViewData(
    val permissionDescription: String,
    val permissionName: String,
    val permissionDetailDescription: String,
    val permissionImageId: Int,
)
