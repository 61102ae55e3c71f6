package com.galvivo.authv4

/**
 * The AuthV4 keys of the SDK's property file.
 */
internal object AuthV4Keys {
    const val PLAYER_INFO_SERIALIZE = "authv4.player_info_json"
    const val AGREEMENT_SENT_PLAYER_LIST = "authv4.agreement_sent_player_list"
    const val OFFLINE_AUTHV4_SIGN_IN_FINISH = "authv4.sign_in_finish"
}
