package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.galvivo.permission.CheckPermission
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.R

/**
 * The SDK's permission notice (CheckPermission.requestPermission starts it): lists the
 * permissions the game uses that need an explanation; its button marks the notice as seen, asks
 * the system for the SDK's own permissions, then tells CheckPermission's listener.
 */
class UserAgreeDialog : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hive_user_agree_dialog)
        requireViewById<TextView>(R.id.hive_permission_list).text =
            CheckPermission.getShouldShowRationalePermissions().joinToString("\n") { it.substringAfterLast('.') }
        requireViewById<Button>(R.id.hive_permission_ok).setOnClickListener {
            CheckPermission.checked()
            PlatformHelperImpl.requestUserPermissions(CheckPermission.getShouldRequestPermissions().toList()) { _, _, _ ->
                CheckPermission.getListener()?.onAuthCheckPermissionListener()
            }
            finish()
        }
    }
}
