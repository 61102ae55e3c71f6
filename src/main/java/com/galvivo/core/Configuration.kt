package com.galvivo.core

import com.galvivo.core.configuration.HiveZoneType

/**
 * Settings that the core layer reads; the SDK's XML configuration fills them at setup.
 */
object Configuration {
    /** Base address of the SDK's servers (scheme, host and port); UrlManager builds every API address on it. */
    @JvmStatic
    var serverUrl: String = ""

    @JvmStatic
    var zone: HiveZoneType = HiveZoneType.SANDBOX

    /** Sends a failed or slow request once more (see Protocol.retryNetwork). */
    @JvmStatic
    var retryNetwork: Boolean = true

    /** Sends requests straight to the mirror server when one is known for the address. */
    @JvmStatic
    var isMirrorUrlDirect: Boolean = false

    @JvmStatic
    var connectTimeoutSeconds: Int = 10

    @JvmStatic
    var useHercules: Boolean = false

    /** The last sign-in's under-13 age gate answer. */
    @JvmStatic
    var ageGateU13: Boolean = false
}
