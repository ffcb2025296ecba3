/*
 * A bound Android service that clients reach only by sending Message objects to its Messenger,
 * whose handler runs on the thread that created the service. Most requests start an AsyncTask that
 * calls ApiManager, writes results into the local database or content provider, and replies to the
 * sender's replyTo messenger, or to every client waiting on the same task. Generic API calls are
 * numbered, kept in a pending map, and run one at a time on a private looper thread. That thread
 * reports back with MSG_API_CALL_FINISH, and subscribed clients are told when calls start and
 * finish. A receiver for the registration-id broadcast pushes the stored push ids to the server.
 */
package ru.dalbeza.project1.controller.api;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.exception.ApiException;
import ru.dalbeza.project1.exception.UnauthorizedException;
import ru.dalbeza.project1.models.Cache;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.Friend;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.LoginResult;
import ru.dalbeza.project1.receivers.GcmIntentService;
import ru.dalbeza.project1.models.POI;
import ru.dalbeza.project1.models.Rule;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.Utils;

public class ApiService extends Service {

    /**
     * Bundle keys shared with clients; EXTRA_SIGN_IN_VEHICLE_ID and EXTRA_LOAD_HISTORY_VEHICLE_ID
     * use the same key, so one bundle cannot carry both values separately.
     */
    public static final String EXTRA_TASK_ID = "taskId";

    public static final String EXTRA_SIGN_IN_METHOD = "method";
    public static final String EXTRA_SIGN_IN_NAME = "login";
    public static final String EXTRA_SIGN_IN_PASSWORD = "password";
    public static final String EXTRA_SIGN_IN_SIM_ID = "sim_id";
    public static final String EXTRA_SIGN_IN_TIME_ZONE = "dst";
    public static final String EXTRA_SIGN_IN_VEHICLE_ID = "vehicle_id";
    public static final String EXTRA_SIGN_IN_USER_ID = "user_id";
    public static final String EXTRA_SIGN_IN_RIGHTS_ARRAY = "user_rights";
    public static final String EXTRA_SIM_ID_AUTHORIZATION_ERROR = "sim_id_authorization_error";

    public static final String EXTRA_LOAD_HISTORY_VEHICLE_ID = "vehicle_id";
    public static final String EXTRA_LOAD_HISTORY_FROM = "from";
    public static final String EXTRA_LOAD_HISTORY_TO = "to";

    /**
     * Key under which the numeric id of a queued API call travels in the worker thread's message
     * bundle; it is written with putInt in addMessage and read back with getInt in the worker
     * handler.
     */
    private static final String EXTRA_MESSAGE_ID = "API_CALL_MESSAGE_ID";

    /**
     * Worker thread that runs generic API calls in queue order; onCreate creates and starts it,
     * and onDestroy quits it.
     */
    private LooperThread _apiThread;

    /**
     * Clients waiting for the friends result and for the sign-in result; sendToClients empties the
     * set after each reply, so a client must send its request again to get the next result.
     */
    Set<Messenger> mGetFriendsClients = new HashSet<Messenger>();
    Set<Messenger> mSignInClients = new HashSet<Messenger>();

    /**
     * Request codes read from message.what; the AsyncTasks also reuse several of them as the what
     * of their replies.
     */
    static final int MSG_SIGN_IN = 1;
    static final int MSG_SIGN_OUT = 2;
    static final int MSG_LOAD_FRIENDS = 5;
    static final int MSG_DELETE_COMMAND = 6;
    static final int MSG_LOAD_GEOZONES = 8;
    static final int MSG_LOAD_RULES = 9;
    static final int MSG_API_CALL = 10;
    static final int MSG_GET_PENDING_API_CALLS = 11;
    static final int MSG_API_CALL_FINISH = 12;
    static final int MSG_DISCONNECT_API_CLIENT = 13;
    static final int MSG_API_CALL_START = 14;
    static final int MSG_POSTPONE_API_CALL = 15;
    static final int MSG_LOAD_POIS = 16;

    /**
     * Created without an explicit looper, so it binds to the thread that constructs the service
     * and every case below runs there, one message at a time.
     */
    Handler mMessengerHandler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            // Checked before the replyTo test because the worker thread's completion message
            // carries no replyTo and would otherwise be dropped.
            if (message.what == MSG_API_CALL_FINISH) {
                apiCallFinished(message);
                return;
            }

            if (message.replyTo == null) {
                return;
            }

            // Drops any queued message of the same type, so a burst of identical requests
            // collapses to the newest one; a request with no delay also cancels a delayed one of
            // the same type.
            removeMessages(message.what);

            // A positive arg1 is a delay in milliseconds. The copy is built with
            // obtainMessage(what), so its arg1 is 0. For example, arg1 = 500 re-posts the request,
            // which is then handled normally about 500 ms later unless a newer request of the same
            // type removes it first.
            if (message.arg1 > 0) {
                Message msgDelayed = obtainMessage(message.what);
                msgDelayed.setData(message.getData());
                msgDelayed.replyTo = message.replyTo;
                sendMessageDelayed(msgDelayed, message.arg1);
                return;
            }

            switch (message.what) {
                case MSG_SIGN_IN:
                    // The client is recorded before the task starts, so a client that asks while a
                    // sign-in is already running still gets that task's reply.
                    mSignInClients.add(message.replyTo);
                    signInAsync(message.getData());
                    break;
                case MSG_SIGN_OUT:
                    signOut();
                    break;
                case MSG_LOAD_FRIENDS:
                    mGetFriendsClients.add(message.replyTo);
                    loadFriendsAsync(message.getData());
                    break;
                case MSG_LOAD_GEOZONES:
                    loadGeozonesAsync(message.getData(), message.replyTo);
                    break;
                case MSG_LOAD_POIS:
                    loadPOIsAsync(message.getData(), message.replyTo);
                    break;

                case MSG_LOAD_RULES:
                    loadRulesAsync(message.replyTo, message.getData());
                    break;

                case MSG_DELETE_COMMAND:
                    deleteCommandAsync(message.getData(), message.replyTo);
                    break;
                case MSG_API_CALL:
                    callServer(message);
                    break;
                case MSG_GET_PENDING_API_CALLS:
                    getPendingApiCalls(message);
                    break;
                case MSG_DISCONNECT_API_CLIENT:
                    disconnectApiClient(message);
                    break;
                default:
                    Log.w(Utils.getMethodName(), "Unknown msg.what: " + message.what);
                    break;
            }
        }
    };

    /**
     * The binder behind this messenger is what onBind hands out, so clients can only talk to the
     * service through messages to mMessengerHandler.
     */
    final Messenger mMessenger = new Messenger(mMessengerHandler);

    /**
     * Calls sent to the worker and not yet finished, keyed by the id from _apiCallMessageId; it is
     * touched only from mMessengerHandler's thread.
     */
    private final Map<Integer, ApiCall> _pendingApiCalls = new HashMap<Integer, ApiCall>();
    /**
     * Grows by one for each call; the first call gets id 1.
     */
    private int _apiCallMessageId = 0;
    /**
     * Messengers that receive start and finish notices for API calls; a messenger is removed when
     * sending to it throws RemoteException or when it sends MSG_DISCONNECT_API_CLIENT.
     */
    private final List<Messenger> _subscribers = new LinkedList<Messenger>();

    @Override
    public void onCreate() {
        super.onCreate();

        // The worker must be started before any MSG_API_CALL arrives; addMessage drops calls while
        // the worker's handler is still null.
        _apiThread = new LooperThread();
        _apiThread.start();

        mHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());
        // Registered as not exported, so only broadcasts sent from inside the app reach the
        // receiver and trigger updateGcmIdAsync.
        ContextCompat.registerReceiver(this, _gcmServiceReceiver, new IntentFilter(GcmIntentService.ACTION_REPORT_REGISTRATION_ID), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        try {
            if(_apiThread != null){
                // Posts the looper quit ahead of any queued API calls, so calls still waiting in
                // the worker queue do not run.
                _apiThread.quit();
            }
            unregisterReceiver(_gcmServiceReceiver);
        }catch (Exception e){}

        super.onDestroy();

        Log.d(Utils.getMethodName(), "Api service destroyed");
    }

    /**
     * Synchronized with the running check, so at most one update task runs at a time; an
     * overlapping request returns without sending anything.
     */
    private synchronized void updateGcmIdAsync() {
        if (mUpdateGcmIdTask != null && mUpdateGcmIdTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        // Both ids are read on the calling thread before the task starts, so the server gets the
        // values as they were when the broadcast arrived.
        final String appId = AppSettings.getGcmAppId(getApplicationContext());
        final String gcmRegistrationId = AppSettings.getRegistrationId(getApplicationContext());

        mUpdateGcmIdTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                try {
                    ApiManager.updateGcmId(appId, gcmRegistrationId);
                } catch (ApiException e) {
                    return false;
                } catch (UnauthorizedException e) {
                    e.printStackTrace();
                    signInAsync(getBundleForSignIn());
                    return false;
                }

                return true;
            }
        };
        mUpdateGcmIdTask.execute();
    }

    /**
     * Builds the same bundle a client sends with MSG_SIGN_IN from the credentials held in Account.
     * It carries no sim id, because doInBackground reads that from Account's temporary sim id.
     */
    private Bundle getBundleForSignIn() {
        Bundle out = new Bundle();
        out.putString(EXTRA_SIGN_IN_METHOD, Account.getSignInMethod().name());
        out.putString(EXTRA_SIGN_IN_NAME, Account.getLogin());
        out.putString(EXTRA_SIGN_IN_PASSWORD, Account.getPassword());
        return out;
    }

    AsyncTask<Void, Void, Boolean> mUpdateGcmIdTask;

    /**
     * Returns at once while a sign-in is running; the running task's reply then goes to every
     * client in mSignInClients, including ones added after it started.
     */
    private synchronized void signInAsync(final Bundle data) {
        if (mSignInTask != null && mSignInTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        mSignInTask = new AsyncTask<Void, Void, Message>() {

            // Builds the reply for a failed sign-in and attaches the request bundle. With the
            // sim-id flag set, the what is MSG_API_CALL; without it, the what is 4 and arg1 holds
            // R.string.message_not_connected.
            private Message prepareError(Bundle data) {
                Message msg = null;
                if (data.containsKey(ApiService.EXTRA_SIM_ID_AUTHORIZATION_ERROR)) {
                    msg = Message.obtain(null, ApiService.MSG_API_CALL, 0, 0);
                } else {
                    msg = Message.obtain(null, 4, R.string.message_not_connected, 0);
                }
                if (msg != null) {
                    msg.setData(data);
                }
                return msg;
            }

            @Override
            protected Message doInBackground(Void... params) {
                Message msg = null;
                String login = null;
                String methodName = null;

                try {
                    methodName = data.getString(EXTRA_SIGN_IN_METHOD);
                    login = data.getString(EXTRA_SIGN_IN_NAME);
                    String password = data.getString(EXTRA_SIGN_IN_PASSWORD);


                    // The bundle must carry a name that matches a constant of Account.SignInMethod
                    // exactly; Enum.valueOf throws otherwise, and only IOException is caught
                    // below.
                    Account.SignInMethod signInMethod = Enum.valueOf(Account.SignInMethod.class, methodName);

                    String simId =null;

                    if(signInMethod == Account.SignInMethod.SimId)
                        simId = getSimIdFromCache();

                    String appId = null, regId = null;

                    // Without a stored Firebase registration id, a token request is started and
                    // sign-in goes ahead with null appId and regId. The token request's result is
                    // not waited for here.
                    if (AppSettings.getFirebaseRegistrationId() == null) {
                        FirebaseMessaging.getInstance().getToken(); // request firebase token if not existing
                    }
                    else {
                        regId = AppSettings.getFirebaseRegistrationId().toString();
                        appId = AppSettings.getFirebaseAppId();
                    }

                    LoginResult result = null;

                    // LoginPassword sends the login and password with no sim id; SimId sends only
                    // the cached temporary sim id, which may be null when none is stored.
                    switch (signInMethod) {
                        case LoginPassword:
                            result = ApiManager.signIn(null, login, password, appId, regId);
                            break;
                        case SimId:
                            result = ApiManager.signIn(simId, null, null, appId, regId);
                            break;
                        default:
                            result = LoginResult.createError();
                            break;
                    }

                    // A null result is treated like a wrong password: the reply's what is
                    // MSG_SIGN_IN and arg1 is the wrong-password message resource.
                    if (result == null || result.isWrongPassword()) {
                        msg = Message.obtain(null, ApiService.MSG_SIGN_IN, R.string.message_wrong_password, 0);
                    } else if (result.isSuccess()) {

                        // On success the reply's what is MSG_SIGN_OUT, and the request bundle
                        // gains the operator and vehicle ids (null becomes 0), the rights list and
                        // the sim id reported by the server.
                        Account.setTempSimId(null);

                        msg = Message.obtain(null, ApiService.MSG_SIGN_OUT);


                        data.putInt(ApiService.EXTRA_SIGN_IN_USER_ID, result.getOperatorId() == null ? 0 : result.getOperatorId());
                        data.putInt(ApiService.EXTRA_SIGN_IN_VEHICLE_ID, result.getVehicleId() == null ? 0 : result.getVehicleId());
                        data.putStringArrayList(ApiService.EXTRA_SIGN_IN_RIGHTS_ARRAY, result.getRights());
                        data.putString(ApiService.EXTRA_SIGN_IN_SIM_ID, result.getSimId());

                        Account.clearAccount();

                        try {
                            // The profile refresh runs inside this sign-in task. If it comes back
                            // unauthorized, another sign-in is requested through signInAsync.
                            ApiManager.tryUpdateMyInfo();
                        } catch (UnauthorizedException e) {
                            e.printStackTrace();
                            signInAsync(getBundleForSignIn());
                        }

                    } else if (result.isWait()) {
                        // A waiting result replies with what set to MSG_LOAD_RULES and no message
                        // resource.
                        msg = Message.obtain(null, ApiService.MSG_LOAD_RULES, 0, 0);
                    } else {
                        // Only the result text "UserNotFound" sets
                        // EXTRA_SIM_ID_AUTHORIZATION_ERROR, which makes prepareError reply with
                        // MSG_API_CALL; any other failure replies with what 4 and the
                        // internal-server-error resource.
                        if(result.getResult().equals("UserNotFound")){
                            data.putBoolean(EXTRA_SIM_ID_AUTHORIZATION_ERROR, true);

                            return prepareError(data);
                        } else
                            msg = Message.obtain(null, 4, R.string.message_internal_server_error, 0);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // The class is compared exactly, so only a plain ApiException supplies its own
                    // message resource; a subclass of it, or any other IOException, gets
                    // R.string.message_not_connected.
                    if (e.getClass().equals(ApiException.class))
                        msg = Message.obtain(null, 4, ((ApiException) e).getMessageResourceId(), 0);
                    else
                        msg = Message.obtain(null, 4, R.string.message_not_connected, 0);
                }

                // Each reply carries the request bundle, with the extra fields added on success,
                // so clients can read back what they sent.
                if (msg != null) {
                    msg.setData(data);
                }

                return msg;
            }
            @Override
            protected void onPostExecute(Message message) {
                // A task cancelled by signOut sends nothing, and its waiting clients stay in
                // mSignInClients until the next sign-in reply.
                if (isCancelled()) {
                    return;
                }

                sendToClients(mSignInClients, message);
            }
        };
        mSignInTask.execute();
    }

    /**
     * A null or empty temporary sim id both come back as null, so the caller only has to check for
     * null.
     */
    private String getSimIdFromCache(){
        if (Account.getTempSimId() != null && Account.getTempSimId().length() > 0) {
            return Account.getTempSimId();
        }
        return null;
    }

    private DatabaseHelper mHelper;

    private AsyncTask<Void, Void, Message> mSignInTask;
    private AsyncTask<Void, Void, Message> mSignUpTask;
    private AsyncTask<Void, Void, Void> mSignOutTask;
    private AsyncTask<Void, Void, Message> mLoadFriendsTask;

    private AsyncTask<Void, Void, Message> mLoadVehiclesTask;

    /**
     * The data argument is not read here. The reply's what is MSG_API_CALL_FINISH on success; an
     * ApiException gives what 4 with its message resource, and an unauthorized reply gives what 5
     * with R.string.message_not_authorized.
     */
    private void loadGeozonesAsync(Bundle data, Messenger replyTo) {
        new AsyncTask<Void, Void, Message>() {
            @Override
            protected Message doInBackground(Void... params) {
                Message msg = null;
                try {
                    List<Geozone> geozones = ApiManager.getGeozones();

                    // Rows missing from the server list are deleted before the new rows are
                    // inserted, so the table ends up matching the server. An empty or null list
                    // clears it.
                    removeDeletedGeozones(geozones);
                    if(geozones != null && geozones.size() > 0){
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        for (int i = 0; i < geozones.size(); i++) {
                            operations.add(ContentProviderOperation.newInsert(DBContentProvider.GEOZONES_CONTENT_URI).withValues(geozones.get(i).getValues()).build());
                        }
                        // A failed batch is only logged, and the client still gets the success
                        // reply.
                        try {
                            getContentResolver().applyBatch(DBContentProvider.AUTHORITY, operations);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    msg = Message.obtain(null, ApiService.MSG_API_CALL_FINISH);


                } catch (ApiException e) {
                    msg = Message.obtain(null, 4, e.getMessageResourceId(), 0);
                } catch (UnauthorizedException e) {
                    msg = Message.obtain(null, 5, R.string.message_not_authorized, 0);
                }

                return msg;
            }

            @Override
            protected void onPostExecute(Message message) {
                if (isCancelled()) {
                    return;
                }

                sendToClient(replyTo, message);
            }
        }.execute();
    }

    /**
     * Same flow as loadGeozonesAsync without the removal step, so POIs that are no longer on the
     * server stay in the table. A successful reply has what set to MSG_LOAD_POIS.
     */
    private void loadPOIsAsync(Bundle data, Messenger replyTo) {
        new AsyncTask<Void, Void, Message>() {
            @Override
            protected Message doInBackground(Void... params) {
                Message msg = null;
                try {
                    List<POI> pois = ApiManager.getPOIs();
                    if(pois != null && pois.size() > 0){
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        for (int i = 0; i < pois.size(); i++) {
                            operations.add(ContentProviderOperation.newInsert(DBContentProvider.POIS_CONTENT_URI).withValues(pois.get(i).getValues()).build());
                        }
                        try {
                            getContentResolver().applyBatch(DBContentProvider.AUTHORITY, operations);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    msg = Message.obtain(null, ApiService.MSG_LOAD_POIS);


                } catch (ApiException e) {
                    msg = Message.obtain(null, 4, e.getMessageResourceId(), 0);
                } catch (UnauthorizedException e) {
                    msg = Message.obtain(null, 5, R.string.message_not_authorized, 0);
                }

                return msg;
            }

            @Override
            protected void onPostExecute(Message message) {
                if (isCancelled()) {
                    return;
                }

                sendToClient(replyTo, message);
            }
        }.execute();
    }

    /**
     * An empty or null server list deletes every geozone row. Otherwise each local _id that
     * matches no server id is deleted. For example, local ids {1, 2, 3} and server ids {2, 3}
     * delete only row 1. The check compares every local id with every server entry.
     */
    private void removeDeletedGeozones(List<Geozone> geozones){
        Cursor cur = null;
        try{
            if(geozones == null || geozones.size() == 0){
                getContentResolver().delete(DBContentProvider.GEOZONES_CONTENT_URI, null, null);
                return;
            }

            cur = getContentResolver().query(DBContentProvider.GEOZONES_CONTENT_URI, null, null, null, null);

            if(cur != null && cur.getCount() > 0){
                Set<Integer> dbIDs = new HashSet<>();
                while(cur.moveToNext())
                    dbIDs.add(cur.getInt(cur.getColumnIndex("_id")));

                for(int id : dbIDs){
                    boolean remove = true;
                    for(int i = 0; i <geozones.size(); i++){
                        if(geozones.get(i).getId() != null && id == geozones.get(i).getId()){
                            remove = false;
                        }
                    }
                    if(remove){
                        String idStr = String.valueOf(id);
                        App.getInstance().getContentResolver().delete(DBContentProvider.GEOZONES_CONTENT_URI, "_id=?", new String[]{idStr});
                    }
                }

            }
        } finally {
            // The cursor is closed on every path, including the early return and exceptions from
            // the deletes.
            if(cur != null)
                cur.close();
        }
    }

    /**
     * Does nothing when the account is not signed in, so queued clients get no reply. While a load
     * is running, the caller's messenger is already in mGetFriendsClients and receives that load's
     * reply.
     */
    private void loadFriendsAsync(final Bundle data) {
        if (!Account.isSignIn()) {
            return;
        }
        if (mLoadFriendsTask != null && AsyncTask.Status.RUNNING.equals(mLoadFriendsTask.getStatus())) {
            return;
        }
        mLoadFriendsTask = new AsyncTask<Void, Void, Message>() {

            private List<Friend> mFriends;

            @Override
            protected Message doInBackground(Void... arg0) {

                Message msg = null;
                try {
                    mFriends = ApiManager.getFriends();

                    // The list is stored in a field so that onPostExecute can write it on the main
                    // thread; the success reply has what 7 and carries the request bundle.
                    msg = Message.obtain(null, 7);

                } catch (ApiException e) {
                    msg = Message.obtain(null, 4, e.getMessageResourceId(), 0);
                } catch (UnauthorizedException e) {
                    msg = Message.obtain(null, ApiService.MSG_LOAD_FRIENDS, R.string.message_not_authorized, 0);
                }

                if (msg != null) {
                    msg.setData(data);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(Message message) {
                // The reference is cleared before the cancellation check, so a new load can start
                // even after a cancelled one.
                mLoadFriendsTask = null;
                if (isCancelled()) {
                    return;
                }

                if (mFriends != null) {

                    SQLiteDatabase db = mHelper.getWritableDatabase();
                    if (db == null) {
                        throw new IllegalStateException("Cannot access to db");
                    }

                    db.beginTransaction();
                    // Rows not rewritten in this pass are removed by their _updated column. For
                    // example, currentSeconds = 1000 gives deletionTime = 999 and the condition
                    // _updated < datetime(999, 'unixepoch').
                    long currentSeconds = System.currentTimeMillis() / 1000L;
                    long deletionTime = currentSeconds - 1L;
                    try {
                        String dt = "datetime(" + deletionTime + ", 'unixepoch')";

                        for (Friend friend : mFriends) {

                            // CONFLICT_REPLACE rewrites an existing row that has the same key
                            // instead of failing, so repeated loads update friends and contacts in
                            // place.
                            db.insertWithOnConflict(
                                    "friends", null, friend.getValues(),
                                    SQLiteDatabase.CONFLICT_REPLACE
                            );

                            if (friend.phones != null && friend.phones.size() > 0) {
                                for (int i = 0; i < friend.phones.size(); i++) {
                                    db.insertWithOnConflict(
                                            "contacts", null, friend.phones.get(i).getValues(),
                                            SQLiteDatabase.CONFLICT_REPLACE
                                    );
                                }
                            }
                            if (friend.emails != null && friend.emails.size() > 0) {
                                for (int i = 0; i < friend.emails.size(); i++) {
                                    db.insertWithOnConflict(
                                            "contacts", null, friend.emails.get(i).getValues(),
                                            SQLiteDatabase.CONFLICT_REPLACE
                                    );
                                }
                            }
                        }
                        // Contacts are pruned before friends. Both deletes and all inserts share
                        // one transaction, so readers see either the old set or the new one.
                        db.delete("contacts", "_updated < " + dt, null);
                        db.delete("friends", "_updated < " + dt, null);
                        db.setTransactionSuccessful();
                        // Observers of FRIEND_CONTENT_URI are notified while the transaction is
                        // still open, after it has been marked successful.
                        getContentResolver().notifyChange(DBContentProvider.FRIEND_CONTENT_URI, null);
                    } finally {
                        db.endTransaction();
                    }
                }

                sendToClients(mGetFriendsClients, message);
            }
        };

        mLoadFriendsTask.execute();
    }

    /**
     * Cancels sign-in, sign-up and vehicle loading tasks that are pending or running, so none of
     * them replies after the sign-out. It also removes queued sign-in and friends requests,
     * including delayed ones.
     */
    private synchronized void signOut() {
        if (mSignInTask != null &&
                (mSignInTask.getStatus() == AsyncTask.Status.RUNNING
                        || mSignInTask.getStatus() == AsyncTask.Status.PENDING)) {
            mSignInTask.cancel(true);
        }

        if (mSignUpTask != null &&
                (mSignUpTask.getStatus() == AsyncTask.Status.RUNNING
                        || mSignUpTask.getStatus() == AsyncTask.Status.PENDING)) {
            mSignUpTask.cancel(true);
        }


        if (mLoadVehiclesTask != null) {
            AsyncTask.Status status = mLoadVehiclesTask.getStatus();

            if (status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                mLoadVehiclesTask.cancel(true);
            }
        }

        mMessengerHandler.removeMessages(MSG_SIGN_IN);
        mMessengerHandler.removeMessages(MSG_LOAD_FRIENDS);

        // Local account data is cleared right away on the handler thread, before the server is
        // told, so it is gone even when the server call fails.
        mHelper.clearAccountData();

        // The local cleanup above still runs when a server sign-out is already in progress; only
        // the second server call is skipped.
        if (mSignOutTask != null && mSignOutTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        mSignOutTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    ApiManager.signOut();
                } catch (ApiException e) {
                    Log.d(Utils.getMethodName(), "Sign out exception", e);
                }
                return null;
            }
        };
        mSignOutTask.execute();
    }

    /**
     * Subscribers are told the call started, then it gets the next id, is recorded as pending and
     * is queued on the worker with this service's messenger as replyTo, so the result comes back
     * as MSG_API_CALL_FINISH. Finally the requester gets the matching pending calls.
     */
    private void callServer(Message message) {
        apiCallStarted(message);

        ApiCall apiCall = ApiCall.loadFrom(message);
        _pendingApiCalls.put(++_apiCallMessageId, apiCall);

        Message threadMessage = Message.obtain();
        apiCall.saveTo(threadMessage);
        threadMessage.getData().putLong(EXTRA_MESSAGE_ID, _apiCallMessageId);
        _apiThread.addMessage(_apiCallMessageId, apiCall, mMessenger);

        getPendingApiCalls(message);
    }

    /**
     * Subscribes the sender if it is new, then sends it one MSG_API_CALL_START for each pending
     * call similar to the one in the message, or for every pending call when ApiCall.loadFrom
     * returns null.
     */
    private void getPendingApiCalls(Message message) {
        if (message.replyTo == null) {
            return;
        }

        if (_subscribers.indexOf(message.replyTo) == -1) {
            _subscribers.add(message.replyTo);
        }

        ApiCall withSample = ApiCall.loadFrom(message);
        for (ApiCall pending : _pendingApiCalls.values()) {
            if (withSample == null || withSample.isSimilarTo(pending)) {
                Message replay = Message.obtain(null, ApiService.MSG_API_CALL_START);
                pending.saveTo(replay);

                try {
                    message.replyTo.send(replay);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void apiCallStarted(Message message) {
        ApiCall apiCall = ApiCall.loadFrom(message);
        sendToSubscribers(apiCall, ApiService.MSG_API_CALL_START);
    }

    /**
     * Messengers that fail are collected and removed after the loop, because removing from the
     * LinkedList while iterating it would throw ConcurrentModificationException.
     */
    private void sendToSubscribers(ApiCall apiCall, int messageType) {

        List<Messenger> disconnected = null;

        for (Messenger subscriber : _subscribers) {
            Message msg = Message.obtain(null, messageType);
            apiCall.saveTo(msg);
            try {
                subscriber.send(msg);
            } catch (RemoteException e) {
                if (disconnected == null) {
                    disconnected = new ArrayList<>();
                }
                disconnected.add(subscriber);
            }
        }

        if (disconnected != null) {
            for (Messenger subscriber : disconnected) {
                _subscribers.remove(subscriber);
            }
        }
    }

    /**
     * arg1 holds the id the worker copied from the call's bundle; an id that is no longer pending
     * is ignored. Otherwise subscribers are told with MSG_POSTPONE_API_CALL and the call's data.
     */
    private void apiCallFinished(Message message) {
        int messageId = message.arg1;
        ApiCall apiCall = _pendingApiCalls.remove(messageId);

        if (apiCall == null) {
            return;
        }

        sendToSubscribers(apiCall, ApiService.MSG_POSTPONE_API_CALL);
    }

    private void disconnectApiClient(Message message) {
        if (message.replyTo == null) {
            return;
        }

        // Remove from subscribers list.
        _subscribers.remove(message.replyTo);
    }

    private final BroadcastReceiver _gcmServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getAction();
            updateGcmIdAsync();
        }
    };

    /**
     * The same message goes to every client and then the set is emptied, so each waiting client
     * gets exactly one reply per finished task.
     */
    public void sendToClients(Set<Messenger> clients, Message msg) {
        for (Messenger m : clients) {
            sendToClient(m, msg);
        }

        clients.clear();
    }

    /**
     * A fresh Message is built for each send because a Message object may be sent only once. Only
     * what, arg1, arg2 and the bundle are copied, so obj does not reach the client. A client whose
     * process has died is skipped without an error.
     */
    public void sendToClient(Messenger replyTo, Message msg) {
        Message msgResend = null;
        try {
            msgResend = Message.obtain(null, msg.what, msg.arg1, msg.arg2);
            msgResend.setData(msg.getData());
            replyTo.send(msgResend);

        } catch (RemoteException e) {
        }
    }

    /**
     * The handler is created inside run, after Looper.prepare, so it is bound to this thread's
     * looper and handles API calls one at a time in arrival order.
     */
    private final class LooperThread extends Thread {
        private Handler _handler;

        @Override
        public void run() {
            Looper.prepare();

            _handler = new Handler() {

                @Override
                public void handleMessage(Message message) {

                    Message response = Message.obtain(null, MSG_API_CALL_FINISH);

                    // The call id goes back in arg1 so apiCallFinished can find the pending entry;
                    // arg2 is 0 on success, 4 after an ApiException and 5 after an unauthorized
                    // reply.
                    response.arg1 = message.getData().getInt(EXTRA_MESSAGE_ID);
                    try {
                        ApiCall apiCall = ApiCall.loadFrom(message);

                        Object result = ApiManager.callServer(apiCall);
                        // The call's result handler runs on this worker thread, not on the main
                        // thread.
                        apiCall.onPostExecute(ApiService.this, result);

                        response.arg2 = 0;
                    } catch (ApiException e) {
                        response.arg2 = 4;

                        // Besides setting arg2, a failed call broadcasts a local
                        // "user_objects_received" intent marked as a connection failure, with a
                        // localized message.
                        sentErrorIntent();
                    } catch (UnauthorizedException e) {
                        response.arg2 = 5;
                    }

                    try {

                        Messenger replyTo = message.replyTo;
                        replyTo.send(response);

                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            };

            Looper.loop();
        }

        private void sentErrorIntent() {
            Intent intent = new Intent("user_objects_received");
            intent.putExtra("getVehicles", true);
            intent.putExtra("updateMarkers", false);
            intent.putExtra("connectionFailed", true);
            intent.putExtra("message", getBaseContext().getString(R.string.registration_failed_connection_exception));

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }

        /**
         * Returns without queuing when run has not yet created the handler. Otherwise the id, the
         * call data and the reply messenger go into one message on the worker queue.
         */
        public void addMessage(int messageId, ApiCall apiCall, Messenger messenger) {
            if (_handler == null) {
                return;
            }

            Message message = Message.obtain(_handler);
            message.getData().putInt(EXTRA_MESSAGE_ID, messageId);
            apiCall.saveTo(message);
            message.replyTo = messenger;
            _handler.sendMessage(message);
        }

        public void quit() {
            if (_handler == null) {
                return;
            }

            // Posted at the front of the queue so the looper stops before any API calls still
            // waiting behind it.
            _handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    Looper looper = Looper.myLooper();

                    if (looper == null) {
                        return;
                    }

                    looper.quit();
                }
            });
        }
    }

    /**
     * The bundle must hold "objectId" and "objectIdType". The rules string is cached under the
     * rule's cache id and sent back with what set to MSG_DISCONNECT_API_CLIENT. Only the "rules"
     * bundle entry reaches the client, because sendToClient drops obj.
     */
    private void loadRulesAsync(final Messenger replyTo, final Bundle data) {
        new AsyncTask<Void, Void, Message>() {
            @Override
            protected Message doInBackground(Void... arg0) {

                Message msg = null;

                try {
                    int objectId = data.getInt("objectId");
                    String s = ApiManager.getRulesAsString( data.getString("objectIdType"), objectId);
                    Cache c = new Cache(Rule.getRuleCacheId(objectId), s);
                    App.getInstance().getContentResolver().insert(DBContentProvider.CACHE_CONTENT_ID_URI_BASE, c.getValues());

                    msg = Message.obtain(null, MSG_DISCONNECT_API_CLIENT);
                    msg.obj = s;
                    msg.getData().putString("rules", s);
                } catch (ApiException e) {
                    msg = Message.obtain(null, 4, e.getMessageResourceId(), 0);
                } catch (UnauthorizedException e) {
                    // An unauthorized reply here, and in deleteCommandAsync, has what set to
                    // MSG_LOAD_FRIENDS with arg1 R.string.message_not_authorized.
                    msg = Message.obtain(null, MSG_LOAD_FRIENDS, R.string.message_not_authorized, 0);
                }

                return msg;
            }

            @Override
            protected void onPostExecute(Message message) {
                if (isCancelled()) {
                    return;
                }

                sendToClient(replyTo, message);
            }
        }.execute();
    }

    /**
     * Reads the command from the ContentValues stored under "commands", deletes it on the server,
     * and replies with what MSG_LOAD_GEOZONES and the command values returned by the server under
     * the same key.
     */
    private void deleteCommandAsync(final Bundle data, final Messenger replyTo) {
        new AsyncTask<Void, Void, Message>() {
            @Override
            protected Message doInBackground(Void... params) {
                Message msg = null;
                try {
                    Command command = new Command((ContentValues)data.getParcelable("commands"));

                    command = ApiManager.deleteCommand(command);

                    msg = Message.obtain(null, MSG_LOAD_GEOZONES);
                    msg.getData().putParcelable("commands", command.getValues());
                } catch (ApiException e) {
                    msg = Message.obtain(null, 4, e.getMessageResourceId(), 0);
                } catch (UnauthorizedException e) {
                    msg = Message.obtain(null, MSG_LOAD_FRIENDS, R.string.message_not_authorized, 0);
                }

                return msg;
            }

            @Override
            protected void onPostExecute(Message message) {
                if (isCancelled()) {
                    return;
                }

                sendToClient(replyTo, message);
            }
        }.execute();
    }
}
