/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), with the members the
 * SDK calls: named apps built from FirebaseOptions (a name may be used once per process, as in
 * Firebase), each handing out its own FirebaseMessaging.
 */
package com.google.firebase;

import android.content.Context;
import androidx.annotation.NonNull;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private final Context applicationContext;
    private final String name;
    private final FirebaseOptions options;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Context applicationContext, String name, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.name = name;
        this.options = options;
    }

    @NonNull
    public static FirebaseApp initializeApp(@NonNull Context context, @NonNull FirebaseOptions options, @NonNull String name) {
        synchronized (apps) {
            if (apps.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            FirebaseApp app = new FirebaseApp(context.getApplicationContext(), name, options);
            apps.put(name, app);
            return app;
        }
    }

    @NonNull
    public Context getApplicationContext() {
        return applicationContext;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public FirebaseOptions getOptions() {
        return options;
    }

    /** The app's component of type [anInterface]; this stand-in has FirebaseMessaging only. */
    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> anInterface) {
        synchronized (components) {
            if (anInterface != FirebaseMessaging.class) throw new IllegalArgumentException("No component " + anInterface);
            Object component = components.get(anInterface);
            if (component == null) {
                component = new FirebaseMessaging(this);
                components.put(anInterface, component);
            }
            return (T) component;
        }
    }
}
