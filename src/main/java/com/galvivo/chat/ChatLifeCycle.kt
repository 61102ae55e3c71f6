/*
 * Each instance registers itself with HiveLifecycle on construction and disconnects ChatImpl on
 * both sign-in and sign-out.
 */
package com.galvivo.chat

import com.galvivo.standalone.HiveLifecycle

internal class ChatLifeCycle: HiveLifecycle.HiveLifecycleListener {
    init {
        HiveLifecycle.registerHiveLifecycleListeners(this)
    }
    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        ChatImpl.disconnect(null)
    }

    override fun onSignOut() {
        ChatImpl.disconnect(null)
    }

}
