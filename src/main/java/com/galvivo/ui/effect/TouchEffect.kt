package com.galvivo.ui.effect

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/** Dims the view while it is pressed and runs [onClick] when it is clicked. */
@SuppressLint("ClickableViewAccessibility")
fun View.setTouchEffect(onClick: (View) -> Unit) {
    setOnTouchListener { view, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> view.alpha = 0.6f
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.alpha = 1f
        }
        false
    }
    setOnClickListener { onClick(it) }
}
