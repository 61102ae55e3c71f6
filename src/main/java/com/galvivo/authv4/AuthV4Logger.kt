package com.galvivo.authv4

import com.galvivo.logger.LoggerImpl

/**
 * The sign-in event log (how and with which providers a player signed in or out).
 */
internal object AuthV4Logger {
    enum class LoginMethod { AUTO_SIGN_IN, HIVE_SIGN_IN }

    enum class LoginType { LOGIN, LOGOUT }

    fun collectLoginEvent(method: LoginMethod, type: LoginType, globalId: String?, idp: String?) {
        LoggerImpl.i("[AuthV4Logger] $type by $method: player $globalId ($idp)")
    }
}
