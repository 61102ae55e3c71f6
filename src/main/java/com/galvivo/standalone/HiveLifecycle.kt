package com.galvivo.standalone

import com.galvivo.base.Property
import com.galvivo.core.OauthToken
import com.galvivo.core.Platform
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's shared state between its modules: the signed-in account and the device id, and the
 * listeners that hear of set-up, sign-in and sign-out.
 */
object HiveLifecycle {
    private const val KEY_DID = "hlc.did"

    class HiveAccount {
        var vidType: String? = null
        var vid: String? = null
        var vidSession: String? = null
        var oauthToken: OauthToken? = null
        var did: String? = null
        var uid: String? = null
        var uidSession: String? = null
        var accountId: String? = null
        /** The account id a market ties purchases to; none is given yet. */
        var accountUuid: String? = null
    }

    /** Each member has an empty default, so a listener overrides only what it needs. */
    interface HiveLifecycleListener {
        fun onInitializeFinished() {}
        fun onSetupFinished() {}
        fun onSignIn(hiveAccount: HiveAccount) {}
        fun onSignOut() {}
        fun onReset() {}
        fun onAgreement() {}
        /** A link the game was opened with (an analytics provider's deeplink). */
        fun onProcessUri(uri: String) {}
    }

    private val listeners = CopyOnWriteArrayList<HiveLifecycleListener>()

    private var sdkSetup = false

    /** The signed-in account; an empty account when no one is signed in. */
    @get:JvmName("account")
    @set:JvmName("account")
    var account: HiveAccount = HiveAccount()

    fun getAccount(): HiveAccount = account

    /** The device id the server gave this device, kept in the SDK's property file; the account carries it too. */
    @get:JvmName("did")
    @set:JvmName("did")
    var did: String?
        get() = Property.INSTANCE.getValue(KEY_DID)?.takeIf { it.isNotBlank() }
        set(value) {
            Property.INSTANCE.setValue(KEY_DID, value)
            Property.INSTANCE.writeProperties()
            account.did = value
        }

    fun getDid(): String? = did

    fun setDid(did: String?) {
        this.did = did
    }

    fun isSdkSetup(): Boolean = sdkSetup

    fun getNetworkAvailable(): Boolean = Platform.readNetworkType() != "notConnected"

    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        listeners.addIfAbsent(listener)
    }

    fun onInitializeFinished() = listeners.forEach { it.onInitializeFinished() }

    fun onSetupFinished() {
        sdkSetup = true
        listeners.forEach { it.onSetupFinished() }
    }

    fun onSignIn(hiveAccount: HiveAccount) {
        account = hiveAccount
        listeners.forEach { it.onSignIn(hiveAccount) }
    }

    fun onSignOut() {
        account = HiveAccount()
        listeners.forEach { it.onSignOut() }
    }

    fun onReset() {
        sdkSetup = false
        account = HiveAccount()
        listeners.forEach { it.onReset() }
    }

    fun onAgreement() = listeners.forEach { it.onAgreement() }

    fun onProcessUri(uri: String) = listeners.forEach { it.onProcessUri(uri) }
}
