package com.galvivo.push

import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.ConcurrentHashMap

/**
 * The push module: the remote push services the push initializers hand in, started when the SDK
 * is set up and again when a player signs in, and the push consent the player gave on the terms
 * screen.
 */
object PushImpl {
    enum class RemotePushType {
        FCM
    }

    /** One service per type: a later one replaces the earlier. */
    private val remotePushes = ConcurrentHashMap<RemotePushType, BaseRemotePush>()

    private val lifecycleListener = object : HiveLifecycle.HiveLifecycleListener {
        override fun onSetupFinished() {
            remotePushes.values.forEach { it.initialize(HiveLifecycle.account) }
        }

        override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
            remotePushes.values.forEach { it.initialize(hiveAccount) }
        }
    }

    fun addRemotePushInstance(push: BaseRemotePush) {
        remotePushes[push.remotePushType] = push
        HiveLifecycle.registerHiveLifecycleListeners(lifecycleListener)
    }

    fun onAgreement(show: Boolean, remotePush: Push.RemotePush) {
        Property.INSTANCE.setValue(PushKeys.AGREE_NOTICE, remotePush.isAgreeNotice.toString())
        Property.INSTANCE.setValue(PushKeys.AGREE_NIGHT, remotePush.isAgreeNight.toString())
        Property.INSTANCE.writeProperties()
    }
}
