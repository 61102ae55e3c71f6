package com.galvivo

/**
 * Push types a game hands to the SDK: the consent the terms screen reports and the local pushes
 * it schedules.
 */
object Push {
    const val TAG = "Push"

    @JvmStatic
    fun getTAG(): String = TAG

    /** Whether the player accepts push messages, and push messages at night. */
    class RemotePush(val isAgreeNotice: Boolean, val isAgreeNight: Boolean)

    /**
     * A notification shown [after] seconds from its registration; a later push with the same
     * [noticeID] replaces it.
     */
    class LocalPush(var noticeID: Int, var title: String?, var msg: String?, var after: Long)
}
