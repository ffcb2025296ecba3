package ru.dalbeza.project1.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Tracks the device location through the Google Play services fused location API and hands each
 * fix to a subclass. start and stop only set the wanted state; updateState then brings the client
 * connection in line with it. When started, the client connects, and onConnected calls updateState
 * again, which reads the last known location and asks for periodic updates. Stopping removes the
 * updates and disconnects the client. Subclasses implement onLocationUpdated and read the value
 * through getLocation.
 */
public abstract class CurrentUserPositionUpdater implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
                                                            LocationListener  {
    private final GoogleApiClient _googleApiClient;
    /**
     * Uses balanced power accuracy, with updates about every 1 s and only after the device moves
     * at least 5 m.
     */
    private final LocationRequest _locationRequest;
    private final Context mContext;
    /**
     * The wanted state; updateState compares it with the client's actual connection.
     */
    private boolean isStarted;
    private Location mLastLocation;

    public CurrentUserPositionUpdater(Context context) {
        mContext = context;
        _locationRequest = LocationRequest
                .create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(1 * 1000)
                .setSmallestDisplacement(5);

        // The client is built but not connected here; connecting happens only after start.
        _googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }


    public void start() {
        isStarted = true;
        updateState();
    }

    public void stop() {

        isStarted = false;
        // Cleared so getLocation returns null once stopped.
        mLastLocation = null;
        updateState();
    }

    private void updateState() {
        // When the client is not yet connected, a stop needs no action. A start only connects
        // here, and the location work happens later, when onConnected reruns this method.
        if (!_googleApiClient.isConnected()) {
            if (isStarted)
                _googleApiClient.connect();
            //should receive update after connection, if running
        } else {
            if (isStarted)
                try {
                    // Without fine location permission it returns silently, leaving the client
                    // connected but with no updates.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        return;

                    // getLastLocation can return null, and onLocationUpdated is still called in
                    // that case.
                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(_googleApiClient);
                    onLocationUpdated();
                    LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, _locationRequest, this);

                } catch (SecurityException ex) {
                    Log.e("Permissions", "No location permission");
                }
            else {
                try {
                    // Updates are removed before disconnecting, because the client is still needed
                    // for the removal call.
                    LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, this);

                } catch (SecurityException ex) {
                    Log.e("Permissions", "No location permission");
                }
                _googleApiClient.disconnect();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive after stop are ignored.
        if (isStarted) {
            mLastLocation = location;
            onLocationUpdated();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        updateState();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Returns null before the first fix and after stop.
     */
    public Location getLocation() {
        return mLastLocation;
    }

    protected abstract void onLocationUpdated();
}
