/*
 * After the news click log request succeeds with result code 200, builds the link the clicked
 * banner should open. It hands that link, as a Scheme, to the promotion scheme handler on the main
 * looper. Any failure is only logged, and nothing is opened.
 */
package com.galvivo.promotion

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.core.Scheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.protocol.promotionv2.NewsLogClickBanner

internal class NewsLogClickCallback(private val webViewInfo: PromotionView.WebViewInfo) : (NewsLogClickBanner) -> Unit {
    override fun invoke(it: NewsLogClickBanner) {
        if (!it.response.isSuccess) {
            LoggerImpl.wL("[Promotion::newsLogClick] request failed : ${it.response}")
            return
        }

        if (200 != it.response.resultCode) {
            LoggerImpl.wL("[Promotion::newsLogClick] response failed : ${it.response}")
            return
        }

        // A non-blank interworkUrl wins. Otherwise bannerLink is used, extended with the response
        // id and tail when tail is not blank; for example, news?a=1 with id 7 and tail t9 becomes
        // news?a=1&cid=7&tid=t9, and news becomes news?cid=7&tid=t9.
        val newsLink: String =
            if (webViewInfo.bannerDetail?.interworkUrl.isNullOrBlank()) {
                StringBuilder().run {
                    append(webViewInfo.bannerDetail?.bannerLink ?: "")
                    if (it.response.tail.isNotBlank()) {
                        append(if (contains('?')) "&cid=" else "?cid=").append(it.response.id).append("&tid=").append(it.response.tail)
                    }
                    toString()
                }
            } else {
                webViewInfo.bannerDetail?.interworkUrl ?: ""
            }

        val parsedNewsLink: Uri = Uri.parse(newsLink)
        val queries: MutableMap<String, String?> = mutableMapOf()
        for (key: String in parsedNewsLink.queryParameterNames) {
            // A key whose value cannot be read is skipped, and the other query values are kept.
            try {
                queries[key] = parsedNewsLink.getQueryParameter(key)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val scheme: Scheme = Scheme(parsedNewsLink.scheme, parsedNewsLink.host, parsedNewsLink.path, queries, parsedNewsLink.toString())
        Handler(Looper.getMainLooper()).post {
            PromotionImpl.processPromotionScheme(scheme)
        }
    }
}
