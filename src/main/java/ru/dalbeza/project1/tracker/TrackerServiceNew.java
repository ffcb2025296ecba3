package ru.dalbeza.project1.tracker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.tracker.models.ApiMessages;
import ru.dalbeza.project1.tracker.models.ServerManager;
import ru.dalbeza.project1.util.Account;

/**
 * The tracker's background work: the periodic "PWR1" work App queues every 15 minutes, and the
 * one-off runs queued after a tracker setting changed or a photo was queued. Each run ends an
 * expired alarm window, starts or refreshes the location service for the current mode, and
 * uploads what is queued in TrackerDatabaseHelper, even while the service does not run.
 */
public class TrackerServiceNew extends Worker {
    private static final String TAG = "TrackerServiceNew";

    public TrackerServiceNew(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!Account.isSignIn() || App.getInstance() == null) {
            return Result.success();
        }

        App.getInstance().checkAlarmActivePeriod();
        App.getInstance().sendTaskForWorkmanager();

        if (!TrackerSettings.isDeviceRegistered(context)) {
            return Result.success();
        }

        TrackerDatabaseHelper helper = TrackerDatabaseHelper.getInstance(context);
        helper.deleteSentData();
        ApiMessages.Data data = helper.getData();
        if (data.allItems == null) {
            return Result.success();
        }

        try {
            ServerManager.sendDataToServer(TrackerSettings.getSimId(context), data);
            // Only the uploaded items are marked; anything queued meanwhile waits for the next run.
            helper.markDataSend(data);
            return Result.success();
        } catch (ServerManager.ConnectionException e) {
            // The data stays queued either way. Retrying does not help while the server does not
            // know the SIM or provides no service for it; the next periodic run tries again.
            switch (e.httpCode) {
                case ServerManager.HTTP_SIM_NOT_FOUND:
                    Log.e(TAG, "404 SIM not found by ID", e);
                    return Result.failure();
                case ServerManager.HTTP_SERVICE_NOT_PROVIDED:
                    Log.e(TAG, "510 Service is not provided for specified SIM", e);
                    return Result.failure();
                default:
                    Log.e(TAG, "Connection exception", e);
                    return Result.retry();
            }
        }
    }
}
