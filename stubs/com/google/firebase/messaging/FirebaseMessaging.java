// Stand-in for Firebase FirebaseMessaging: a push token made once per install and kept.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;

import java.security.SecureRandom;
import java.util.List;

public final class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /**
     * The install's token: "installation id:random part". A newly made token is also handed to the
     * app's messaging service (the one declared for MESSAGING_EVENT), as FCM does.
     */
    public Task<String> getToken() {
        String token;
        boolean made = false;
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                byte[] bytes = new byte[105];
                new SecureRandom().nextBytes(bytes);
                token = FirebaseInstallations.getInstance().getId().getResult() + ":"
                        + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                prefs.edit().putString(KEY_TOKEN, token).commit();
                made = true;
            }
        }
        if (made) {
            announce(token);
        }
        return Tasks.forResult(token);
    }

    private void announce(String token) {
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        for (ResolveInfo info : services) {
            Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                    .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                    .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
            try {
                context.startService(intent);
            } catch (IllegalStateException | SecurityException e) {
                // A process in the background may not start services; the token is still kept
                // and getToken hands it out.
            }
        }
    }
}
