package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.galvivo.R
import com.galvivo.permission.CheckPermission
import com.galvivo.platformhelper.PlatformHelperImpl

/**
 * The SDK's permission notice (CheckPermission.requestPermission starts it): lists the
 * permissions the game uses that need an explanation. Closing it, by its button or by going back,
 * marks the notice as seen, asks the system for the SDK's own permissions, then tells
 * CheckPermission's listener.
 */
class UserAgreeDialog : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hive_user_agree_dialog)
        setFinishOnTouchOutside(false)
        requireViewById<TextView>(R.id.hive_permission_list).text =
            CheckPermission.getShouldShowRationalePermissions().joinToString("\n") { it.substringAfterLast('.') }
        requireViewById<Button>(R.id.hive_permission_ok).setOnClickListener { close() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = close()

    private fun close() {
        CheckPermission.checked()
        PlatformHelperImpl.requestUserPermissions(CheckPermission.getShouldRequestPermissions().toList()) { _, _, _ ->
            CheckPermission.getListener()?.onAuthCheckPermissionListener()
        }
        finish()
    }
}
