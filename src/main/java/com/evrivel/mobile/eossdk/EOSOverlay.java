/*
 * Static bridge between native code and the overlay browsers. Incoming calls carry a numeric
 * instance and browser id pair, which is wrapped in an EOSOverlayId and handed to the single
 * shared EOSOverlayWidgetManager. The native methods send load results, JavaScript bridge calls,
 * browser status changes and evaluation results back the other way. The enable-for-next-launch
 * flag is stored through EOSPreferences, not through the widget manager.
 */
package com.evrivel.mobile.eossdk;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;

/** Provides functions to interact with the EOS Overlay. */
public final class EOSOverlay {
    /**
     * Created when this class initializes, this one manager serves every instance and browser id
     * pair.
     */
    public static final EOSOverlayWidgetManager WidgetManager = new EOSOverlayWidgetManager();

    // enable/disable
    @AnyThread
    public static boolean GetEnabledForNextLaunch() {
        return EOSPreferences.GetEnabledForNextLaunch();
    }

    @AnyThread
    public static void SetEnabledForNextLaunch(final boolean enabled) {
        EOSPreferences.SetEnabledForNextLaunch(enabled);
    }

    // browser
    @AnyThread
    public static void LoadURL(
            final long instanceId,
            final long browserId,
            final String url,
            final String[] cookies,
            final String userAgent,
            @Nullable final EOSOverlayWebviewDisplaySettings displaySettings) {
        WidgetManager.LoadURL(new EOSOverlayId(instanceId, browserId), url, cookies, userAgent, displaySettings);
    }

    @AnyThread
    public static void EndWebview(final long instanceId, final long browserId, final long reason) {
        WidgetManager.EndWebview(new EOSOverlayId(instanceId, browserId), reason);
    }

    // javascript
    @AnyThread
    public static void EvaluateJS(
            final long instanceId, final long browserId, final long requestId, final String javascript) {
        WidgetManager.EvaluateJS(new EOSOverlayId(instanceId, browserId), requestId, javascript);
    }

    @AnyThread
    public static void InvokeJavascriptCallback(
            final String argumentsString, final long instanceId, final long browserId, final boolean isSuccess) {
        // Unlike the other forwarders, this one passes the raw ids instead of building an
        // EOSOverlayId.
        WidgetManager.InvokeJavascriptCallback(argumentsString, instanceId, browserId, isSuccess);
    }

    @AnyThread
    public static boolean SetDisplaySettings(
            final long instanceId,
            final long browserId,
            @Nullable final EOSOverlayWebviewDisplaySettings displaySettings) {
        return WidgetManager.SetDisplaySettings(new EOSOverlayId(instanceId, browserId), displaySettings);
    }

    @AnyThread
    @Nullable
    public static EOSOverlayWebviewDisplaySettings GetDisplaySettings(final long instanceId, final long browserId) {
        return WidgetManager.GetDisplaySettings(new EOSOverlayId(instanceId, browserId));
    }

    // notification to SDK
    @AnyThread
    public static native void OnLoadURL(final long instanceId, final long browserId, final boolean isSuccess);

    @AnyThread
    public static native void OnExecuteJavascriptFunction(
            final long instanceId, final long browserId, final String argumentsString);

    /**
     * Status values for OnBrowserStatusChange. Among the shown callers,
     * EOSOverlayBrowser.EndWebview sends CLOSED or CRASHED.
     */
    public enum BrowserStatus {
        BEGIN_LOAD,
        END_LOAD,
        LOAD_ERROR,
        CLOSED,
        CRASHED,
    }

    @AnyThread
    public static native void OnBrowserStatusChange(
            final long instanceId, final long browserId, final BrowserStatus eventValue);

    /**
     * The callbackId argument carries the request id the script was evaluated under.
     * EOSOverlayBrowser sends this only for requests that asked for a result.
     */
    @AnyThread
    public static native void OnEvaluateJavascriptResult(
            final long instanceId, final long browserId, final long callbackId, final String evalOutput);
}
