/*
 * Downloads this SIM's own tracker schedule from the server on a new thread and stores the
 * intervals through TrackerSettings. After storing, it broadcasts "own_schedule_updated" and
 * queues the WorkManager task. A flag blocks overlapping downloads, and a connection failure marks
 * the schedule as pending, so the next internet-available notification starts the download again.
 */
package ru.dalbeza.project1.controller;

import android.content.Context;
import android.content.Intent;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.models.TrackerInterval;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.tracker.models.ServerManager;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;

public class ScheduleManager implements NetworkUtils.InternetObserver {
    private static volatile ScheduleManager instance;
    private static final Object lock = new Object();

    /**
     * Volatile because the worker thread writes these flags and other threads read them.
     */
    private volatile boolean isSyncingScheduleWithServer = false;
    private volatile boolean needSyncSchedule = false;

    private ScheduleManager() {
        NetworkUtils.getInstance().registerObserver(this);
    }

    public static ScheduleManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) instance = new ScheduleManager();
            }
        }
        return instance;
    }

    /**
     * Setting the flag inside this synchronized method, before the thread starts, makes a second
     * call during a download return at once. The finally block always clears it, so a failed
     * download does not block later calls.
     */
    public synchronized void updateSchedules(final Context context) {
        if (isSyncingScheduleWithServer) return;
        if (Account.getSimId().isEmpty()) return;
        isSyncingScheduleWithServer = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isSyncingScheduleWithServer = true;
                    TrackerInterval[] intervals = ServerManager.getOwnSchedules(Account.getSimId());

                    TrackerSettings.insertTrackerIntervals(context, intervals);

                    needSyncSchedule = false;
                    App.getInstance().sendBroadcast(new Intent("own_schedule_updated"));
                    App.getInstance().sendTaskForWorkmanager();
                } catch (ServerManager.ConnectionException e){
                    needSyncSchedule = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    isSyncingScheduleWithServer = false;
                }
            }
        }).start();
    }

    @Override
    public void internetStatusChanged() {
        if (!NetworkUtils.getInstance().isInternetAvailable() || !needSyncSchedule) return;

        updateSchedules(App.getInstance().getApplicationContext());
    }
}
