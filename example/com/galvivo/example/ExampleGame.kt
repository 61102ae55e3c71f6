/*
 * The SDK's example: a small game Activity that starts the SDK, runs setup and a guest sign-in,
 * and prints what came back. RunExample starts it under Robolectric, doing the host's part (the
 * InitializationProvider and the Activity) and no more. Run it with the command in README.md.
 */
package com.galvivo.example

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveHercules

class ExampleGame : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HiveModuleManager.getHiveModule<HiveHercules>()?.let {
            println("[ExampleGame] module ${it.getHiveModuleName()} ${it.getVersionInfo()}")
        }
        AuthV4Impl.setup { setup, _, did, _ ->
            println("[ExampleGame] setup: $setup, did $did")
            if (setup.isFailure) return@setup
            AuthV4Impl.signIn(AuthV4.ProviderType.GUEST) { signIn, player ->
                println("[ExampleGame] guest sign-in: $signIn, player id ${player?.playerId}")
                signedIn = true
            }
        }
    }

    companion object {
        /** Set once the guest sign-in has answered. */
        @Volatile
        var signedIn = false
    }
}
