package com.galvivo.core

import org.json.JSONObject

/**
 * Names of the header fields and body parameters that the SDK sends; [value] is the name on the wire.
 */
@Suppress("EnumEntryName")
enum class HiveKeys(val value: String) {
    KEY_AUTHORIZATION("Authorization"),
    KEY_Authorization("Authorization"),
    KEY_X_Access_Token("X-Access-Token"),
    KEY_agreement("agreement"),
    KEY_analyticsId("analyticsId"),
    KEY_appId("appId"),
    KEY_appName("appName"),
    KEY_app_version("app_version"),
    KEY_appid("appid"),
    KEY_authorization("authorization"),
    KEY_channelId("channelId"),
    KEY_channelName("channelName"),
    KEY_client_id("client_id"),
    KEY_code("code"),
    KEY_code_challenge("code_challenge"),
    KEY_code_challenge_method("code_challenge_method"),
    KEY_code_verifier("code_verifier"),
    KEY_content_key("content_key"),
    KEY_country("country"),
    KEY_custom_auth_key("custom_auth_key"),
    KEY_data("data"),
    KEY_device_model("device_model"),
    KEY_did("did"),
    KEY_event("event"),
    KEY_events("events"),
    KEY_extraData("extraData"),
    KEY_forced("forced"),
    KEY_game_language("game_language"),
    KEY_grant_type("grant_type"),
    KEY_hiveCountry("hiveCountry"),
    KEY_hiveSdkToken("hiveSdkToken"),
    KEY_hive_theme("hive_theme"),
    KEY_idp_appid("idp_appid"),
    KEY_idp_id("idp_id"),
    KEY_idp_token("idp_token"),
    KEY_idp_user_id("idp_user_id"),
    KEY_is_email("is_email"),
    KEY_is_gpg_emulator("is_gpg_emulator"),
    KEY_is_ingame("is_ingame"),
    KEY_key("key"),
    KEY_language("language"),
    KEY_maxMemberCount("maxMemberCount"),
    KEY_mdn("mdn"),
    KEY_name("name"),
    KEY_os("os"),
    KEY_os_api_level("os_api_level"),
    KEY_os_version("os_version"),
    KEY_password("password"),
    KEY_pid("pid"),
    KEY_player("player"),
    KEY_playerId("playerId"),
    KEY_player_id("player_id"),
    KEY_player_token("player_token"),
    KEY_point("point"),
    KEY_promotion("promotion"),
    KEY_ready("ready"),
    KEY_refresh_token("refresh_token"),
    KEY_scheme("scheme"),
    KEY_sdk_version("sdk_version"),
    KEY_secret("secret"),
    KEY_secretId("secretId"),
    KEY_serverId("serverId"),
    KEY_session_key("session_key"),
    KEY_token("token"),
    KEY_type("type"),
    KEY_type_webview("type_webview"),
    KEY_user_id("user_id"),
    KEY_value("value"),
    KEY_view_id("view_id");
}

/**
 * Puts [value] under [key]; a key given without a value is declared with JSON null, so that
 * [JSONObject.has] is true and [JSONObject.isNull] stays true until the value is set.
 */
fun JSONObject.put(key: HiveKeys, value: Any? = null): JSONObject = put(key.value, value ?: JSONObject.NULL)

/**
 * Puts [value] under [name], storing JSON null for a null value instead of removing the name.
 */
fun JSONObject.putCheck(name: String, value: Any?): JSONObject = put(name, value ?: JSONObject.NULL)
