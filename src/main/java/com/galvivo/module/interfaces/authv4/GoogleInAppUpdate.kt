/*
 * Declares the in-app update module contract. launchAppUpdateFlow takes an update type and reports
 * through the five UpdateFlowListener callbacks. completeUpdate takes an optional Boolean
 * callback, which defaults to null.
 */
package com.galvivo.module.interfaces.authv4

import androidx.annotation.AnyThread
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleInAppUpdate : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.authV4_Google_InAppUpdate

    interface UpdateFlowListener {
        fun onNotAvailable()
        fun onDeveloperTriggered()
        fun onDownloading()
        fun onDownloaded()
        fun onCanceled()
    }
    @AnyThread fun launchAppUpdateFlow(appUpdateType: Int, listener: UpdateFlowListener)

    @AnyThread fun completeUpdate(listener: ((Boolean) -> Unit)? = null)
}
