/*
 * Handles incoming FCM messages. Uninstall-tracking messages are dropped at once. For the rest,
 * the data payload is copied into an Intent, a few numeric fields are converted to Int, and the
 * Intent goes through PushConfig's setReceiveDataNew and setReceiveData. Processing stops if that
 * returns null or clears isRemotePushOperation. Otherwise PushConfig.setPushType runs and, when a
 * broadcast action is given, the Intent is broadcast within this app's package. A notification
 * payload is only logged.
 */
package com.galvivo.push.google.fcm

import android.annotation.SuppressLint
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class MessagingService : FirebaseMessagingService() {

    /**
     * If any one of these keys is present, the message counts as a tracking push, and
     * onMessageReceived returns without touching the payload.
     */
    private fun isUninstallTrackingPush(remoteMessage: RemoteMessage): Boolean {
        return remoteMessage.data.containsKey("af-uinstall-tracking")
                || remoteMessage.data.containsKey("airbridge-uninstall-tracking")
                || remoteMessage.data.containsKey("adjust_purpose")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (isUninstallTrackingPush(remoteMessage)) {
            LoggerImpl.d("[FirebaseMsgService] Message data uninstall tracking data : ${remoteMessage.data}")
            return
        }

        // When the core context is not yet set, for example if the service starts before the app's
        // initializers, the service's base context is used here and its application context is
        // stored for later code.
        val context = if (HiveCoreInitializer.isInitContextInitialized()) {
            HiveCoreInitializer.initContext
        } else {
            baseContext.also {
                HiveCoreInitializer.initContext = it.applicationContext
            }
        }

        LoggerImpl.dL("[FirebaseMsgService] From: ${remoteMessage.from}")
        LoggerImpl.dR("[FirebaseMsgService] From")

        val data = remoteMessage.data
        if (data.isNotEmpty()) {
            LoggerImpl.dL("[FirebaseMsgService] Message data payload: $data")
            LoggerImpl.dR("[FirebaseMsgService] Message data payload")
            val intent = Intent().apply {
                data.keys.forEach { key: String ->
                    data[key].run {
                        LoggerImpl.dL("[FirebaseMsgService] $key = $this")
                        putExtra(key, this)
                    }
                }

                // numeric fields arrive as strings; unparsable values are left as they are
                runCatching {
                    // All three conversions share one runCatching. For example, noticeID "12"
                    // replaces the string extra with Int 12, but "abc" throws there and also skips
                    // the buckettype and bucketsize conversions.
                    getStringExtra("noticeID")?.let {
                        putExtra("noticeID", it.toInt())
                    }

                    getStringExtra("buckettype")?.let {
                        putExtra("buckettype", it.toInt())
                    }

                    getStringExtra("bucketsize")?.let {
                        putExtra("bucketsize", it.toInt())
                    }
                }

                putExtra("isRemotePush", true)
            }
            // A null result from setReceiveData ends handling of the data payload, and the
            // notification block below is skipped too.
            val setReceiveIntent = intent.let {
                PushConfig.setReceiveData(context, PushConfig.setReceiveDataNew(context, it))
            } ?: return

            // A missing extra defaults to true, so only an explicit false stops processing here.
            if (!setReceiveIntent.getBooleanExtra("isRemotePushOperation", true)) {
                return
            }

            LoggerImpl.d("[FirebaseMsgService] setPushType")
            PushConfig.setPushType(context, setReceiveIntent)

            val broadcastAction = setReceiveIntent.getStringExtra("broadcastAction")
            if (!broadcastAction.isNullOrBlank()) {
                LoggerImpl.d("[FirebaseMsgService] start broadcasting : $broadcastAction")
                // setPackage limits delivery to receivers in this app, and putExtras copies every
                // extra from the processed Intent.
                val receiverIntent = Intent(broadcastAction).apply {
                    setPackage(context.packageName)
                    putExtras(setReceiveIntent)
                }
                LoggerImpl.d("[FirebaseMsgService] context.getPackageName() : ${context.packageName}")
                context.sendBroadcast(receiverIntent)
            }
        }

        // The notification body is only logged; this also runs when the data payload was empty.
        val notification = remoteMessage.notification
        if (notification != null) {
            LoggerImpl.d("[FirebaseMsgService] Message Notification Body: " + notification.body)
        }
    }
}
