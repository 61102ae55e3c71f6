/*
 * Runs one overlay browser: a WebView added to the activity's root view together with a
 * background, a loading bar and a close button, driven by native calls and reporting back through
 * EOSOverlay. Loading is a chain of callbacks. LoadURL clears all cookies, onCookiesRemoved sets
 * the new ones, and handleCookiesSet applies the display settings, reports OnLoadURL and only then
 * starts the load. JavaScript requested before the first page starts is queued and replayed in
 * order by onPageStarted. EndWebview destroys the views and nulls their fields, and the methods
 * that use the WebView check it for null to notice this.
 */
package com.evrivel.mobile.eossdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class EOSOverlayBrowser implements EOSOverlayWebViewClientDelegate {

    /**
     * Turns true at the first onPageStarted and is never reset; until then EvaluateJS queues
     * scripts instead of running them.
     */
    private boolean ready;
    /**
     * The constructor seeds this list with its script as request 0 with no result wanted, so that
     * script runs before any script queued later.
     */
    private final ArrayList<EOSOverlayQueuedEvaluateJavascript> queuedJavascript = new ArrayList<>();
    /**
     * Atomic because SetDisplaySettings may run on any thread. It stores the newest settings
     * before they are applied on the UI thread, so GetDisplaySettings can already return settings
     * the views do not show yet.
     */
    @NonNull
    private final AtomicReference<EOSOverlayWebviewDisplaySettings> displaySettings = new AtomicReference<>(new EOSOverlayWebviewDisplaySettings());
    @Nullable private EOSOverlayWebView webView;
    @Nullable private EOSOverlayLoadingBar loadingBar;
    @Nullable private EOSOverlayClosedButton closedButton;
    @Nullable private EOSOverlayBackground background;
    private boolean visible = false;
    @NonNull
    public final EOSOverlayId OverlayId;

    @SuppressLint("SetJavaScriptEnabled")
    @UiThread
    public EOSOverlayBrowser(
            @NonNull final Activity activity,
            @NonNull final EOSOverlayId overlayID,
            @NonNull final String javascript) {
        EOSLog.OverlayInternal.VeryVerbose(overlayID + " EOSOverlayBrowser() (Data), JavaScript: " + EOSLog.Redact(javascript));

        this.OverlayId = overlayID;
        this.queuedJavascript.add(new EOSOverlayQueuedEvaluateJavascript(0, false, javascript));

        // The overlay views attach to the root of the hierarchy that holds android.R.id.content,
        // not to the content view itself.
        ViewGroup viewGroup =
                (ViewGroup) (activity.findViewById(android.R.id.content)).getRootView();

        background = new EOSOverlayBackground(activity, viewGroup);

        // This setting is static, so it turns off remote debugging for every WebView in the app
        // process, not just this one.
        WebView.setWebContentsDebuggingEnabled(false);

        webView = new EOSOverlayWebView(activity, overlayID);
        // Pages reach native code through the JavaScript object named eosBridgeJs, and
        // InvokeJavascriptCallback replies through window.__eos_detail__.
        webView.addJavascriptInterface(new EOSOverlayJavascriptInterface(overlayID), "eosBridgeJs");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new EOSOverlayWebChromeClient(overlayID));
        webView.setWebViewClient(new EOSOverlayWebViewClient(overlayID, this));
        webView.setBackgroundColor(0);
        webView.getSettings().setDomStorageEnabled(true);

        // Without an outline provider the z-order is set explicitly through elevation in applyDisplaySettings.
        webView.setOutlineProvider(null);

        // The WebView starts hidden and disabled. It is shown only when applied display settings
        // have bIsVisible set.
        SetVisibility(webView, false);
        viewGroup.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.invalidate();

        // These items are intentionally always in front.
        loadingBar = new EOSOverlayLoadingBar(activity, viewGroup);
        loadingBar.bringToFront();

        closedButton = new EOSOverlayClosedButton(activity, viewGroup);
        // The close button view fills its parent, so all its touches arrive here; only hits inside
        // the cross square end the browser.
        closedButton.setOnTouchListener(this::onClosedButtonTouch);
    }

    @UiThread
    private void onEvaluateJsCompleted(final long requestId, final boolean wantsResult, final String evalOutput) {
        EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + requestId
                + ", bWantsResult: " + wantsResult
                + ", EvalOutput: " + EOSLog.Redact(evalOutput));
        // Requests queued without wantsResult produce no report, for example the constructor
        // script and the bridge replies that use request id -1.
        if (wantsResult) {
            EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, requestId, evalOutput);
        }
    }

    @UiThread
    private void onCookiesRemoved(final String url, final String[] cookies, final EOSOverlayWebviewDisplaySettings displaySettings, Boolean removed) {
        // A failed clear aborts the load and reports OnLoadURL false, so no cookies are set.
        if (!removed) {
            EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, RemoveAllCookies failed");
            EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
            return;
        }

        // Set the cookies on the web-view.
        EOSCookies.SetCookies(url, Arrays.asList(cookies), created -> {
            handleCookiesSet(displaySettings, url, created);
        });
    }

    @UiThread
    private Boolean applyDisplaySettings(final EOSOverlayWebviewDisplaySettings displaySettings) {
        if (webView == null) {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.SetDisplaySettings (No WebView)");
            return false;
        }

        SetVisibility(webView, displaySettings.bIsVisible);
        // Visible settings raise the WebView and then the close button to the front of their
        // parent, which keeps the button above the page.
        if (displaySettings.bIsVisible) {
            webView.bringToFront();
            closedButton.bringToFront();
        }

        // The outline provider is cleared, so the z-order of the webView and the closed button is set through elevation.
        ViewCompat.setElevation(webView, displaySettings.ZIndex);
        // Keeping the button's elevation 0.1 above the WebView keeps it drawn over the page; with
        // ZIndex 2 the button gets 2.1.
        ViewCompat.setElevation(closedButton, displaySettings.ZIndex + 0.1f);

        return webView.SetDisplaySettings(displaySettings);
    }

    @UiThread
    private boolean onClosedButtonTouch(final View view, final MotionEvent motionEvent) {
        if (closedButton != null) {
            final float x = motionEvent.getX();
            final float y = motionEvent.getY();
            // x and y are in the close button's own coordinates, which shouldClose compares
            // against the cross square.
            if (closedButton.shouldClose(x, y)) {
                EndWebview(false);
                return true;
            }
        }

        return false;
    }

    @UiThread
    private void handleCookiesSet(final EOSOverlayWebviewDisplaySettings displaySettings, final String url, Boolean cookiesSet) {
        // If failed, early-out.
        if (!cookiesSet)  {
            EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, SetCookies failed");
            EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
            return;
        }

        if (webView == null) {
            EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.LoadURL, WebView no longer exists");
            EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, false);
            return;
        }

        // Here on the UI thread, runOnUiThread applies the settings at once. The WebView's
        // visibility and elevation are therefore set before loadUrl, and GetDisplaySettings below
        // reads these same settings.
        SetDisplaySettings(displaySettings);
        visible = displaySettings.bIsVisible;

        EOSLog.OverlayInternal.Log(OverlayId + " EOSOverlayBrowser.LoadURL, OnLoadURL");
        // True is sent before loadUrl runs, so it means cookies and settings succeeded, not that
        // the page loaded.
        EOSOverlay.OnLoadURL(OverlayId.InstanceId, OverlayId.BrowserId, true);

        // Request the url to start loading.
        webView.loadUrl(url);

        // The loading bar appears only when the new settings are visible; onPageFinished hides it
        // again.
        if (loadingBar != null && this.visible) {
            loadingBar.showLoadingBar();
        }

        if (closedButton != null && GetDisplaySettings().bHasCloseButton) {
            closedButton.showCloseButton();
        }

        if (background != null && GetDisplaySettings().bHasDarkenedBackground) {
            background.showBackground();
        }
    }

    @UiThread
    public boolean EndWebview(final boolean crashed) {
        if (webView == null) {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EndWebview, WebView already removed");
            return false;
        }

        // All four views are destroyed and nulled together, so a null webView means the others are
        // gone too. A second call returns false without reporting a status again.
        loadingBar.destroy();
        loadingBar = null;
        closedButton.destroy();
        closedButton = null;
        background.destroy();
        background = null;
        webView.destroy();
        webView = null;

        EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.EndWebview, bCrashed:" + crashed);
        EOSOverlay.OnBrowserStatusChange(
                OverlayId.InstanceId,
                OverlayId.BrowserId,
                crashed ? EOSOverlay.BrowserStatus.CRASHED : EOSOverlay.BrowserStatus.CLOSED);
        return true;
    }

    @UiThread
    public boolean EvaluateJS(final long requestId, final boolean wantsResult, final String javascript) {
        EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS, RequestId: " + requestId
                + ", bWantsResult: " + wantsResult
                + ", bReadyToEvaluateJavascript: " + ready
                + ", Javascript: " + EOSLog.Redact(javascript));
        if (webView == null) {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.EvaluateJS, No Browser, RequestId: " + requestId
                    + ", bWantsResult: " + wantsResult);
            return false;
        }

        // The script is kept with its request id and the call still returns true, because
        // onPageStarted will replay it.
        if (!ready) {
            queuedJavascript.add(new EOSOverlayQueuedEvaluateJavascript(requestId, wantsResult, javascript));
            return true;
        }

        webView.evaluateJavascript(javascript, (s) -> onEvaluateJsCompleted(requestId, wantsResult, s));
        return true;
    }

    @AnyThread
    @NonNull
    public EOSOverlayWebviewDisplaySettings GetDisplaySettings() {
        return this.displaySettings.get();
    }

    @UiThread
    public boolean InvokeJavascriptCallback(final String argumentsString, final long callbackId, final boolean isSuccess) {
        EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, CallbackId: " + callbackId
                + ", IsSuccess: " + isSuccess
                + ", ArgumentsString: " + EOSLog.Redact(argumentsString));
        if (webView == null) {
            EOSLog.Overlay.Warning(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback (No WebView), CallbackId: " + callbackId);
            return false;
        }

        try {
            final JSONObject object = new JSONObject();
            object.put("callbackId", callbackId);
            object.put("isSuccess", isSuccess);
            final StringBuilder objectStrBuilder = new StringBuilder();
            objectStrBuilder.append("window.__eos_detail__.resolveBridgePromise( ");
            objectStrBuilder.append(object);
            // Dropping the closing brace of the serialized object lets argumentsString be appended
            // verbatim as an "arguments" member, so it must already be JSON text. For arguments
            // [1] the script ends with ,"arguments":[1]}).
            objectStrBuilder.deleteCharAt(objectStrBuilder.length() - 1);
            // No result is requested as the javascript only resolves a call-back.
            return EvaluateJS(-1, false, objectStrBuilder.append(",\"arguments\":").append(argumentsString).append("}").append(")").toString());
        } catch (JSONException e) {
            EOSLog.Overlay.Error(OverlayId + " EOSOverlayBrowser.InvokeJavascriptCallback, JSONObject error: " + EOSLog.Redact(e.toString()));
            e.printStackTrace();
            return false;
        }
    }

    @UiThread
    public void LoadURL(@NonNull final String url, @NonNull final String[] cookies, final String userAgent, @NonNull final EOSOverlayWebviewDisplaySettings displaySettings) {
        EOSLog.Overlay.Log(OverlayId + " EOSOverlayBrowser.LoadURL");
        EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.LoadURL (Data), URL: " + EOSLog.Redact(url)
                + ", Cookies: " + EOSLog.Redact(Arrays.toString(cookies)));
        // The user agent is set before the cookie chain starts, and is skipped once the browser
        // has ended.
        if (webView != null) webView.getSettings().setUserAgentString(userAgent);

        // Clear all cookies before setting the new ones.
        EOSCookies.RemoveAllCookies(removed -> {
            onCookiesRemoved(url, cookies, displaySettings, removed);
        });
    }

    @AnyThread
    public void SetDisplaySettings(@NonNull final EOSOverlayWebviewDisplaySettings displaySettings) {
        EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetDisplaySettings: " + displaySettings);

        // Set the most recent setting.
        this.displaySettings.set(displaySettings);
        // runOnUiThread runs the task at once when called on the UI thread and posts it otherwise.
        // Callers on other threads can therefore see GetDisplaySettings change before the views
        // do.
        final FutureTask task = new FutureTask(() -> applyDisplaySettings(displaySettings));
        EOSSDK.GetActivity().runOnUiThread(task);
    }

    @UiThread
    public void SetVisibility(final View view, final boolean isVisible) {
        EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.SetVisibility:" + isVisible);

        // Hidden views are also made unclickable, unfocusable and disabled, so they cannot take
        // focus or clicks.
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
            view.setClickable(true);
            view.setFocusable(true);
            view.setEnabled(true);
            view.setFocusableInTouchMode(true);
        } else {
            view.setVisibility(View.INVISIBLE);
            view.setClickable(false);
            view.setFocusable(false);
            view.setEnabled(false);
            view.setFocusableInTouchMode(false);
        }
    }

    @Override
    @UiThread
    public void onPageFinished() {
        if (loadingBar != null) {
            loadingBar.hideLoadingBar();
        }
    }

    @Override
    @UiThread
    public void onPageStarted() {
        // ready is set before the loop, so the replayed EvaluateJS calls run at once instead of
        // adding to the list being iterated. Later page starts, such as navigations, skip the
        // replay.
        if (!ready) {
            ready = true;
            for (EOSOverlayQueuedEvaluateJavascript data : queuedJavascript) {
                EvaluateJS(data.requestId, data.wantsResult, data.javascript);
            }
            queuedJavascript.clear();
        }
    }

    @Override
    @UiThread
    public void onRenderProcessGone() {
        // A lost render process ends the browser, and native code receives CRASHED.
        EndWebview(true);
    }
}
