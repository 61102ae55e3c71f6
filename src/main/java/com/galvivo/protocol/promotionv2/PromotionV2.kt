package com.galvivo.protocol.promotionv2

import com.galvivo.core.Response
import com.galvivo.protocol.JsonRequest
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

/**
 * Base of the promotion server's requests: each is a POST of its JSON parameters to [url], its
 * answer read by [readResponse] into [response].
 */
open class PromotionV2<R : PromotionV2Response>(
    private val address: () -> String,
    private val readResponse: (Response) -> R
) : JsonRequest() {
    override val url get() = address()

    lateinit var response: R
        private set

    override fun toResponse(coreResponse: Response) {
        response = readResponse(coreResponse)
    }
}

/** The pages of one type ("webview"), with the images to cache and the pids whose opens are counted. */
class Init : PromotionV2<Init.InitResponse>({ UrlManager.PromotionV2.init }, ::InitResponse) {
    class InitResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        val webViewList: JSONArray? get() = contentJSONObject.optJSONArray("webview")
        val imageList: JSONArray? get() = contentJSONObject.optJSONArray("image_list")
        val activateCrossPidList: JSONArray? get() = contentJSONObject.optJSONArray("activate_cross_pid_list")
        /** Days a page stays hidden after the player asks not to see it again. */
        val dontShowAgainPeriod: Int get() = contentJSONObject.optInt("dont_show_again_period")
    }
}

/** The badges ("badge": [{target, contentsKey, badgeType}]). */
class Badge : PromotionV2<Badge.BadgeResponse>({ UrlManager.PromotionV2.badge }, ::BadgeResponse) {
    class BadgeResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        val badgeJsonArray: JSONArray? get() = contentJSONObject.optJSONArray("badge")
    }
}

/** The open log of a news banner. */
class NewsLogOpen : PromotionV2<PromotionV2Response>({ UrlManager.PromotionV2.newsLogOpen }, ::PromotionV2Response)

/**
 * The click log of a news banner. The log server answers 200 in "result_code" on success, with
 * the click's "id" and "tail" that go on the banner's link.
 */
class NewsLogClickBanner : PromotionV2<NewsLogClickBanner.NewsLogClickResponse>({ UrlManager.PromotionV2.newsLogClick }, ::NewsLogClickResponse) {
    class NewsLogClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /** The log server was reached; its own verdict is [getResultCode]. */
        override fun isSuccess(): Boolean = result.isSuccess

        val id: String get() = contentJSONObject.optString("id")
        val tail: String get() = contentJSONObject.optString("tail")
    }
}

/** The app's download info (CPI report). */
class Cpi : PromotionV2<PromotionV2Response>({ UrlManager.PromotionV2.cpi }, ::PromotionV2Response)
