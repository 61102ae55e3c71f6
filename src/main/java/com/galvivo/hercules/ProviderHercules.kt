package com.galvivo.hercules

/**
 * The native security module's entry points, in libHercules.so (loaded by HerculesInitializer).
 */
object ProviderHercules {
    @JvmStatic
    external fun initialize()

    @JvmStatic
    external fun setDeviceId(did: String?)

    @JvmStatic
    external fun setPlayerId(id: String?)
}
