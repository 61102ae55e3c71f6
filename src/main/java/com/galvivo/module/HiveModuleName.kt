/*
 * Builds every module registry key at compile time by joining one shared package prefix with an
 * interface path. A key therefore equals its interface's fully qualified name only while the
 * interface stays at that path. Each module interface returns its key from getHiveModuleName().
 */
package com.galvivo.module

/**
 * The registry key of each module: the fully qualified name of the module's interface, which is
 * what [HiveModuleManager.getHiveModule] looks a typed module up by.
 */
object HiveModuleName {
    /**
     * Private and const, so it is inlined into each key below and is never a key itself.
     */
    private const val interfaces = "com.galvivo.module.interfaces"

    /**
     * HiveMatchMaking, HiveHercules and HivePromotion return these exact strings from
     * getHiveModuleName(). Moving or renaming one of those interfaces means changing its key here
     * too, or the two stop matching.
     */
    const val chat = "$interfaces.HiveChat"
    const val hercules = "$interfaces.HiveHercules"
    const val matchMaking = "$interfaces.HiveMatchMaking"
    const val promotion = "$interfaces.HivePromotion"
    /**
     * Keys in sub-packages carry the sub-package segment. For example, push.GoogleFcm gives
     * com.galvivo.module.interfaces.push.GoogleFcm, which is the package GoogleFcm is declared in.
     */
    const val push_Google_Fcm = "$interfaces.push.GoogleFcm"
    const val authV4_DeviceManagement = "$interfaces.authv4.DeviceManagement"
    const val authV4_RealNameVerification = "$interfaces.authv4.RealNameVerification"
    const val iapV4_Repayment = "$interfaces.iapv4.Repayment"
    const val service_Google_Base = "$interfaces.GoogleBase"
    const val promotion_Google_InAppReview = "$interfaces.promotion.GoogleInAppReview"
    const val authV4_Google_InAppUpdate = "$interfaces.authv4.GoogleInAppUpdate"
    const val authV4_Google_Recaptcha = "$interfaces.authv4.GoogleRecaptcha"
    /**
     * All sign-in provider keys sit under authv4.provider. ProviderSteam, ProviderTelegram,
     * ProviderVk, ProviderWeverse and ProviderX each return their own key from this group.
     */
    const val authV4_Provider_Facebook = "$interfaces.authv4.provider.ProviderFacebook"
    const val authV4_Provider_FacebookCloudGame = "$interfaces.authv4.provider.ProviderFacebookCloudGame"
    const val authV4_Provider_Hive_Membership = "$interfaces.authv4.provider.ProviderHiveMembership"
    const val authV4_Provider_Google_SignIn = "$interfaces.authv4.provider.ProviderGoogleSignIn"
    const val authV4_Provider_Qq = "$interfaces.authv4.provider.ProviderQq"
    const val authV4_Provider_Vk = "$interfaces.authv4.provider.ProviderVk"
    const val authV4_Provider_WeChat = "$interfaces.authv4.provider.ProviderWeChat"
    const val authV4_Provider_Apple_SignIn = "$interfaces.authv4.provider.ProviderAppleSignIn"
    const val authV4_Provider_Line = "$interfaces.authv4.provider.ProviderLine"
    const val authV4_Provider_Weverse = "$interfaces.authv4.provider.ProviderWeverse"
    const val authV4_Provider_Google_PlayGames = "$interfaces.authv4.provider.ProviderGooglePlayGames"
    const val authV4_Provider_Huawei = "$interfaces.authv4.provider.ProviderHuawei"
    const val authV4_Provider_Steam = "$interfaces.authv4.provider.ProviderSteam"
    const val authV4_Provider_X = "$interfaces.authv4.provider.ProviderX"
    const val authV4_Provider_Telegram = "$interfaces.authv4.provider.ProviderTelegram"
}
