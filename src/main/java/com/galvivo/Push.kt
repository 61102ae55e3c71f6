package com.galvivo

/**
 * Push consent as the terms screen reports it.
 */
class Push {
    /** Whether the player accepts push messages, and push messages at night. */
    class RemotePush(val isAgreeNotice: Boolean, val isAgreeNight: Boolean)
}
