// Stand-in for Google Play services location LocationCallback: receives fixes from FusedLocationProviderClient.
package com.google.android.gms.location;

public abstract class LocationCallback {
    /** Overridden by the app; the base class keeps nothing. */
    public void onLocationResult(LocationResult result) {
    }
}
