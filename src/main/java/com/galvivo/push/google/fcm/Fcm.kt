/*
 * Fetches FCM settings from the server, gets a push token from a separately named FirebaseApp and
 * stores it before handing off to the shared registration step. The constructor turns push on and
 * stores the context that getFirebaseApp later needs, so an instance is usable as soon as it
 * exists. initialize calls the base class, then requests the settings through PushNetwork.fcmInfo.
 * When the settings are usable, the cached or newly built FirebaseApp requests a token
 * asynchronously. A non-blank token and the new sender ID are saved to Property and flushed, and
 * then registerToken runs.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.pushv4.FcmInfo
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushNetwork
import com.galvivo.standalone.HiveLifecycle

class Fcm(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {
    /**
     * Built once and then reused, so initializeApp is not called twice with the same app name,
     * which Firebase rejects; it stays null until the first build succeeds.
     */
    private var firebaseApp: FirebaseApp? = null

    init {
        setEnablePush(true)
        setBaseRemotePushContext(context)
        LoggerImpl.d(Push.getTAG(), "FCM enable.")
    }

    private fun getFirebaseApp(fcmInfo: FcmInfo): FirebaseApp {
        return firebaseApp ?: run {
            // takeIf turns a blank value into null, so the elvis operator supplies the fallback;
            // for example, an empty apiKey becomes UrlManager.Fcm.getApiKey(), and the project and
            // application IDs fall back to fixed defaults.
            val apiKey = fcmInfo.response.apiKey.takeIf { it.isNotBlank() } ?: UrlManager.Fcm.getApiKey()
            val projectId = fcmInfo.response.projectId.takeIf { it.isNotBlank() } ?: "YOUR_FIREBASE_PROJECT_ID"
            val applicationId = fcmInfo.response.applicationId.takeIf { it.isNotBlank() } ?: "YOUR_FIREBASE_APPLICATION_ID"
            val senderId = fcmInfo.response.senderId

            val options: FirebaseOptions = FirebaseOptions.Builder().apply {
                setApiKey(apiKey)
                setProjectId(projectId)
                setApplicationId(applicationId)
                // The sender ID has no fallback, so it is only set on the builder when it is not
                // blank.
                if (senderId.isNotBlank()) setGcmSenderId(senderId)
            }.build()

            // The app is created under its own name so it stays apart from the default app.
            // Because the result is cached, later calls return this app even if the settings they
            // are given differ.
            FirebaseApp.initializeApp(baseRemotePushContext, options, "hivesdkfcm").also {
                firebaseApp = it
            }
        }
    }

    override fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {
        super.initialize(cachedAccount)
        // The token step is skipped when the request failed, or when the info is both invalid and
        // missing a sender ID. Invalid info that still has a sender ID goes ahead and uses the
        // fallbacks in getFirebaseApp.
        PushNetwork.fcmInfo { fcmInfo ->
            if (fcmInfo.response.isFailure || (fcmInfo.response.isInvalidFcmInfo && fcmInfo.response.isEmptySenderId)) {
                LoggerImpl.w(
                    Push.getTAG(), """
                    [FCM initialize] <PushNetwork.fcmInfo> failed
                        reason: ${fcmInfo.response.reason}
                        isInvalidFcmInfo: ${fcmInfo.response.isInvalidFcmInfo}
                        isEmptySenderId: ${fcmInfo.response.isEmptySenderId}
                        """.trimIndent()
                )
            } else {
                LoggerImpl.d(Push.getTAG(), "[FCM initialize] <PushNetwork.fcmInfo> success")
                try {
                    // The stored registration ID and sender IDs are only read for the log below;
                    // nothing compares them with the new values.
                    val regID = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                    val savedSenderIDs = Property.INSTANCE.getValue(PushKeys.FCM_SENDER_ID)
                    val newSenderIDs = fcmInfo.response.senderId
                    LoggerImpl.d(Push.getTAG(), """
                        [FCM initialize] - RegistrationId : $regID
                                           old senderIDs : $savedSenderIDs
                                           new senderIDs : $newSenderIDs
                        """.trimIndent()
                    )
                    // This catches exceptions thrown while building the app or requesting the
                    // token. The listener runs later and is outside this block.
                    runCatching {
                        LoggerImpl.d(Push.getTAG(), "[FCM initialize] : register")
                        getFirebaseApp(fcmInfo).get(FirebaseMessaging::class.java).token.addOnCompleteListener { task: Task<String> ->
                            if (task.isSuccessful) {
                                val token = task.result
                                LoggerImpl.iL(Push.getTAG(), "[FCM initialize] - FirebaseMessaging token : $token")
                                LoggerImpl.iR(Push.getTAG(), "[FCM initialize] - FirebaseMessaging token(length) : ${token.length}")
                                // A blank token is logged and dropped, so the values already
                                // stored stay unchanged.
                                if (token.isBlank()) {
                                    LoggerImpl.w(Push.getTAG(), "[FCM initialize] - failed to FirebaseMessaging getToken. : is Blank")
                                } else {
                                    // Both values are set and written to storage before
                                    // registerToken is called.
                                    Property.INSTANCE.setValue(PushKeys.FCM_SENDER_ID, newSenderIDs)
                                    Property.INSTANCE.setValue(PushKeys.REGID_FCM, token)
                                    Property.INSTANCE.writeProperties()
                                    registerToken(null, "initialize")
                                }
                            } else {
                                // Even writing the failure to the log is guarded, so the
                                // completion listener itself does not throw.
                                runCatching {
                                    LoggerImpl.w(Push.getTAG(), "[FCM initialize] - failed to FCM initialize : ${task.exception}")
                                }.onFailure {
                                    LoggerImpl.w(Push.getTAG(), "[FCM initialize] - failed to FCM initialize throw : $it")
                                }
                            }
                        }
                    }.onFailure { e ->
                        e.printStackTrace()
                        LoggerImpl.w(Push.getTAG(), "[FCM initialize] - failed to FirebaseMessaging getToken. : $e")
                    }
                } catch (e: Exception) {
                    // This outer catch also covers the Property reads and the log call that happen
                    // before the token request.
                    LoggerImpl.w(Push.getTAG(), "[FCM initialize] - failed to FCM initialize : $e")
                }
            }
        }
    }
}
