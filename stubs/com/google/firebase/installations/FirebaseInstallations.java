// Stand-in for Firebase FirebaseInstallations: an installation id made once per install and kept.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseInstallations {
    private static final String PREFS = "com.google.firebase.installations";
    private static final String KEY_ID = "fid";

    private final Context context;

    private FirebaseInstallations(Context context) {
        this.context = context;
    }

    public static FirebaseInstallations getInstance() {
        return new FirebaseInstallations(FirebaseApp.getInstance().getApplicationContext());
    }

    /** 22 URL-safe characters, made on first call and kept in the app's data until it is cleared. */
    public Task<String> getId() {
        synchronized (FirebaseInstallations.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String id = prefs.getString(KEY_ID, null);
            if (id == null) {
                byte[] bytes = new byte[17];
                new SecureRandom().nextBytes(bytes);
                id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING).substring(0, 22);
                prefs.edit().putString(KEY_ID, id).commit();
            }
            return Tasks.forResult(id);
        }
    }
}
