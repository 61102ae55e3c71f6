package com.galvivo.protocol.promotionv2

import com.galvivo.core.Response
import com.galvivo.protocol.JsonRequest
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

/**
 * Base of the promotion server's requests: each is a POST of its JSON parameters to [url].
 */
open class PromotionV2(private val address: () -> String) : JsonRequest() {
    override val url get() = address()

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        readResponse(coreResponse)
    }

    protected open fun readResponse(coreResponse: Response) {}
}

/** The pages of one type ("webview"), with the images to cache and the pids whose opens are counted. */
class Init : PromotionV2({ UrlManager.PromotionV2.init }) {
    lateinit var response: InitResponse
        private set

    override fun readResponse(coreResponse: Response) {
        response = InitResponse(coreResponse)
    }

    class InitResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        val webViewList: JSONArray? get() = contentJSONObject.optJSONArray("webview")
        val imageList: JSONArray? get() = contentJSONObject.optJSONArray("image_list")
        val activateCrossPidList: JSONArray? get() = contentJSONObject.optJSONArray("activate_cross_pid_list")
        /** Days a page stays hidden after the player asks not to see it again. */
        val dontShowAgainPeriod: Int get() = contentJSONObject.optInt("dont_show_again_period")
    }
}

/** The badges ("badge": [{target, contentsKey, badgeType}]). */
class Badge : PromotionV2({ UrlManager.PromotionV2.badge }) {
    lateinit var response: BadgeResponse
        private set

    override fun readResponse(coreResponse: Response) {
        response = BadgeResponse(coreResponse)
    }

    class BadgeResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        val badgeJsonArray: JSONArray? get() = contentJSONObject.optJSONArray("badge")
    }
}

/** The open log of a news banner. */
class NewsLogOpen : PromotionV2({ UrlManager.PromotionV2.newsLogOpen }) {
    lateinit var response: PromotionV2Response
        private set

    override fun readResponse(coreResponse: Response) {
        response = PromotionV2Response(coreResponse)
    }
}

/**
 * The click log of a news banner. The log server answers 200 in "result_code" on success, with
 * the click's "id" and "tail" that go on the banner's link.
 */
class NewsLogClickBanner : PromotionV2({ UrlManager.PromotionV2.newsLogClick }) {
    lateinit var response: NewsLogClickResponse
        private set

    override fun readResponse(coreResponse: Response) {
        response = NewsLogClickResponse(coreResponse)
    }

    class NewsLogClickResponse(coreResponse: Response) : PromotionV2Response(coreResponse) {
        /** The log server was reached; its own verdict is [getResultCode]. */
        override fun isSuccess(): Boolean = result.isSuccess

        val id: String get() = contentJSONObject.optString("id")
        val tail: String get() = contentJSONObject.optString("tail")
    }
}

/** The app's download info (CPI report). */
class Cpi : PromotionV2({ UrlManager.PromotionV2.cpi }) {
    lateinit var response: PromotionV2Response
        private set

    override fun readResponse(coreResponse: Response) {
        response = PromotionV2Response(coreResponse)
    }
}
