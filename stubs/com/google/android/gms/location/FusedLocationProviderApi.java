// Stand-in for Google Play services location FusedLocationProviderApi: the GoogleApiClient way to the platform fixes.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    /** The newest fix the platform providers know, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        return PlatformLocation.lastLocation(client.getContext());
    }

    /** Fixes reach the listener on the calling thread's looper. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        checkConnected(client);
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Calling thread must be a prepared Looper thread.");
        }
        PlatformLocation.request(client.getContext(), listener, request, listener::onLocationChanged, looper);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        PlatformLocation.remove(client.getContext(), listener);
    }
}
