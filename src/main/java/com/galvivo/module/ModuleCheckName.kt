package com.galvivo.module

/**
 * Names under which modules report their versions in getVersionInfo().
 */
object ModuleCheckName {
    const val hive_Chat = "Hive_Chat"
    const val hive_Hercules = "Hive_Hercules"
    const val hercules_Security = "Hercules_Security"
    const val hive_MatchMaking = "Hive_MatchMaking"
    const val hive_Push_Google_Fcm = "Hive_Push_Google_Fcm"
    const val firebase_Messaging = "Firebase_Messaging"
}
