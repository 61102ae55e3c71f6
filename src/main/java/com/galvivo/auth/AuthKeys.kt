package com.galvivo.auth

/**
 * Keys of the values the SDK keeps in its property file.
 */
object AuthKeys {
    /** "true" once the player has seen the permission notice. */
    const val IS_CHECKED_PERMISSION = "auth.is_checked_permission"
}
