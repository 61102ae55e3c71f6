/*
 * Stand-ins for the identity providers' SDKs behind the provider modules (Steam, Telegram, VK,
 * Weverse, X; and the Facebook module, whose adapter is the module's own), which can't be had here. Each is a provider module as the SDK finds one: it
 * implements the module interface and AuthV4Module (whose adapter is the SDK's AuthV4Provider*
 * object) and registers itself with HiveModuleManager from its androidx.startup Initializer, which
 * the game's run starts. Its login signs in the user the caller put in [ProviderStandIn.users] for
 * that provider, with a fresh token; with no user there, the user cancels. Facebook's friends are
 * the ids the caller put in [FacebookStandIn.friends].
 */
package com.galvivo.stub.provider

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.galvivo.ResultAPI
import androidx.startup.Initializer
import com.galvivo.AuthV4.ProviderType
import com.galvivo.authv4.AuthV4Module
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderSteam
import com.galvivo.authv4.provider.AuthV4ProviderTelegram
import com.galvivo.authv4.provider.AuthV4ProviderVk
import com.galvivo.authv4.provider.AuthV4ProviderWeverse
import com.galvivo.authv4.provider.AuthV4ProviderX
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebook
import com.galvivo.module.interfaces.authv4.provider.ProviderSteam
import com.galvivo.module.interfaces.authv4.provider.ProviderTelegram
import com.galvivo.module.interfaces.authv4.provider.ProviderVk
import com.galvivo.module.interfaces.authv4.provider.ProviderWeverse
import com.galvivo.module.interfaces.authv4.provider.ProviderX
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class ProviderStandIn<T : ProviderStandIn<T>>(private val type: ProviderType) : AuthV4Module, Initializer<T> {
    override fun getVersionInfo(): Map<String, String> = mapOf(type.value to "stand-in")

    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context): T = also { HiveModuleManager.discover(it) } as T

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    /** The user to sign in and a fresh token, or null when the user cancels. */
    protected fun login(): Pair<String, String>? = users[type]?.let { it to "${type.value}-token-${UUID.randomUUID()}" }

    protected val clientId = "stand-in-${type.value.lowercase()}-client"

    companion object {
        /** The provider user id each provider's login signs in. */
        val users = ConcurrentHashMap<ProviderType, String>()
    }
}

class SteamStandIn : ProviderStandIn<SteamStandIn>(ProviderType.STEAM), ProviderSteam {
    override fun getHiveModuleName() = super<ProviderSteam>.getHiveModuleName()
    override val providerModuleInstance: AuthV4ProviderAdapter get() = AuthV4ProviderSteam
    override fun login(activity: Activity?, callback: (accessToken: String?, steamId: String?) -> Unit) {
        val user = login()
        callback(user?.second, user?.first)
    }
}

class TelegramStandIn : ProviderStandIn<TelegramStandIn>(ProviderType.TELEGRAM), ProviderTelegram {
    override fun getHiveModuleName() = super<ProviderTelegram>.getHiveModuleName()
    override val providerModuleInstance: AuthV4ProviderAdapter get() = AuthV4ProviderTelegram
    override val telegramBotId get() = clientId
    override fun login(activity: Activity?, callback: (id: String?, name: String?, hash: String?, msg: String?) -> Unit) {
        val user = login()
        callback(user?.first, user?.first, user?.second, if (user == null) "canceled" else null)
    }
}

class VkStandIn : ProviderStandIn<VkStandIn>(ProviderType.VK), ProviderVk {
    override fun getHiveModuleName() = super<ProviderVk>.getHiveModuleName()
    override val providerModuleInstance: AuthV4ProviderAdapter get() = AuthV4ProviderVk
    override val vkClientId get() = clientId
    override fun login(activity: Activity?, callback: (user: ProviderVk.User?, msg: String?) -> Unit) {
        val user = login()
        callback(user?.let { ProviderVk.User(it.first, it.first, null, it.second) }, if (user == null) "canceled" else null)
    }
}

class WeverseStandIn : ProviderStandIn<WeverseStandIn>(ProviderType.WEVERSE), ProviderWeverse {
    override fun getHiveModuleName() = super<ProviderWeverse>.getHiveModuleName()
    override val providerModuleInstance: AuthV4ProviderAdapter get() = AuthV4ProviderWeverse
    override val weverseClientId get() = clientId
    override fun login(activity: Activity?, callback: (userId: String?, userToken: String?, errorMessage: String?) -> Unit) {
        val user = login()
        callback(user?.first, user?.second, if (user == null) "canceled" else null)
    }

    override fun logout() {}
}

class XStandIn : ProviderStandIn<XStandIn>(ProviderType.X), ProviderX {
    override fun getHiveModuleName() = super<ProviderX>.getHiveModuleName()
    override val providerModuleInstance: AuthV4ProviderAdapter get() = AuthV4ProviderX
    override val xClientId get() = clientId
    override fun login(activity: Activity?, callback: (userId: String?, userName: String?, userToken: String?, errorMessage: String?) -> Unit) {
        val user = login()
        callback(user?.first, user?.first, user?.second, if (user == null) "canceled" else null)
    }
}

class FacebookStandIn : ProviderStandIn<FacebookStandIn>(ProviderType.FACEBOOK), ProviderFacebook {
    override fun getHiveModuleName() = super<ProviderFacebook>.getHiveModuleName()
    override val providerModuleInstance: AuthV4ProviderAdapter get() = Adapter
    override fun shareDialog(activity: Activity, contentUrl: Uri, hashtag: String) {}

    /** The module's adapter: a login of the user given, and the friends given. */
    object Adapter : AuthV4ProviderAdapter(ProviderType.FACEBOOK) {
        override fun login(listener: ProviderLoginListener) {
            val user = users[ProviderType.FACEBOOK]
            myProviderInfo.providerUserId = user ?: ""
            userToken = user?.let { "FACEBOOK-token-${UUID.randomUUID()}" }
            isLogIn = user != null
            toMainThread(if (user != null) ResultAPI() else ResultAPI(-6, ResultAPI.Code.AuthV4ProviderLoginCancel), listener)
        }

        override fun logout(listener: ProviderLogoutListener) {
            isLogIn = false
            toMainThread(ResultAPI(), listener)
        }

        override fun getFriends(listener: ProviderFriendsListener) {
            mainThreadHandler.post { listener.onProviderFriendsListener(ResultAPI(), ArrayList(friends)) }
        }
    }

    companion object {
        /** The provider user ids of the signed-in user's friends. */
        val friends = CopyOnWriteArrayList<String>()
    }
}
