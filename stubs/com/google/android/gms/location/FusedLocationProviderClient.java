// Stand-in for Google Play services location FusedLocationProviderClient: fixes of the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public final class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** Each platform fix reaches the callback on the looper given. Throws SecurityException without permission. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        PlatformLocation.request(context, callback, request,
                location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location))),
                looper != null ? looper : Looper.myLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        PlatformLocation.remove(context, callback);
        return Tasks.forResult(null);
    }
}
