package com.galvivo.push

import android.content.Context
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

/**
 * A remote push service (FCM): [initialize] gets its token, which [registerToken] registers with
 * the SDK's push server for this device and the account last given to [initialize].
 */
abstract class BaseRemotePush(context: Context, val remotePushType: PushImpl.RemotePushType) {
    @get:JvmName("baseRemotePushContext")
    @set:JvmName("baseRemotePushContext")
    var baseRemotePushContext: Context = context

    fun setBaseRemotePushContext(context: Context) {
        baseRemotePushContext = context
    }

    private var enablePush = false

    fun setEnablePush(enable: Boolean) {
        enablePush = enable
    }

    /** The account the token is registered for; null or empty before a sign-in. */
    protected var cachedAccount: HiveLifecycle.HiveAccount? = null

    open fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {
        this.cachedAccount = cachedAccount
    }

    /** The property the token is kept under. */
    private val regIdKey: String
        get() = when (remotePushType) {
            PushImpl.RemotePushType.FCM -> PushKeys.REGID_FCM
        }

    /** Registers the stored token; [listener] hears whether the server took it. */
    fun registerToken(listener: ((Boolean) -> Unit)?, from: String) {
        val token = Property.INSTANCE.getValue(regIdKey)
        if (!enablePush || token.isNullOrBlank()) {
            LoggerImpl.w(Push.getTAG(), "[registerToken] ($from) push disabled or no token")
            listener?.invoke(false)
            return
        }
        PushNetwork.registerToken(remotePushType, token, cachedAccount?.vid) { success ->
            LoggerImpl.d(Push.getTAG(), "[registerToken] ($from) success: $success")
            listener?.invoke(success)
        }
    }
}
