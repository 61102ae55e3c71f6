/*
 * Wraps the WebView CookieManager so that clearing cookies and storing a list of cookies each
 * report one Boolean result through a callback. SetCookies stores the first cookie and, on
 * success, calls itself with the rest of the list. Cookies are therefore written one at a time in
 * list order, and the callback fires once: FALSE at the first failure, or TRUE when the list runs
 * out.
 */
package com.evrivel.mobile.eossdk;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.List;

/** Static class providing cookie helper methods. */
public class EOSCookies {
    /** Removes all the cookies */
    @AnyThread
    public static void RemoveAllCookies(@NonNull final ValueCallback<Boolean> callback) {
        if (CookieManager.getInstance().hasCookies()) {
            CookieManager.getInstance().removeAllCookies(callback);
        } else {
            // Having nothing to remove counts as success, so callers still get exactly one
            // callback.
            callback.onReceiveValue(Boolean.TRUE);
        }
    }

    /** Sets the cookies on the URL. */
    @AnyThread
    public static void SetCookies(
            final String url, @NonNull final List<String> cookies, @NonNull final ValueCallback<Boolean> callback) {
        if (!cookies.isEmpty()) {
            final String cookie = cookies.get(0);
            CookieManager.getInstance()
                    .setCookie(url, cookie, created -> {
                        handleSetCookieComplete(url, cookies, callback, created);
                    });
        } else {
            callback.onReceiveValue(Boolean.TRUE);
        }
    }

    private static void handleSetCookieComplete(
            String url, List<String> cookies, ValueCallback<Boolean> callback, Boolean created) {
        // If failed, early-out.
        if (!created) {
            callback.onReceiveValue(Boolean.FALSE);
            return;
        }

        // Recurse to the next cookie.
        SetCookies(url, cookies.subList(1, cookies.size()), callback);
    }
}
