package com.galvivo.promotion

import android.app.Activity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Ends a promotion screen: tells the game's [listener] once that it closed and finishes the
 * activity it was shown in, giving the activity back the [orientation] it had.
 */
class CustomPromotionDialogListener(
    private val activity: Activity,
    private val apiName: String,
    private val listener: Promotion.PromotionViewListener?,
    private val orientation: Int
) : PromotionDialog.PromotionDialogListener {
    private var closed = false

    override fun needDialogClosed(result: ResultAPI) {
        if (closed) return
        closed = true
        LoggerImpl.apiCallbackLog(Promotion.TAG, apiName, result.toString())
        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
        if (!activity.isFinishing) {
            activity.requestedOrientation = orientation
            activity.finish()
        }
    }
}
