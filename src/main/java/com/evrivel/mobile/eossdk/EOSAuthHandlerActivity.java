package com.evrivel.mobile.eossdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.CallSuper;

/**
 * Activity that receives the login redirect URI, passes it to the SDK and returns to the application.
 * To work properly, it has to be added to your app's manifest.
 */
public class EOSAuthHandlerActivity extends Activity {
    @Override
    @CallSuper
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri uri = getIntent().getData();
        // A missing redirect URI is still reported, as an empty string, so the SDK always gets a
        // login completion call.
        final String uriString = (uri != null) ? uri.toString() : "";
        EOSSDK.LoginCompleted(uriString);

        // Return to the host activity
        final PackageManager packageManager = getPackageManager();
        final Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());

        if (intent == null) {
            EOSLog.Eos.Error("Failed to get application intent");
            finish();
            return;
        }

        // CLEAR_TOP with SINGLE_TOP returns to the running launch activity instead of stacking a
        // new copy of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        startActivity(intent);
        finishAndRemoveTask();
    }
}
