/*
 * A translucent black view that fills the parent it joins on construction and starts hidden;
 * showBackground reveals it and destroy detaches it.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Full-window darkened background behind an overlay browser. */
@SuppressLint("ViewConstructor")
public final class EOSOverlayBackground extends View {
    public EOSOverlayBackground(final Activity activity, final ViewGroup parent) {
        super(activity);
        // Alpha 128 of 255 leaves the black at about half opacity.
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        setVisibility(GONE);
        parent.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void showBackground() {
        setVisibility(VISIBLE);
    }

    public void destroy() {
        // A second call finds no parent and does nothing.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
