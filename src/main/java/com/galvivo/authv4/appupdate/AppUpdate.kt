package com.galvivo.authv4.appupdate

import com.galvivo.AuthV4
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate

/**
 * The in-app update a maintenance notice may offer, through the Google in-app update module.
 */
object AppUpdate {
    /** Google Play's IMMEDIATE update type. */
    private const val IMMEDIATE = 1

    /** The update type a notice asks for: an OPEN_URL notice is an update; null otherwise. */
    fun appUpdateType(info: AuthV4.AuthV4MaintenanceInfo): Int? =
        if (info.action == AuthV4.AuthV4MaintenanceActionType.OPEN_URL) IMMEDIATE else null

    /** Starts the update; [callback] gets true when it runs, false when there is none to run. */
    fun launchAppUpdateFlow(appUpdateType: Int?, callback: (Boolean) -> Unit) {
        val module = HiveModuleManager.getHiveModule<GoogleInAppUpdate>()
        if (appUpdateType == null || module == null) {
            callback(false)
            return
        }
        module.launchAppUpdateFlow(appUpdateType, object : GoogleInAppUpdate.UpdateFlowListener {
            override fun onNotAvailable() = callback(false)
            override fun onDeveloperTriggered() = callback(true)
            override fun onDownloading() = callback(true)
            override fun onDownloaded() = callback(true)
            override fun onCanceled() = callback(false)
        })
    }
}
