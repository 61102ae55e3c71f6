package com.galvivo.promotion

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Button

/** One app's button in the invite share popup, named after its app. */
class PromotionUAShareButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    var buttonSNSType: PromotionUAShareDialog.SnsType = PromotionUAShareDialog.SnsType.DEFAULT
        set(value) {
            field = value
            text = value.name
        }

    init {
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(0x33, 0x66, 0xCC))
    }
}
