package com.galvivo.core

import android.util.Base64
import org.json.JSONObject

/**
 * A JSON web token, read for its expiry time ("exp", seconds since the epoch).
 */
class Jwt(token: String) {
    private val payload: JSONObject = JSONObject(
        String(Base64.decode(token.split(".")[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8)
    )

    /** True when the token expires within [margin] seconds from now. */
    fun isExpire(margin: Int = 0): Boolean =
        payload.getLong("exp") <= System.currentTimeMillis() / 1000 + margin
}
