/*
 * The three UI-thread calls a browser receives from its web view client.
 */
package com.evrivel.mobile.eossdk;

import androidx.annotation.UiThread;

/** What EOSOverlayWebViewClient tells its browser. */
public interface EOSOverlayWebViewClientDelegate {
    @UiThread
    void onPageStarted();

    @UiThread
    void onPageFinished();

    @UiThread
    void onRenderProcessGone();
}
