package com.galvivo.core

import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/** Puts the common fields of the SDK's web pages' posts: the game, the device and the SDK. */
fun JSONObject.putCommonInfo(): JSONObject = apply {
    put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
    put(HiveKeys.KEY_did, HiveLifecycle.did)
    put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
    put(HiveKeys.KEY_os_version, Android.getOSVersion())
    put(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
    put(HiveKeys.KEY_os, Platform.platform)
    put(HiveKeys.KEY_device_model, Android.deviceModel)
    put(HiveKeys.KEY_country, Android.country)
    put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
}
