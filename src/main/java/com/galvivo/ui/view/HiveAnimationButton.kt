package com.galvivo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import com.galvivo.ui.effect.setTouchEffect

/** A button of the SDK's screens that dims while pressed and tells its listener of a click. */
class HiveAnimationButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    interface OnClickedListener {
        fun onClick()
    }

    fun setOnClickedListener(listener: OnClickedListener) = setTouchEffect { listener.onClick() }
}
