/*
 * Defines the contract for AuthV4 provider modules, each of which exposes a provider adapter. The
 * companion looks up a registered module by name, by another module's name, or by ProviderType;
 * the last maps the type to a module name first. Every lookup yields null when the type has no
 * mapped name, when HiveModuleManager returns nothing, or when the module found is not an
 * AuthV4Module.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4.ProviderType
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

internal interface AuthV4Module : HiveModule {
    val providerModuleInstance: AuthV4ProviderAdapter

    companion object {
        /**
         * Provider types not listed here have no module name, so getProvider by type returns null
         * for them.
         */
        private fun getHiveModuleNameFromAuthV4ProviderType(providerType: ProviderType): String? = run {
            when (providerType) {
                ProviderType.HIVE -> HiveModuleName.authV4_Provider_Hive_Membership
                ProviderType.FACEBOOK -> HiveModuleName.authV4_Provider_Facebook
                ProviderType.GOOGLE -> HiveModuleName.authV4_Provider_Google_SignIn
                ProviderType.QQ -> HiveModuleName.authV4_Provider_Qq
                ProviderType.VK -> HiveModuleName.authV4_Provider_Vk
                ProviderType.WECHAT -> HiveModuleName.authV4_Provider_WeChat
                ProviderType.SIGNIN_APPLE -> HiveModuleName.authV4_Provider_Apple_SignIn
                ProviderType.LINE -> HiveModuleName.authV4_Provider_Line
                ProviderType.WEVERSE -> HiveModuleName.authV4_Provider_Weverse
                ProviderType.GOOGLE_PLAY_GAMES -> HiveModuleName.authV4_Provider_Google_PlayGames
                ProviderType.HUAWEI -> HiveModuleName.authV4_Provider_Huawei
                ProviderType.STEAM -> HiveModuleName.authV4_Provider_Steam
                ProviderType.X -> HiveModuleName.authV4_Provider_X
                ProviderType.TELEGRAM -> HiveModuleName.authV4_Provider_Telegram
                else -> null
            }
        }

        internal fun getProvider(hiveModuleName: String): AuthV4Module? = run {
            // The safe cast turns both a missing module and a module of another kind into null.
            HiveModuleManager.getHiveModule(hiveModuleName) as? AuthV4Module
        }
        /**
         * Looks up by the module's name, so it returns whatever is registered under that name, not
         * necessarily the object passed in.
         */
        internal fun getProvider(hiveModule: HiveModule): AuthV4Module? = run {
            getProvider(hiveModuleName = hiveModule.getHiveModuleName())
        }
        internal fun getProvider(providerType: ProviderType): AuthV4Module? = run {
            val providerHiveModuleName = getHiveModuleNameFromAuthV4ProviderType(providerType = providerType)
            if (providerHiveModuleName != null) {
                getProvider(hiveModuleName = providerHiveModuleName)
            } else null
        }
    }
}
