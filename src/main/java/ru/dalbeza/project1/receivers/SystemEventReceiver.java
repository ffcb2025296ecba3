package ru.dalbeza.project1.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.controller.ScheduleManager;
import ru.dalbeza.project1.tracker.TrackerServiceNew;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;

/**
 * Registered by UserLocationForeGroundService while it runs: for location-provider and
 * connectivity changes from the system, and for the local broadcast sent when a push message
 * was written to the notifications table.
 */
public class SystemEventReceiver extends BroadcastReceiver {
    private static final String TAG = "SystemEventReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Account.isSignIn() || App.getInstance() == null) {
            return;
        }
        String action = intent.getAction();

        if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            // GPS switched on or off: the tracker's notification tells whether positions can be
            // taken and sent.
            App.getInstance().updateTrackingStateWithTrackerIntervalList();

        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            App.getInstance().updateTrackingStateWithTrackerIntervalList();
            // What was queued while offline is uploaded as soon as the connection is back.
            if (NetworkUtils.getInstance().isInternetAvailable()) {
                enqueueTrackerWork(context);
            }

        } else if (GcmIntentService.INTENT_NOTIFICATION_WRITTEN.equals(action)) {
            // A push may announce changed schedules of this phone or ask for its position: the
            // own schedules are fetched again and the queued positions are sent.
            ScheduleManager.getInstance().updateSchedules(context.getApplicationContext());
            enqueueTrackerWork(context);
        }
    }

    private void enqueueTrackerWork(Context context) {
        try {
            WorkManager.getInstance(context.getApplicationContext())
                    .enqueue(new OneTimeWorkRequest.Builder(TrackerServiceNew.class).build());
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
    }
}
