/*
 * Holds a login type and a listener so that a later call reruns the same login.
 */
package com.galvivo.auth

/**
 * 로그인 재시도
 */
private class AuthLoginRetry(private val loginType: AuthDataInterface.LoginType, private val listener: AuthDataInterface.AuthLoginListener): ()->Unit {
    override fun invoke() {
        AuthImpl.login(loginType, listener)
    }
}
