/*
 * Reports facts about the device, OS, locale, network and permissions as plain values. Build,
 * Locale and system-service values are read again on each call. Language and country stay in
 * private fields once read as non-blank, and disk, memory and GL values are computed once by lazy
 * delegates. Members needing a Context use HiveCoreInitializer.initContext, so it must be set
 * before they run, and failures are logged through Logger.coreLog and turned into fallback values
 * instead of being thrown.
 */
package com.galvivo.core

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object Platform {
    /**
     * 안드로이드 OS API 레벨
     */
    val osAPILevel
        get() = Build.VERSION.SDK_INT

    /**
     * 안드로이드 OS 버전 ([android.os.Build.VERSION.RELEASE])
     */
    val osVersion
        get() = Build.VERSION.RELEASE

    /**
     * 플랫폼 문자열
     *
     * @returns 안드로이드 클라이언트 플랫폼 구분 문자열
     */
    val platform
        get() = "A"

    /**
     * Cached language code; while it is null or blank, getLanguage reads the locale again on every
     * call.
     */
    private var deviceLanguage: String? = null

    /** 단말의 언어 코드 */
    fun getLanguage(): String? {
        if (deviceLanguage.isNullOrBlank()) {
            try {
                // Lowercased with Locale.US so the default locale's own casing rules cannot change
                // the result.
                val lang = Locale.getDefault().language.lowercase(Locale.US)
                if (lang.isBlank()) {
                    Logger.coreLog("[Platform] getLanguage() Error : Language is Empty")
                }
                // A blank language is still stored and returned as an empty string, but the blank
                // check above makes the next call read it again.
                deviceLanguage = lang
                // Java can report Indonesian with the legacy code "in", so a default locale of
                // in_ID returns "id".
                if (deviceLanguage == "in") {
                    deviceLanguage = "id"
                }
            } catch (e: Exception) {
                // The field keeps its previous value, so a failing first call returns null.
                Logger.coreLog("[Platform] getLanguage() Exception : $e", Logger.LogType.Warning)
            }
        }
        return deviceLanguage
    }

    /**
     * Cached country code, filled and retried the same way as deviceLanguage.
     */
    private var deviceCountry: String? = null

    /** 단말의 국가 코드 */
    fun getCountry(): String? {
        if (deviceCountry.isNullOrBlank()) {
            try {
                // A language-only locale has an empty country, which is stored and returned as an
                // empty string and read again next time.
                val ctr = Locale.getDefault().country.uppercase(Locale.US)
                if (ctr.isBlank()) {
                    Logger.coreLog("[Platform] getCountry() Error : Country is Empty")
                }
                deviceCountry = ctr
            } catch (e: Exception) {
                Logger.coreLog("[Platform] getCountry() Exception : $e", Logger.LogType.Warning)
            }
        }
        return deviceCountry
    }

    /** 단말의 모델 명 */
    val deviceModel
        get() = Build.MODEL

    /**
     * 디바이스의 전체 디스크 용량
     */
    @Suppress("DEPRECATION")
    val deviceDiskSpace: Float by lazy {
        // Measures the partition holding the system root directory, not user storage.
        val statFs = StatFs(Environment.getRootDirectory().path)

        // Below API 18 only Int block values exist, so both are widened before multiplying:
        // 1,000,000 blocks of 4096 bytes give 4,096,000,000, past the Int maximum.
        if (osAPILevel >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            statFs.totalBytes.toFloat()
        } else {
            (statFs.blockCount.toLong() * statFs.blockSize.toLong()).toFloat()
        }
    }

    /**
     * 디바이스의 전체 램 사이즈
     */
    val deviceMemorySize: Float by lazy {
        (ContextCompat.getSystemService(HiveCoreInitializer.initContext, ActivityManager::class.java)?.run {
            // Falls back to 0 when the ActivityManager service cannot be obtained.
            ActivityManager.MemoryInfo().also { getMemoryInfo(it) }.totalMem
        } ?: 0L).toFloat()
    }

    /**
     * GL 렌더러 문자열과 GLES 버전을 이어 붙여 얻는다.
     * __렌더러 조회는 Main 스레드에서 수행되므로 Main 스레드에서 호출하면 안 된다.__
     */
    @get:WorkerThread
    val deviceGlVersion: String by lazy {
        // Blocks the calling thread until the main-dispatcher query returns, so a call from the
        // main thread would wait on itself.
        runBlocking {
            ContextCompat.getSystemService(HiveCoreInitializer.initContext, ActivityManager::class.java)
                ?.deviceConfigurationInfo
                ?.glEsVersion to withContext(Dispatchers.Main) {
                // A missing renderer becomes an empty string; the final value is the renderer text
                // followed by the GLES version.
                GLES20.glGetString(GLES20.GL_RENDERER) ?: ""
            }
        }.let { it.second + it.first }
    }

    /**
     * 주어진 권한이 허용되었는지 확인한다.
     * @param permission 확인할 권한
     * @return 허용 여부를 확인한다.
     */
    fun isGrantedPermission(permission: String): Boolean {
        var granted = false
        try {
            // Any exception leaves granted false, so an error reads as not granted.
            if (PermissionChecker.checkCallingOrSelfPermission(HiveCoreInitializer.initContext, permission) ==
                PermissionChecker.PERMISSION_GRANTED
            ) {
                granted = true
            }
        } catch (e: Exception) {
            Logger.coreLog("[Platform] isGrantedPermission() Exception : $e", Logger.LogType.Warning)
        }
        return granted
    }

    /**
     * Android ID
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String? = try {
        // Null comes back both when the setting is absent and when the lookup throws.
        Settings.Secure.getString(HiveCoreInitializer.initContext.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: Exception) {
        Logger.coreLog("[Platform] getAndroidId() Exception : $e", Logger.LogType.Warning)
        null
    }

    /**
     * 플랫폼 기능 - CPU TYPE
     */
    fun getCpuType(): String {
        // An unset os.arch property gives "unknown".
        val arch = System.getProperty("os.arch") ?: return "unknown"
        // The first match wins: "armeabi-v7" must precede "armeabi", which it contains, and "86"
        // matches both "x86" and "x86_64", giving "x86".
        return when {
            arch.contains("armeabi-v7") -> "armeabi-v7a"
            arch.contains("armeabi") -> "armeabi"
            arch.contains("86") -> "x86"
            arch.contains("mips") -> "mips"
            arch.contains("aarch64") || arch.contains("arm64-v8a") -> "aarch64"
            arch.contains("armv7") -> "armv7"
            else -> "unknown"
        }
    }

    /**
     * 네트워크 연결 타입을 읽어온다.
     *
     * @param context
     * @return network TYPE
     */
    fun readNetworkType(context: Context = HiveCoreInitializer.initContext): String {
        // A denied ACCESS_NETWORK_STATE permission or a missing ConnectivityManager throws inside
        // this block, is logged and becomes "unknown".
        return runCatching {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                ) == PackageManager.PERMISSION_DENIED
            ) {
                throw Exception("ACCESS_NETWORK_STATE Permission denied.")
            }
            val cm = ContextCompat.getSystemService(context, ConnectivityManager::class.java)
                ?: throw Exception("getSystemService(ConnectivityManager) failed.")
            // No active network yields "notConnected"; an active network without capabilities
            // yields "unknown".
            val nw = cm.activeNetwork ?: return@runCatching "notConnected"
            val nwc = cm.getNetworkCapabilities(nw) ?: return@runCatching "unknown"
            // The first matching transport wins, so a network carrying both VPN and Wi-Fi
            // transports reports "vpn".
            when {
                nwc.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> "usb"
                nwc.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                nwc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                nwc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
                nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
        }.run {
            onFailure {
                Logger.coreLog("[Platform] readNetworkType failed. $it", Logger.LogType.Warning)
            }
            getOrDefault("unknown")
        }.also {
            Logger.coreLog("[Platform] readNetworkType: $it")
        }
    }
    /**
     * Mac Address
     */
    @Deprecated("4.0.0")
    fun getMacAddress(): String? {
        Logger.coreLog("[Platform] getMacAddress() default null")
        return null
    }

    /**
     * Mdn
     */
    @Deprecated("4.15.3")
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getMdn(): String? {
        Logger.coreLog("[Platform] getMdn() default null")
        return null
    }
}
