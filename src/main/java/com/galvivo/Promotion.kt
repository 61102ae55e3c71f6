package com.galvivo

/**
 * The promotion types other parts of the SDK hand on (the promotion module answers them).
 */
object Promotion {
    interface PromotionShareListener {
        fun onPromotionShare(result: ResultAPI)
    }
}
