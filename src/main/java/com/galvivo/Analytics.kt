package com.galvivo

import java.text.NumberFormat

/**
 * The values a game (or the SDK's store code) hands to the analytics events.
 */
class Analytics {
    /** A purchase: the product, its price and how many. */
    class AnalyticsRevenue {
        var productType: String? = null
        var currency: String? = null
        var title: String? = null
        var pid: String? = null
        /** The unit price as text in the default locale's number format (e.g. "1,200.5"). */
        var price: String? = null
        var itemCount: Int = 0
        /** What the purchase earned, once known. */
        var revenue: Double = 0.0
        /** The purchase's transaction id, once known. */
        var refId: String? = null

        /** [price] as a number (read in the default locale, as it is written); 0 when it is not one. */
        val priceDouble: Double
            get() = price?.let { runCatching { NumberFormat.getInstance().parse(it).toDouble() }.getOrNull() } ?: 0.0

        override fun toString() =
            "AnalyticsRevenue(productType=$productType, currency=$currency, title=$title, pid=$pid, price=$price, itemCount=$itemCount, revenue=$revenue, refId=$refId)"
    }

    /** The earnings of one ad shown. */
    class AnalyticsAdRevenue {
        var adPlatform: String? = null
        var adUnitId: String? = null
        var adType: String? = null
        var adPlacement: String? = null
        var currency: String? = null
        var revenue: Double = 0.0
    }
}
