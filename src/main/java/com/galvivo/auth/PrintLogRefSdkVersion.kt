package com.galvivo.auth

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl

// 현재 사용 중인 Hive SDK의 참조 버전 정보가 있으면 로그로 남긴다.
private fun printLogRefSDKVersion() {
    val refSDKVersion = ConfigurationImpl.getReferenceSDKVersion()
    // Logs only when a reference version is set. An empty value writes nothing.
    if (refSDKVersion.isNotEmpty()) {
        LoggerImpl.i("Hive", refSDKVersion)
    }
}
