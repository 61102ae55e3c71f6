package com.galvivo.push.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galvivo.push.PushConfig

/**
 * Receives a local push's alarm and shows it; after the device restarts, arms the stored local
 * pushes again.
 */
class LocalPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            LocalMessaging.loadConfig()
            return
        }
        // A push that fired is done with and is not armed again.
        PushResourceHandler.remove(context, intent.getIntExtra("noticeID", 0))
        val shown = PushConfig.setReceiveData(context, PushConfig.setReceiveDataNew(context, intent)) ?: return
        PushConfig.setPushType(context, shown)
    }
}
