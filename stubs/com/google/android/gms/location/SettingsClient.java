// Stand-in for Google Play services location SettingsClient: settings checks pass on the stand-in host.
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SettingsClient {
    SettingsClient() {
    }

    /** The stand-in needs no setting beyond the platform's, so the check passes. */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return Tasks.forResult(new LocationSettingsResponse(request));
    }
}
