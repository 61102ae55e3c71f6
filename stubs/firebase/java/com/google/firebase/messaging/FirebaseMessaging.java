/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging),
 * with the member the SDK calls: getToken(). There is no FCM backend here, so the token is the
 * stand-in's own: made once per app and sender id on a background thread, kept in the app's
 * preferences and handed out again on later calls, as FCM keeps a device's token. An app without
 * a sender id or project id gets no token.
 */
package com.google.firebase.messaging;

import android.content.SharedPreferences;
import androidx.annotation.NonNull;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessaging {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final FirebaseApp app;

    /** Made by FirebaseApp.get(FirebaseMessaging.class). */
    public FirebaseMessaging(@NonNull FirebaseApp app) {
        this.app = app;
    }

    @NonNull
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        executor.execute(() -> {
            FirebaseOptions options = app.getOptions();
            String sender = options.getGcmSenderId();
            if (sender == null || sender.isEmpty() || options.getProjectId() == null || options.getProjectId().isEmpty()) {
                source.setException(new IOException("MISSING_INSTANCEID_SERVICE"));
                return;
            }
            SharedPreferences prefs = app.getApplicationContext()
                    .getSharedPreferences("com.google.firebase.messaging.standin", 0);
            String key = app.getName() + "|" + sender;
            String token = prefs.getString(key, null);
            if (token == null) {
                byte[] bytes = new byte[48];
                new SecureRandom().nextBytes(bytes);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                prefs.edit().putString(key, token).commit();
            }
            source.setResult(token);
        });
        return source.getTask();
    }
}
