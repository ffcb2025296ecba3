// Stand-in for the fused provider of Google Play services location: passes on android.location.LocationManager fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.IdentityHashMap;

/**
 * What the fused provider does here: it listens to the platform GPS and network providers (the
 * ones that exist), with the request's fastest interval and smallest displacement, and hands on
 * each fix they give. A test feeds fixes through Robolectric's ShadowLocationManager.
 */
final class PlatformLocation {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /** App callback or listener -> the platform listener standing for it. */
    private static final Map<Object, android.location.LocationListener> REGISTERED = new IdentityHashMap<>();

    private PlatformLocation() {
    }

    private static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of the providers, or null. Throws SecurityException without permission. */
    static Location lastLocation(Context context) {
        LocationManager manager = manager(context);
        Location newest = null;
        for (String provider : PROVIDERS) {
            if (!manager.getAllProviders().contains(provider)) continue;
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Replaces any earlier registration of the same key. Throws SecurityException without permission. */
    static synchronized void request(Context context, Object key, LocationRequest request, android.location.LocationListener listener, Looper looper) {
        remove(context, key);
        LocationManager manager = manager(context);
        List<String> providers = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) providers.add(provider);
        }
        for (String provider : providers) {
            manager.requestLocationUpdates(provider, request.getFastestInterval(), request.getSmallestDisplacement(), listener, looper);
        }
        REGISTERED.put(key, listener);
    }

    static synchronized boolean remove(Context context, Object key) {
        android.location.LocationListener listener = REGISTERED.remove(key);
        if (listener == null) return false;
        manager(context).removeUpdates(listener);
        return true;
    }
}
