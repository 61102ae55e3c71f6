package com.galvivo.promotion.ui.news

import java.util.concurrent.ConcurrentHashMap

/** The news screen's state: the banners whose images are loaded, image address by pid. */
object NewsV2Activity {
    val downloadBannerList = ConcurrentHashMap<String, String>()
}
