/*
 * Forwards each console message of one overlay page to the internal overlay log, tagged with the
 * browser's id, with the text passed through EOSLog.Redact.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;

/** Passes an overlay page's console messages to the internal overlay log. */
public final class EOSOverlayWebChromeClient extends WebChromeClient {
    @NonNull
    private final EOSOverlayId overlayId;

    public EOSOverlayWebChromeClient(@NonNull final EOSOverlayId overlayId) {
        this.overlayId = overlayId;
    }

    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        EOSLog.OverlayInternal.Verbose(overlayId + " Console: " + EOSLog.Redact(consoleMessage.message()));
        // True marks the message as handled, so the web view does not also log it.
        return true;
    }
}
