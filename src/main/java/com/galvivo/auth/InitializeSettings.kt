package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.Configuration
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.auth.AuthDataInterface.AuthInitializeListener
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.NetworkSessionDelimiter
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.HiveUserEngagement.UserEngagementListener

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

// region Parse XML and inform initializeListener of successful/failed configuration
/**
 * XML 파일 Parsing과 그 결과를 핸들러를 통해 리스너에 콜백하는 액션을 처리한다.<br>
 * <br>
 * 최초 호출 시 Auth API Setup을 위한 초기화 과정을 거치며<br>
 * 이후 호출 시에는 초기화 중복으로 들어온 호출에 대한 처리만 하게 된다.
 *
 * @param engagementListener 유저 상태 이벤트 콜백을 받을 리스너
 * @param initializeListener 초기화 결과 callback을 받을 리스너
 *
 * @return int 타입 값 (초기화가 정상적으로 진행되었다면 0, 그 외에는 -99)
 */
internal suspend fun initializeSettings(
    engagementListener: UserEngagementListener?,
    initializeListener: AuthInitializeListener?
): Int = suspendCancellableCoroutine { continuation ->
    LoggerImpl.i(AuthDataInterface.TAG, "initializeSettings")

    // A finished setup is reported on the main thread and returns -99 without setting or clearing
    // the in-progress flag.
    if (AuthV4Impl.isSetup()) {
        Handler(Looper.getMainLooper()).post(AlreadySetupNotifier(initializeListener))

        if (continuation.isActive)
            continuation.resume(-99)
        return@suspendCancellableCoroutine
    }

    // A repeat call during setup gets AuthInProgressInitialize and -99. The flag stays set until
    // the wrapper listener or the parse-failure branch clears it.
    if (AuthImpl.isInProgressInitialize) {
        Handler(Looper.getMainLooper()).post(InProgressInitializeNotifier(initializeListener))

        if (continuation.isActive)
            continuation.resume(-99)
        return@suspendCancellableCoroutine
    } else {
        AuthImpl.isInProgressInitialize = true

        NetworkSessionDelimiter.reset()
    }

    var fApiName = ""
    // 성공하면 0 / 실패하면 -99
    var initializeResult = -99

    // 콜백 로그에 사용할 호출 메서드 이름
    fApiName = LoggerImpl.getCallMethodName(2)

    // Hive SDK Version 출력
    val logMsg_HiveSDKVer = StringBuffer().append("\n=== SDK Version ===\n")
        .append("HIVE SDK=").append(Configuration.hiveSDKVersion).append("\n=== SDK Version ===\n\n\n")
    LoggerImpl.d(AuthDataInterface.TAG, logMsg_HiveSDKVer.toString())

    // UserEngagement 리스너 세팅
    if (engagementListener != null) {
        val module = HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name)
        (module as? HiveUserEngagement)?.setEngagementListener(engagementListener)
    }

    // xml 파싱 먼저 하자.
    if (ConfigurationImpl.parseXmlConfigurationFile()) {
        // 광고 식별자 가져오기
        val advertisingId = Android.getAdvertisingId()
        val strBuffer = StringBuffer()
        strBuffer.append("\n=== Advertising ID in initialize ===\n")
        if (advertisingId != null) {
            strBuffer.append(advertisingId)
        } else {
            strBuffer.append("It could not obtained Advertising Id from com.galvivo.base.Android.getAdvertisingId()")
        }
        strBuffer.append("\n=== Advertising ID ===\n\n")
        LoggerImpl.dL(strBuffer.toString())

        Android.isEmulator()
        RemoteLoggerV2.discardStackedLog()

        // 초기화 결과를 받을 내부 리스너를 등록한다.
        AuthImpl.internalAuthInitializeListener = MainThreadAuthInitializeListener(fApiName, initializeListener)

        // API 호출 로그: 파라미터 표시
        LoggerImpl.i(AuthDataInterface.TAG, String.format("[API_CALL] ===  %s() ===\nlistener = %s", "AuthSupport.initialize()", initializeListener))

        // The referrer is sent only when the stored value is exactly "false", so a missing value
        // skips it. The flag is written only on success, so a failed send is retried on a later
        // initialize.
        if (Property.INSTANCE.getValue("auth.is_sent_referrer") == "false") AuthNetwork.ActiveUser.referrer {
            if (it.response.isSuccess) {
                LoggerImpl.i(AuthDataInterface.TAG, "[initialize] Call referrer API success")

                Property.INSTANCE.setValue("auth.is_sent_referrer", "true")
                Property.INSTANCE.writeProperties()
            }
        }

        // 0 means only that parsing succeeded. The final outcome still arrives through the
        // registered listener.
        initializeResult = 0
    } else {
        AuthImpl.isInProgressInitialize = false
        AuthImpl.isInProgressInitializeV1 = false

        Handler(Looper.getMainLooper()).post(InvalidConfigNotifier(initializeListener))
    }

    // Each path resumes at most once: the early returns give -99, and this one gives 0 or -99.
    if (continuation.isActive)
        continuation.resume(initializeResult)
}
// endregion
