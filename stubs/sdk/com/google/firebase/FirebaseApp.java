/* Stand-in for Firebase's FirebaseApp: remembers that the app was initialised. */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(apps);
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        // Adds a new app on every call, where the library returns the existing default app.
        FirebaseApp app = new FirebaseApp();
        apps.add(app);
        return app;
    }
}
