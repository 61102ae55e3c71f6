package com.galvivo.analytics

import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.logger.LoggerImpl

/**
 * The SDK's own analytics logs. No analytics log server is in the build, so each log is written
 * to the device log only.
 */
object AnalyticsImpl {
    /** The steps of a player's first entry that the funnel log records. */
    enum class FunnelsTrack { SDK_BEGIN, NOTICE_POPUP }

    fun sendUserEntryFunnelsLogs(track: FunnelsTrack) {
        LoggerImpl.d("[Analytics] user entry funnel: $track")
    }

    fun sendClientEmulatorBaseDataLog(name: String, cause: String) {
        LoggerImpl.d("[Analytics] emulator: $name ($cause)")
    }

    fun sendPromotionImageDownloadLog(elapsedTime: Long, totalCount: Int, successCount: Int) {
        LoggerImpl.d("[Analytics] promotion images: $successCount/$totalCount in $elapsedTime ms")
    }

    fun sendStandardEvent(type: AnalyticsProviderAdapter.StandardEventType, params: Map<String, Any>) {
        LoggerImpl.d("[Analytics] standard event: $type $params")
    }
}
