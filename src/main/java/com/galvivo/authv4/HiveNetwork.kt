package com.galvivo.authv4

import com.galvivo.base.Property

/**
 * How the player last played: "saved play type" is set when the game keeps a gamer id linked.
 */
internal object HiveNetwork {
    fun isSavedPlayType(): Boolean = Property.INSTANCE.getValue("authv4.saved_play_type").toBoolean()
}
