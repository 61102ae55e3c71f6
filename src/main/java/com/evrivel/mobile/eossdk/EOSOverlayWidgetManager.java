package com.evrivel.mobile.eossdk;

import android.app.Activity;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the overlay browsers by id and runs the facade's calls on them on the UI thread of
 * EOSSDK's activity, so EOSSDK.init must have run.
 */
public final class EOSOverlayWidgetManager {
    /**
     * Run in each browser before its first page: pages call window.__eos_detail__.call(arguments),
     * which returns a promise that EOSOverlayBrowser.InvokeJavascriptCallback resolves.
     */
    static final String BRIDGE_JAVASCRIPT = "window.__eos_detail__ = { nextCallbackId: 0, callbacks: {},"
            + " call: function (args) { var d = this, id = d.nextCallbackId++;"
            + " return new Promise(function (resolve, reject) { d.callbacks[id] = [resolve, reject];"
            + " window.eosBridgeJs.ExecuteJavascriptFunction(id, JSON.stringify(args)); }); },"
            + " resolveBridgePromise: function (r) { var c = this.callbacks[r.callbackId];"
            + " delete this.callbacks[r.callbackId]; if (c) { c[r.isSuccess ? 0 : 1](r.arguments); } } };";

    private final Map<EOSOverlayId, EOSOverlayBrowser> browsers = new ConcurrentHashMap<>();
    /**
     * Callback ids of page calls not yet answered. The facade's answer carries no callback id, so
     * answers are matched to calls in call order.
     */
    private final Map<EOSOverlayId, Queue<Long>> pendingCallbacks = new ConcurrentHashMap<>();

    @AnyThread
    public void LoadURL(
            @NonNull final EOSOverlayId overlayId,
            final String url,
            final String[] cookies,
            final String userAgent,
            @Nullable final EOSOverlayWebviewDisplaySettings displaySettings) {
        final Activity activity = EOSSDK.GetActivity();
        activity.runOnUiThread(() -> {
            EOSOverlayBrowser browser = browsers.get(overlayId);
            if (browser == null) {
                browser = new EOSOverlayBrowser(activity, overlayId, BRIDGE_JAVASCRIPT);
                browsers.put(overlayId, browser);
            }
            browser.LoadURL(url, cookies, userAgent,
                    displaySettings != null ? displaySettings : new EOSOverlayWebviewDisplaySettings());
        });
    }

    /** reason is an EOSOverlay.BrowserStatus value: CRASHED ends the browser as crashed, any other as closed. */
    @AnyThread
    public void EndWebview(@NonNull final EOSOverlayId overlayId, final long reason) {
        EOSSDK.GetActivity().runOnUiThread(() -> {
            final EOSOverlayBrowser browser = browsers.remove(overlayId);
            pendingCallbacks.remove(overlayId);
            if (browser == null) {
                EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.EndWebview, No Browser");
                return;
            }
            browser.EndWebview(reason == EOSOverlay.BrowserStatus.CRASHED.ordinal());
        });
    }

    /** The result always goes back to native code through EOSOverlay.OnEvaluateJavascriptResult. */
    @AnyThread
    public void EvaluateJS(@NonNull final EOSOverlayId overlayId, final long requestId, final String javascript) {
        EOSSDK.GetActivity().runOnUiThread(() -> {
            final EOSOverlayBrowser browser = browsers.get(overlayId);
            if (browser == null) {
                EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.EvaluateJS, No Browser, RequestId: " + requestId);
                return;
            }
            browser.EvaluateJS(requestId, true, javascript);
        });
    }

    @AnyThread
    public void InvokeJavascriptCallback(
            final String argumentsString, final long instanceId, final long browserId, final boolean isSuccess) {
        final EOSOverlayId overlayId = new EOSOverlayId(instanceId, browserId);
        EOSSDK.GetActivity().runOnUiThread(() -> {
            final EOSOverlayBrowser browser = browsers.get(overlayId);
            final Queue<Long> pending = pendingCallbacks.get(overlayId);
            final Long callbackId = pending != null ? pending.poll() : null;
            if (browser == null || callbackId == null) {
                EOSLog.Overlay.Warning(overlayId + " EOSOverlayWidgetManager.InvokeJavascriptCallback, No Browser or Call");
                return;
            }
            browser.InvokeJavascriptCallback(argumentsString, callbackId, isSuccess);
        });
    }

    /** Returns false when there is no such browser or no settings. */
    @AnyThread
    public boolean SetDisplaySettings(
            @NonNull final EOSOverlayId overlayId, @Nullable final EOSOverlayWebviewDisplaySettings displaySettings) {
        final EOSOverlayBrowser browser = browsers.get(overlayId);
        if (browser == null || displaySettings == null) {
            return false;
        }
        browser.SetDisplaySettings(displaySettings);
        return true;
    }

    @AnyThread
    @Nullable
    public EOSOverlayWebviewDisplaySettings GetDisplaySettings(@NonNull final EOSOverlayId overlayId) {
        final EOSOverlayBrowser browser = browsers.get(overlayId);
        return browser != null ? browser.GetDisplaySettings() : null;
    }

    /** Called by EOSOverlayJavascriptInterface for each page call sent to native code. */
    @AnyThread
    void AddPendingJavascriptCallback(@NonNull final EOSOverlayId overlayId, final long callbackId) {
        pendingCallbacks.computeIfAbsent(overlayId, id -> new ConcurrentLinkedQueue<>()).add(callbackId);
    }
}
