package com.galvivo.authv4

/** How AuthV4Account.connectSavedToken links the saved token: NO_MAP links without a map screen. */
internal enum class ConnectLaunchOption { NO_MAP }
