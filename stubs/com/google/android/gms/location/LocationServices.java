// Stand-in for Google Play services location LocationServices: the entry points to the stand-in fused provider.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

/**
 * Gives one shared FusedLocationApi and new clients, preferring the application context.
 */
public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return new SettingsClient();
    }
}
