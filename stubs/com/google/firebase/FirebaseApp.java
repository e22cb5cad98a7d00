/*
 * Stand-in for Firebase's FirebaseApp (not served to this build): the default app of this process,
 * made once from the application context.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<FirebaseApp>();

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<FirebaseApp>(apps);
    }

    /**
     * No options are read from resources, so an app is always made, where the real call returns
     * null when none are found.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (!apps.isEmpty()) {
            throw new IllegalStateException("FirebaseApp already exists");
        }
        FirebaseApp app = new FirebaseApp(context.getApplicationContext());
        apps.add(app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        if (apps.isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return apps.get(0);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
