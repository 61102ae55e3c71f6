/*
 * The SDK's example: a small game Activity that starts the SDK and prints what came back.
 * RunExample starts it under Robolectric, doing the host's part (the InitializationProvider and
 * the Activity) and no more. Run it with the command in README.md.
 */
package com.galvivo.example

import android.app.Activity
import android.os.Bundle
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveHercules

class ExampleGame : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HiveModuleManager.getHiveModule<HiveHercules>()?.let {
            println("[ExampleGame] module ${it.getHiveModuleName()} ${it.getVersionInfo()}")
        }
    }
}
