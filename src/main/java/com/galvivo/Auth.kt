package com.galvivo

import com.galvivo.auth.AuthImpl

/**
 * The first sign-in API's (v1) facade, as AuthV4 sign-out reaches it.
 */
object Auth {
    @JvmStatic
    fun signout() = AuthImpl.signout()
}
