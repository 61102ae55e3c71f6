package com.evrivel.mobile.eossdk;

/** A script held by EOSOverlayBrowser until its first page starts. */
public final class EOSOverlayQueuedEvaluateJavascript {
    public final long requestId;
    public final boolean wantsResult;
    public final String javascript;

    public EOSOverlayQueuedEvaluateJavascript(final long requestId, final boolean wantsResult, final String javascript) {
        this.requestId = requestId;
        this.wantsResult = wantsResult;
        this.javascript = javascript;
    }
}
