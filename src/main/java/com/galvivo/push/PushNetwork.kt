package com.galvivo.push

import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.pushv4.FcmInfo
import com.galvivo.protocol.pushv4.RegisterToken
import com.galvivo.standalone.HiveLifecycle

/**
 * The push server's APIs. Callbacks run on the request's own thread.
 */
object PushNetwork {
    /** The game's Firebase project. */
    fun fcmInfo(callback: (FcmInfo) -> Unit) {
        val protocol = Protocol { FcmInfo() }
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.request(callback)
    }

    /**
     * Registers [token] for this device and, once signed in, player [vid], with the push consent
     * the player gave; [callback] hears whether the server took it.
     */
    fun registerToken(type: PushImpl.RemotePushType, token: String, vid: String?, callback: (Boolean) -> Unit) {
        val protocol = Protocol { RegisterToken() }
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.did)
        protocol.setParam("vid", vid?.takeIf { it.isNotBlank() })
        protocol.setParam("push_type", type.name)
        protocol.setParam("token", token)
        protocol.setParam("agree_notice", Property.INSTANCE.getValue(PushKeys.AGREE_NOTICE, "true").toBoolean())
        protocol.setParam("agree_night", Property.INSTANCE.getValue(PushKeys.AGREE_NIGHT, "true").toBoolean())
        protocol.request { callback(it.response.isSuccess) }
    }
}
