package com.galvivo.auth

/**
 * The first sign-in API (v1). It is not in the build, so it is never initialized; AuthV4 setup
 * checks it so that the two are not used together.
 */
object AuthImpl {
    private var initialized = false

    fun isInitialize(): Boolean = initialized

    fun signout() {
        initialized = false
    }
}
