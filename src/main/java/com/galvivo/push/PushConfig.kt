package com.galvivo.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.galvivo.logger.LoggerImpl

/**
 * Turns a received push (a remote message's data or a local push that fired) into the
 * notification the player sees. The intent's extras carry "noticeID", "title" and "msg".
 */
object PushConfig {
    const val TAG = "PushConfig"

    private const val CHANNEL_ID = "hive_push"

    /** Gives a push without a title the app's name as its title. */
    fun setReceiveDataNew(context: Context, intent: Intent): Intent = intent.apply {
        if (getStringExtra("title").isNullOrBlank()) {
            putExtra("title", context.applicationInfo.loadLabel(context.packageManager).toString())
        }
    }

    /** The push to show, or null when it has no message to show. */
    fun setReceiveData(context: Context, intent: Intent): Intent? {
        if (intent.getStringExtra("msg").isNullOrBlank()) {
            LoggerImpl.d(TAG, "[setReceiveData] no message to show")
            return null
        }
        return intent
    }

    /** Posts the push as a notification under its noticeID; tapping it opens the game. */
    fun setPushType(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            val name = context.applicationInfo.loadLabel(context.packageManager)
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val noticeID = intent.getIntExtra("noticeID", 0)
        val icon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(icon)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("msg"))
            .setAutoCancel(true)
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            launch.putExtras(intent)
            builder.setContentIntent(PendingIntent.getActivity(context, noticeID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        LoggerImpl.d(TAG, "[setPushType] notify $noticeID")
        manager.notify(noticeID, builder.build())
    }
}
