package com.galvivo.push

import com.galvivo.Push
import com.galvivo.base.Property

/**
 * The push consent the player gave on the terms screen, kept for the push module.
 */
object PushImpl {
    fun onAgreement(show: Boolean, remotePush: Push.RemotePush) {
        Property.INSTANCE.setValue("push.agree_notice", remotePush.isAgreeNotice.toString())
        Property.INSTANCE.setValue("push.agree_night", remotePush.isAgreeNight.toString())
        Property.INSTANCE.writeProperties()
    }
}
