// Stand-in for Firebase FirebaseApp: the application the Firebase stand-ins work for.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * The default app: the running application (the library's start-up provider records it on a
     * device; here it is looked up on each call, so a new application in a new test is found).
     */
    public static FirebaseApp getInstance() {
        Context application;
        try {
            application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process", e);
        }
        if (application == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return new FirebaseApp(application);
    }

    public Context getApplicationContext() {
        return context;
    }
}
