package com.evrivel.mobile.eossdk;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

/**
 * window.eosBridgeJs in overlay pages. A page's call goes to native code; the answer comes back
 * through EOSOverlay.InvokeJavascriptCallback and resolves the call's promise by its callback id.
 */
public final class EOSOverlayJavascriptInterface {
    @NonNull
    private final EOSOverlayId overlayId;

    public EOSOverlayJavascriptInterface(@NonNull final EOSOverlayId overlayId) {
        this.overlayId = overlayId;
    }

    // Runs on the web view's JavaScript bridge thread.
    @JavascriptInterface
    public void ExecuteJavascriptFunction(final long callbackId, final String argumentsString) {
        EOSLog.OverlayInternal.VeryVerbose(overlayId + " EOSOverlayJavascriptInterface.ExecuteJavascriptFunction, CallbackId: " + callbackId
                + ", ArgumentsString: " + EOSLog.Redact(argumentsString));
        EOSOverlay.WidgetManager.AddPendingJavascriptCallback(overlayId, callbackId);
        EOSOverlay.OnExecuteJavascriptFunction(overlayId.InstanceId, overlayId.BrowserId, argumentsString);
    }
}
