package com.galvivo.analytics.provider

/**
 * Base of the analytics providers; the standard events the SDK sends to them.
 */
abstract class AnalyticsProviderAdapter {
    enum class StandardEventType { SHARE }
}
