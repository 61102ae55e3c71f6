/*
 * A thin progress bar that joins the top of its parent on construction and starts hidden.
 * showLoadingBar and hideLoadingBar toggle it while it stays in place, and destroy detaches it.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** Indeterminate bar along the top of the window while an overlay page loads. */
@SuppressLint("ViewConstructor")
public final class EOSOverlayLoadingBar extends ProgressBar {
    public EOSOverlayLoadingBar(final Activity activity, final ViewGroup parent) {
        // The horizontal style attribute gives a bar instead of the default spinner, and
        // indeterminate makes it animate without a progress value.
        super(activity, null, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(true);
        hideLoadingBar();
        parent.addView(this, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
    }

    public void showLoadingBar() {
        setVisibility(VISIBLE);
    }

    public void hideLoadingBar() {
        setVisibility(GONE);
    }

    public void destroy() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
