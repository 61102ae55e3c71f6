package com.galvivo.authv4.provider

import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Module
import java.util.concurrent.ConcurrentHashMap

/**
 * One identity provider as sign-in uses it: its login and logout, and the account it signed in
 * ([myProviderInfo], [userToken]). HIVE is [AuthV4ProviderHive]; the others come from the
 * provider modules registered with HiveModuleManager.
 */
abstract class AuthV4ProviderAdapter(providerType: ProviderType) {
    val myProviderInfo = AuthV4.ProviderInfo(providerType, "")

    @get:JvmName("userToken")
    @set:JvmName("userToken")
    var userToken: String? = null

    fun getUserToken(): String? = userToken

    fun setUserToken(userToken: String?) {
        this.userToken = userToken
    }

    @set:JvmName("userName")
    var userName: String? = null

    fun setUserName(userName: String?) {
        this.userName = userName
    }

    var userProfileImage: String? = null

    @set:JvmName("logIn")
    var isLogIn = false

    fun setLogIn(isLogIn: Boolean) {
        this.isLogIn = isLogIn
    }

    @get:JvmName("mainThreadHandler")
    val mainThreadHandler = Handler(Looper.getMainLooper())

    fun getMainThreadHandler(): Handler = mainThreadHandler

    /** The provider account signed in, or null before a login. */
    fun getProvider(): AuthV4.ProviderInfo? = myProviderInfo.takeIf { isLogIn }

    /** Whether the provider's keys (its app or client id) are set. */
    open fun isProvisionalKey(): Boolean = true

    abstract fun login(listener: ProviderLoginListener)

    abstract fun logout(listener: ProviderLogoutListener)

    open fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    /** Hands a login result to [listener] on the main thread. */
    fun toMainThread(result: ResultAPI, listener: ProviderLoginListener) {
        mainThreadHandler.post { listener.onProviderLoginListener(result) }
    }

    fun toMainThread(result: ResultAPI, listener: ProviderLogoutListener) {
        mainThreadHandler.post { listener.onProviderLogoutListener(result) }
    }

    open fun getProfile(listener: ProviderGetProfileListener?) {
        listener?.onProviderGetProfileListener(ResultAPI())
    }

    open fun getFriends(listener: ProviderFriendsListener) {
        listener.onProviderFriendsListener(ResultAPI(-1, ResultAPI.Code.AuthV4NotSupportedProviderType, "no friends list"), null)
    }

    interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    /**
     * The SDK's side of a provider login: the provider's result as success, cancel (the
     * providers' login-cancel codes) or failure.
     */
    interface AuthV4LoginListener : ProviderLoginListener {
        override fun onProviderLoginListener(result: ResultAPI) {
            when {
                result.isSuccess -> getListener().onAuthV4LoginSuccess(null)
                result.code == ResultAPI.Code.AuthV4ProviderLoginCancel ||
                    result.code == ResultAPI.Code.AuthV4WeverseLoginCancel -> getListener().onAuthV4LoginCancel()
                else -> getListener().onAuthV4LoginFail(result)
            }
        }

        fun getListener(): AuthV4LoginListener
        fun onAuthV4LoginSuccess(playerInfo: AuthV4.PlayerInfo?)
        fun onAuthV4LoginFail(resultAPI: ResultAPI)
        fun onAuthV4LoginCancel()
    }

    interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI)
    }

    interface ProviderFriendsListener {
        fun onProviderFriendsListener(result: ResultAPI, friends: ArrayList<String>?)
    }

    companion object {
        private val instances = ConcurrentHashMap<ProviderType, AuthV4ProviderAdapter>()

        /** The adapter of [providerType], or null when its provider module is not registered. */
        @JvmStatic
        fun getInstance(providerType: ProviderType): AuthV4ProviderAdapter? = instances[providerType]
            ?: (if (providerType == ProviderType.HIVE) AuthV4ProviderHive
                else AuthV4Module.getProvider(providerType)?.providerModuleInstance)
                ?.also { instances[providerType] = it }

        /** Logs out of every provider used so far, then reports success. */
        @JvmStatic
        fun allLogout(listener: ProviderLogoutListener) {
            instances.values.forEach { adapter ->
                adapter.logout(object : ProviderLogoutListener {
                    override fun onProviderLogoutListener(result: ResultAPI) {}
                })
            }
            listener.onProviderLogoutListener(ResultAPI())
        }
    }
}
