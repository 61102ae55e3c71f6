/*
 * Stand-ins for three outside modules of the SDK that are not in this tree: device management,
 * real-name verification and repayment. Each registers itself with HiveModuleManager through its
 * androidx.startup Initializer, as the module's own library would; its screens are the stand-in
 * server's pages (stubs/server/com/galvivo/stub/WebPageRoutes.kt) shown in HiveUiActivity, and the
 * device check asks that server whether the player may use this device.
 */
package com.galvivo.stub.modules

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.startup.Initializer
import com.galvivo.ResultAPI
import com.galvivo.authv4.WebPageLifecycle
import com.galvivo.core.Configuration
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.RealNameVerification
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** A module's page for [account], answering [callback] once it closes: done, or canceled without an answer. */
private fun showPage(activity: Activity?, path: String, account: HiveLifecycle.HiveAccount, callback: (ResultAPI) -> Unit) {
    val data = JSONObject().put("player_id", account.vid).put("did", account.did).toString()
    HiveUiActivity.launch(activity, object : WebPageLifecycle(Configuration.serverUrl + path, data) {
        override fun onClosed(answer: Uri?) =
            callback(if (answer != null) ResultAPI() else ResultAPI(-6, ResultAPI.Code.AuthV4Cancel, "$path closed"))
    })
}

class DeviceManagementModule : DeviceManagement {
    override fun getVersionInfo(): Map<String, String> = emptyMap()

    override fun show(activity: Activity?, account: HiveLifecycle.HiveAccount, defaultCheckPwd: Boolean, callback: (ResultAPI) -> Unit) =
        showPage(activity, "/web/device-management", account, callback)

    override fun checkDevice(activity: Activity?, account: HiveLifecycle.HiveAccount, isU13: Boolean, callback: (ResultAPI) -> Unit) {
        thread {
            val result = runCatching {
                val connection = URL(Configuration.serverUrl + "/device/check").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(JSONObject().put("player_id", account.vid).put("did", account.did).toString().toByteArray()) }
                JSONObject(connection.inputStream.bufferedReader().readText()).optInt("result_code", -1)
            }.getOrDefault(-1)
            callback(if (result == 0) ResultAPI() else ResultAPI(-1, ResultAPI.Code.AuthV4InvalidResponseData, "this device is not allowed"))
        }
    }
}

class RealNameVerificationModule : RealNameVerification {
    override fun getVersionInfo(): Map<String, String> = emptyMap()

    override fun verify(activity: Activity?, account: HiveLifecycle.HiveAccount, listener: (ResultAPI) -> Unit) =
        showPage(activity, "/web/real-name", account, listener)
}

class RepaymentModule : Repayment {
    override fun getVersionInfo(): Map<String, String> = emptyMap()

    override fun showRepayment(activity: Activity?, listener: (ResultAPI) -> Unit) =
        showRepayment(activity, HiveLifecycle.account, listener)

    override fun showRepayment(activity: Activity?, account: HiveLifecycle.HiveAccount, listener: (ResultAPI) -> Unit) =
        showPage(activity, "/web/repayment", account, listener)
}

/** Registers the three modules, as their libraries' initializers would. */
class StandInModulesInitializer : Initializer<Unit> {
    override fun create(context: Context) {
        HiveModuleManager.discover(DeviceManagementModule())
        HiveModuleManager.discover(RealNameVerificationModule())
        HiveModuleManager.discover(RepaymentModule())
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
