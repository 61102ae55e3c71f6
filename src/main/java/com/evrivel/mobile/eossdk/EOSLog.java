/*
 * Holds the shared log category and level enums, one EOSLogger per category, and helpers that hide
 * sensitive text before it is logged. Every redaction helper goes through ShouldRedact.
 * ShouldRedact reads a flag that native code supplies once, the first time the holder class is
 * touched, and the flag then stays fixed for the process.
 */
package com.evrivel.mobile.eossdk;

import androidx.annotation.AnyThread;

/** Provides logging facilities. */
public class EOSLog {
    public enum Category {
        EOS,
        EOS_INTERNAL,
        OVERLAY,
        OVERLAY_INTERNAL,
    }

    public enum Level {
        FATAL,
        ERROR,
        WARNING,
        DISPLAY,
        LOG,
        VERBOSE,
        VERY_VERBOSE,
    }

    @AnyThread
    public static native boolean IsIncludeRedactEnabled();

    public static final EOSLogger Eos = new EOSLogger(Category.EOS);
    public static final EOSLogger EosInternal = new EOSLogger(Category.EOS_INTERNAL);
    public static final EOSLogger Overlay = new EOSLogger(Category.OVERLAY);
    public static final EOSLogger OverlayInternal = new EOSLogger(Category.OVERLAY_INTERNAL);

    @AnyThread
    public static String Redact(final String str) {
        return ShouldRedact() ? "<Redacted>" : str;
    }

    @AnyThread
    public static String RedactInt(final long i) {
        return Redact(String.valueOf(i));
    }

    /** Show the first 3 characters and last 3 characters, separated by "...". */
    @AnyThread
    public static String RedactMid(final String str) {
        final String REDACT_STR = "%s...%s";
        if (ShouldRedact()) {
            // Strings of 9 or more characters keep three characters at each end, so "abcdefghij"
            // becomes "abc...hij". Shorter non-empty strings keep one character at each end, so
            // "abcd" becomes "a...d" and "x" becomes "x...x". An empty string falls through
            // unchanged.
            if (str.length() >= 9) {
                return String.format(
                        REDACT_STR,
                        str.substring(0, 3),
                        str.substring(str.length() - 3));
            } else if (str.length() >= 1) {
                return String.format(
                        REDACT_STR,
                        str.charAt(0),
                        str.substring(str.length() - 1));
            }
        }

        return str;
    }

    /** Redaction is on unless the native side enables including redacted data. */
    @AnyThread
    public static Boolean ShouldRedact() {
        return !IncludeRedactHolder.includeRedact;
    }

    private static final class IncludeRedactHolder {
        static final Boolean includeRedact = IsIncludeRedactEnabled();
    }
}
