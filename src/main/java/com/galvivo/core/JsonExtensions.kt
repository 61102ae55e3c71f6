package com.galvivo.core

import org.json.JSONObject

/** The string under [key], or null when the key is absent or JSON null. */
fun optStringOrNull(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.optString(key)

/** [JSONObject.put] under a [HiveKeys] name, for callers that name the object first. */
fun put(json: JSONObject, key: HiveKeys, value: Any?): JSONObject = json.put(key, value)
