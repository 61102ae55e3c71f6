/*
 * Turns one web view's load callbacks into status reports for native code and calls on the
 * browser's delegate. A page start sends BEGIN_LOAD and a finish sends END_LOAD through
 * EOSOverlay.OnBrowserStatusChange, and each then calls the matching delegate method. A main-frame
 * error sends LOAD_ERROR with no delegate call, and a lost render process goes only to the
 * delegate. Each report carries the instance and browser ids taken from the client's EOSOverlayId.
 */
package com.evrivel.mobile.eossdk;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

/** Reports an overlay page's load to native code and tells the browser through its delegate. */
public final class EOSOverlayWebViewClient extends WebViewClient {
    @NonNull
    private final EOSOverlayId overlayId;
    @NonNull
    private final EOSOverlayWebViewClientDelegate delegate;

    /**
     * Both are fixed for the client's life, so one client serves exactly one browser.
     */
    public EOSOverlayWebViewClient(@NonNull final EOSOverlayId overlayId, @NonNull final EOSOverlayWebViewClientDelegate delegate) {
        this.overlayId = overlayId;
        this.delegate = delegate;
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        EOSLog.OverlayInternal.Log(overlayId + " EOSOverlayWebViewClient.onPageStarted, URL: " + EOSLog.Redact(url));
        // The status reaches native code before the delegate lets the browser react to the same
        // start.
        EOSOverlay.OnBrowserStatusChange(overlayId.InstanceId, overlayId.BrowserId, EOSOverlay.BrowserStatus.BEGIN_LOAD);
        delegate.onPageStarted();
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        EOSLog.OverlayInternal.Log(overlayId + " EOSOverlayWebViewClient.onPageFinished, URL: " + EOSLog.Redact(url));
        EOSOverlay.OnBrowserStatusChange(overlayId.InstanceId, overlayId.BrowserId, EOSOverlay.BrowserStatus.END_LOAD);
        delegate.onPageFinished();
    }

    // Only a failed page counts; a failed sub-resource of the page does not.
    @Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        if (request.isForMainFrame()) {
            // Only the numeric error code is logged, not the URL or the description.
            EOSLog.Overlay.Error(overlayId + " EOSOverlayWebViewClient.onReceivedError: " + error.getErrorCode());
            EOSOverlay.OnBrowserStatusChange(overlayId.InstanceId, overlayId.BrowserId, EOSOverlay.BrowserStatus.LOAD_ERROR);
        }
    }

    // Returning true keeps the app alive; the browser ends itself and reports CRASHED.
    @Override
    public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
        delegate.onRenderProcessGone();
        return true;
    }
}
