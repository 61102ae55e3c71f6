/*
 * Forwards messages for one log category to native code through Log. It falls back to Android
 * logcat only when that native call returns false and the category is EOS or OVERLAY. Each of the
 * seven public level methods only attaches its level and goes through logWithLevel, so the same
 * fallback rule covers every level.
 */
package com.evrivel.mobile.eossdk;

import android.util.Log;

import androidx.annotation.AnyThread;

/** Provides logging facilities. */
public final class EOSLogger {
    final EOSLog.Category category;
    private final boolean logToLogcat;

    public EOSLogger(final EOSLog.Category category) {
        this.category = category;
        // Internal categories never take the logcat fallback, so this code writes them nowhere
        // when native logging returns false.
        this.logToLogcat = category == EOSLog.Category.OVERLAY || category == EOSLog.Category.EOS;
    }

    private static String categoryLogTag(final EOSLog.Category category) {
        switch (category) {
            case EOS:
                return "LogEos";
            case EOS_INTERNAL:
                return "LogEosInternal";
            case OVERLAY:
                return "LogEosOverlay";
            case OVERLAY_INTERNAL:
                return "LogOverlayInternal";
        }
        return "LogEosUnknown";
    }

    @AnyThread
    private void logWithLevel(final EOSLog.Level level, final String message) {
        // Native logging is tried first, and only a false return leads to the fallback. Logcat
        // output uses the tag "EOSSDK" with the category tag as a message prefix, for example
        // "LogEos: text". FATAL and ERROR both land in the default branch and use Log.e.
        if (!Log(category, level, message) && logToLogcat) {
            String fullMessage = categoryLogTag(category) + ": " + message;
            switch (level) {
                case WARNING:
                    Log.w("EOSSDK", fullMessage);
                    break;
                case DISPLAY:
                case LOG:
                    Log.i("EOSSDK", fullMessage);
                    break;
                case VERBOSE:
                    Log.d("EOSSDK", fullMessage);
                    break;
                case VERY_VERBOSE:
                    Log.v("EOSSDK", fullMessage);
                    break;
                default:
                    Log.e("EOSSDK", fullMessage);
                    break;
            }
        }
    }

    @AnyThread
    public void Fatal(final String message) {
        logWithLevel(EOSLog.Level.FATAL, message);
    }

    @AnyThread
    public void Error(final String message) {
        logWithLevel(EOSLog.Level.ERROR, message);
    }

    @AnyThread
    public void Warning(final String message) {
        logWithLevel(EOSLog.Level.WARNING, message);
    }

    @AnyThread
    public void Display(final String message) {
        logWithLevel(EOSLog.Level.DISPLAY, message);
    }

    @AnyThread
    public void Log(final String message) {
        logWithLevel(EOSLog.Level.LOG, message);
    }

    @AnyThread
    public void Verbose(final String message) {
        logWithLevel(EOSLog.Level.VERBOSE, message);
    }

    @AnyThread
    public void VeryVerbose(final String message) {
        logWithLevel(EOSLog.Level.VERY_VERBOSE, message);
    }

    public static native boolean Log(final EOSLog.Category category, final EOSLog.Level level, final String message);
}
