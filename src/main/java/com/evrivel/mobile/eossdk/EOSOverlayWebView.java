package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

/** The web view of one overlay browser. */
@SuppressLint("ViewConstructor")
public final class EOSOverlayWebView extends WebView {
    @NonNull
    private final EOSOverlayId overlayId;

    public EOSOverlayWebView(@NonNull final Activity activity, @NonNull final EOSOverlayId overlayId) {
        super(activity);
        this.overlayId = overlayId;
    }

    /** EOSOverlayBrowser has already applied visibility and z-order; nothing here can fail. */
    @UiThread
    public boolean SetDisplaySettings(@NonNull final EOSOverlayWebviewDisplaySettings displaySettings) {
        EOSLog.OverlayInternal.VeryVerbose(overlayId + " EOSOverlayWebView.SetDisplaySettings: " + displaySettings);
        return true;
    }

    /** A web view is taken out of its parent before it is destroyed, like the browser's other views. */
    @Override
    public void destroy() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        super.destroy();
    }
}
