/*
 * Syncs the read and received flags of local notifications to the server and keeps retrying after
 * failures. updateMessagesStatus queries up to ten message ids for one status type on the calling
 * thread, then sends them through ApiManager on a pooled worker thread and marks the ids the
 * server returned as synced. Failures go to handleException, which flags pending data and queues a
 * delayed retry on the main-looper Handler. Because the singleton registers itself as an internet
 * observer when built, a restored connection also restarts a pending sync.
 */
package ru.dalbeza.project1.controller;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.controller.api.ApiManager;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;

public class NotificationManager implements NetworkUtils.InternetObserver
{
    private static NotificationManager instance;

    /**
     * Set by every API failure and cleared after a successful round; internetStatusChanged
     * restarts the sync only while it is set.
     */
    private boolean needUpdateData = false;

    /**
     * Retry delay in milliseconds. Each failed round doubles it (1000, 2000, 4000 and so on). A
     * successful sync or a restored connection resets it to one second.
     */
    private int timeout = 1 * 1000;

    /**
     * Message code for a queued retry; hasMessages checks it so that at most one retry is queued
     * by handleException.
     */
    private final static int UPDATE_DATA = 0;

    /**
     * The Handler runs on the main looper, whichever thread builds this singleton (pushes arrive on
     * a worker thread without a looper). A
     * retry message resends both status types: read first, then received.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == UPDATE_DATA){
                updateMessagesStatus(STATUS_READ);
                updateMessagesStatus(STATUS_RECEIVED);
            }
        }
    };

    /**
     * Both the network call and the follow-up local database update run on a worker from this
     * pool.
     */
    private ExecutorService service = Executors.newCachedThreadPool();

    /**
     * Synchronized so that concurrent first calls build one instance and register one observer.
     */
    public static synchronized NotificationManager getInstance() {
        if (null == instance)
            instance = new NotificationManager();
        return instance;
    }

    private NotificationManager() {
        NetworkUtils.getInstance().registerObserver(this);
    }

    /**
     * Returns without work when signed out, when statusType matches neither constant (the array
     * stays empty), or when no row qualifies.
     */
    public void updateMessagesStatus(final String statusType){
        if (!Account.isSignIn())
            return;

        int[] array = new int[0];
        if (STATUS_READ.equals(statusType)) {
            array = getUnreadNotificationIds();
        } else if (STATUS_RECEIVED.equals(statusType)) {
            array = getUnreceivedNotificationIds();
        }

        if (array.length == 0) {
            return;
        }

        // Copied into a final local so the anonymous Runnable can capture it.
        final int[] finalData = array;
        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only the ids the server returns are marked locally, so any id it leaves out
                    // stays unsynced and is selected again by a later query.
                    int[] response = ApiManager.updateMessagesStatus(finalData, statusType);

                    if(STATUS_RECEIVED.equals(statusType)){
                        checkUnreceivedNotificationsAsReceived(response);
                    } else if (STATUS_READ.equals(statusType)) {
                        checkUnreadNotificationsAsRead(response);
                    }

                    needUpdateData = false;

                    timeout = 1*1000;
                } catch (ApiException e) {
                    handleException(e);
                }
            }
        });
    }

    private int[] getUnreadNotificationIds() {
        // Rows read locally but not yet synced, oldest _id first; message_id > 0 skips rows
        // without a server id. With 25 such rows, one call sends ten and the other fifteen wait
        // for later calls.
        return getNotificationIds("SELECT * FROM notifications " +
                "WHERE read =1  AND sync_read =0  and message_id > 0 order by _id asc limit 10");
    }

    private int[] getUnreceivedNotificationIds() {
        return getNotificationIds("SELECT * FROM notifications " +
                "WHERE received=0 and message_id > 0 order by _id limit 10");
    }

    /**
     * The array is sized from getCount and filled from the message_id column; with no rows it
     * stays empty. The finally block closes the cursor even when the query throws.
     */
    private int[] getNotificationIds(String queryStr) {
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(queryStr, null);
            int[] array = new int[0];
            if (null != cursor && cursor.getCount() > 0) {
                array = new int[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    array[i] = cursor.getInt(
                            cursor.getColumnIndex("message_id"));
                    i++;
                }
            }
            return array;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void checkUnreadNotificationsAsRead(int[] array) {
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getWritableDatabase();
        // The sync_read = 0 guard makes marking the same id twice harmless.
        db.execSQL("UPDATE notifications SET sync_read = 1 "
                +"WHERE sync_read = 0 AND message_id IN ("+getIdsAsString(array)+")");
    }

    private void checkUnreceivedNotificationsAsReceived(int[] array) {
        SQLiteDatabase db = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getWritableDatabase();
        db.execSQL("UPDATE notifications SET received = 1 "
                +"WHERE received = 0 AND message_id IN ("+getIdsAsString(array)+")");
    }

    /**
     * Any API failure marks the data as pending, so a later internet change also restarts the
     * sync. It also schedules a retry after the doubled delay, unless one is already pending.
     */
    private synchronized void handleException(ApiException e){
        needUpdateData = true;
        if(e.getCause() instanceof UnknownHostException || e.getCause() instanceof SocketTimeoutException) {
            // no connection

        }else if(e.getResponseCode() != null) {
            switch (e.getResponseCode()) {
            }
        }

        // The delay doubles before it is used, so three failures in a row with no success between
        // them wait 2000, 4000 and 8000 ms.
        if (!handler.hasMessages(UPDATE_DATA)) {
            timeout *= 2;
            handler.sendEmptyMessageDelayed(UPDATE_DATA, timeout);
        }
    }

    /**
     * Joins ids with commas and no trailing comma, for the SQL IN list: {5, 9, 12} gives "5,9,12",
     * and an empty array gives "".
     */
    private String getIdsAsString(int[] array) {
        StringBuilder stringBuilder = new StringBuilder();
        int length = array.length;
        for (int i = 0; i < length; i++) {
            int id = array[i];
            stringBuilder.append(id);

            if(length-1 != i)
                stringBuilder.append(",");
        }

        return stringBuilder.toString();
    }

    /**
     * Sends once with no retry; unlike the status sync, a failure is only printed.
     */
    public void sendWrongAppId(final int messageId, final String wrongAppId) {
        if (!Account.isSignIn())
            return;

        service.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    ApiManager.sendWrongAppId(messageId, wrongAppId);
                } catch (ApiException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void internetStatusChanged() {
        if(NetworkUtils.getInstance().isInternetAvailable()){
            if(needUpdateData){
                timeout = 1*1000;
                handler.sendEmptyMessageDelayed(UPDATE_DATA, timeout);
            }
        }
    }

    /**
     * Passed to ApiManager as the status type, and matched to choose which query and which local
     * update run.
     */
    public static final String STATUS_READ = "Read";
    public static final String STATUS_RECEIVED = "Received";
}
