package com.galvivo

import com.galvivo.promotion.PromotionImpl

/**
 * The promotion facade a game calls: promotion pages and custom contents shown in the SDK's
 * screen, the pages' addresses for a game that shows them itself, badges and the invite share popup.
 */
object Promotion {
    const val TAG = "Promotion"

    /** Which promotion pages to show: the type the promotion server lists them under. */
    enum class PromotionWebviewType(val value: String) {
        BANNER("banner"),
        NEWS("news"),
        NOTICE("notice")
    }

    enum class PromotionCustomType(val value: String) {
        VIEW("view"),
        BOARD("board"),
        SPOT("spot")
    }

    enum class PromotionViewResultType { CLOSED }

    enum class PromotionBadgeTarget { NEWS, NOTICE, CUSTOMVIEW, CUSTOMBOARD }

    class PromotionBadge(val target: PromotionBadgeTarget, val contentsKey: String, val badgeType: String) {
        override fun toString(): String = "PromotionBadge($target, $contentsKey, $badgeType)"
    }

    /** A page's address and the POST body to open it with. */
    class PromotionViewInfo(val url: String, val postData: String) {
        override fun toString(): String = "PromotionViewInfo($url, $postData)"
    }

    fun interface PromotionViewListener {
        fun onPromotionView(result: ResultAPI, viewResultType: PromotionViewResultType)
    }

    fun interface PromotionViewInfoListener {
        fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<PromotionViewInfo>?)
    }

    fun interface PromotionBadgeInfoListener {
        fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<PromotionBadge>?)
    }

    fun interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }

    /** Shows the pages of [type]; [isReset] shows them even when the player asked not to see them again. */
    @JvmStatic
    fun showPromotion(type: PromotionWebviewType, isReset: Boolean, listener: PromotionViewListener?) =
        PromotionImpl.showPromotion(type, isReset, listener)

    @JvmStatic
    fun showCustomContents(customType: PromotionCustomType, contentsKey: String, listener: PromotionViewListener) =
        PromotionImpl.showCustomContents(customType, contentsKey, listener)

    @JvmStatic
    fun getViewInfo(type: PromotionWebviewType, listener: PromotionViewInfoListener?) = PromotionImpl.getViewInfo(type, listener)

    @JvmStatic
    fun getBadgeInfo(listener: PromotionBadgeInfoListener?) = PromotionImpl.getBadgeInfo(listener)

    @JvmStatic
    fun showUAShare(inviteMessage: String, inviteLink: String, listener: PromotionShareListener) =
        PromotionImpl.showUAShare(inviteMessage, inviteLink, true, listener)
}
