package com.galvivo.promotion.ui.news

import com.galvivo.promotion.ui.PromotionView

/** The image banners of the news pages [webViewInfoList], by page. */
class BannerList(webViewInfoList: List<PromotionView.WebViewInfo>) {
    class Banner(val pid: String, val image: String)

    val bannerList: List<Banner> = webViewInfoList.mapNotNull { info -> info.bannerDetail?.image?.let { Banner(info.pid, it) } }
}
