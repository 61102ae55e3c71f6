package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.AnyThread;

/** Overlay settings kept across launches, in the application's shared preferences. */
public final class EOSPreferences {
    private static final String PREFERENCES_NAME = "EOSPreferences";
    private static final String ENABLED_FOR_NEXT_LAUNCH = "EnabledForNextLaunch";

    // The overlay is enabled until it is turned off. Needs EOSSDK.init for the context.
    @AnyThread
    public static boolean GetEnabledForNextLaunch() {
        return preferences().getBoolean(ENABLED_FOR_NEXT_LAUNCH, true);
    }

    @AnyThread
    public static void SetEnabledForNextLaunch(final boolean enabled) {
        preferences().edit().putBoolean(ENABLED_FOR_NEXT_LAUNCH, enabled).apply();
    }

    private static SharedPreferences preferences() {
        return EOSSDK.GetApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
