package com.galvivo.push

/**
 * Names under which the push module keeps its values in the SDK's property file.
 */
object PushKeys {
    /** The FCM registration token. */
    const val REGID_FCM = "push.regid_fcm"

    /** The FCM sender id the token was made for. */
    const val FCM_SENDER_ID = "push.fcm_sender_id"

    /** The push consent the player gave on the terms screen. */
    const val AGREE_NOTICE = "push.agree_notice"
    const val AGREE_NIGHT = "push.agree_night"
}
