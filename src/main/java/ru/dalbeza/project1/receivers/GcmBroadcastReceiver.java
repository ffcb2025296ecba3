package ru.dalbeza.project1.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives legacy GCM messages (com.google.android.c2dm.intent.RECEIVE) and hands them to
 * GcmIntentService. A partial wake lock keeps the device awake from here until the service calls
 * completeWakefulIntent for the same intent.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    private static final String EXTRA_WAKE_LOCK_ID = "ru.dalbeza.project1.receivers.GcmBroadcastReceiver.wakelockid";
    /**
     * Safety limit: a lock that is never completed is released after one minute.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<>();
    private static int sNextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent work = new Intent(intent);

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            synchronized (sActiveWakeLocks) {
                int id = sNextId++;
                if (sNextId <= 0) {
                    sNextId = 1;
                }
                work.putExtra(EXTRA_WAKE_LOCK_ID, id);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "project1:gcm" + id);
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
                sActiveWakeLocks.put(id, wakeLock);
            }
        }

        GcmIntentService.enqueueWork(context, work);
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }

    /**
     * Releases the wake lock taken for this intent. False when the intent carries none, or its
     * lock was already released or timed out.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sActiveWakeLocks) {
            PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            sActiveWakeLocks.remove(id);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            return true;
        }
    }
}
