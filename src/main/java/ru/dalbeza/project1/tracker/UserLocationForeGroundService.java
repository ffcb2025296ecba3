/*
 * Runs location tracking as an Android foreground service. It takes fixes from the fused location
 * provider, stores them with tracking-mode sensor values in a local database, and uploads the
 * stored batch in the background. onStartCommand handles the stop action, registers a receiver for
 * provider and connectivity changes, and lets configService choose alarm, scheduled or manual
 * mode. It then builds the notification and enters the foreground. createLocationRoutine checks
 * location settings and requests updates, and each callback stores the fix, uploads, then
 * re-evaluates the schedule. configService fills mTitle, mMessage and mIconLocationMode, which
 * createBuilder reads, so it must run before the notification is built.
 */
package ru.dalbeza.project1.tracker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.ScheduleManager;
import ru.dalbeza.project1.models.TrackerIntervalList;
import ru.dalbeza.project1.models.TrackingMode;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.receivers.SystemEventReceiver;
import ru.dalbeza.project1.tracker.models.ApiMessages;
import ru.dalbeza.project1.tracker.models.ServerManager;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;
import ru.dalbeza.project1.util.Utils;

public class UserLocationForeGroundService extends Service {

    static final String TAG = "UserLocationForeGroundService";

    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    /**
     * Notification state shared by the mode configuration methods and createBuilder; the title,
     * message and icon below are rewritten on every reconfiguration and reposted under
     * mNotificationId.
     */
    private Notification mNotification;
    private NotificationManager mNotificationManager;

    private NotificationCompat.Builder mBuilder;
    private String mTitle;
    private String mMessage;
    private int mIconLocationMode;

    private Context mContext;

    private SystemEventReceiver receiver;

    /**
     * The same id is used for startForeground and for later notify calls, so updates replace the
     * foreground notification instead of adding a second one.
     */
    private int mNotificationId = 1;

    private TrackerDatabaseHelper mHelper;

    private final static long UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 100;
    private final static long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private int mLocationUpdateInterval;

    public static final String START_CODE = "start_service";
    /**
     * An intent carrying this action takes the early stop path in onStartCommand.
     */
    public static final String STOP_CODE = "stop_service";

    /**
     * Returns the running service itself, so in-process clients that bind can call its public
     * methods such as updateTrackingStateWithTrackerIntervalList or stopLocationUpdates directly.
     */
    public class LocalBinder extends Binder {
        public UserLocationForeGroundService getServerInstance() {
            return UserLocationForeGroundService.this;
        }
    }

    IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the stop check and goes through the full start path.
        if (intent != null) {
            String action = intent.getAction();
            if (STOP_CODE.equals(action)) {
                Log.i(TAG, "Received Stop Foreground Intent");
                stopForeground(true);
                // The stop path returns before mContext and the receiver are set up, so onDestroy
                // has to cope with a null receiver.
                stopSelfResult(startId);
                return START_STICKY;
            }
        }

        // mContext must be set before configService, because the permission checks and the mode
        // configuration methods read it.
        mContext = getApplicationContext();

        super.onStartCommand(intent, flags, startId);

        // Registration is guarded inside the method, so repeated start commands do not register
        // the receiver twice.
        createEventsReceiver();

        // On failure the tracking flag is cleared, the service stops itself (onDestroy then
        // unregisters the receiver) and START_NOT_STICKY keeps the system from restarting it.
        if (!configService()){
            if (mContext != null)
                TrackerSettings.setTracking(mContext, false);
            stopSelfResult(startId);
            return Service.START_NOT_STICKY;
        }

        createLocationRoutine();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createBuilder();
        // createBuilder leaves mBuilder null when no vehicle is found or the mode is invisible;
        // mNotification then keeps its earlier value, possibly null, and startForeground below is
        // wrapped in a try.
        if (mBuilder != null){
            mNotification = mBuilder.build();
        }

        try
        {
            startForeground(mNotificationId, mNotification);
        } catch (Exception e)
        {
            Log.e(TAG, e.getMessage());

            // When entering the foreground fails, the tracking flag is not set; the service asks
            // the App to create a timer with argument 1 and returns START_NOT_STICKY.
            App.getInstance().createGetObjectsTimer(1);

            return Service.START_NOT_STICKY;
        }
        // The tracking flag is set only once the service is actually in the foreground.
        TrackerSettings.setTracking(mContext, true);

        return START_STICKY;
    }

    /**
     * A single receiver instance is registered twice: system-wide for location-provider and
     * connectivity changes, and on the local broadcast manager for the notification-written
     * action. stopEventReceiver removes both registrations.
     */
    private void createEventsReceiver() {

        if (receiver != null) return;

        IntentFilter intentFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new SystemEventReceiver();
        registerReceiver(receiver, intentFilter);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver,
                        new IntentFilter("ru.dalbeza.project1.NOTIFICATION_WRITTEN"));
    }

    /**
     * Decides whether tracking may run and sets up the notification text. It checks in order:
     * sign-in, then location permission (fine or coarse is enough), then alarm mode, which wins
     * over everything else. Next comes scheduled mode, unless the current mode is HardMode, and
     * finally manual mode, which fails for Invisible. For example, tracked_by_schedule true with
     * HardMode goes to configManualTrackingMode and gets the hard title. A false result stops the
     * service in onStartCommand.
     */
    private boolean configService() {

        if (!Account.isSignIn()){
            return false;
        }

        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // This runs before the mode is chosen, so it happens even when the Invisible check below
        // later returns false.
        App.getInstance().setUserLocationSendInterval();

        if (alarmEnabled()) {
            configAlarmTrackingMode();

            return true;

        }

        boolean trackedBySchedule = TrackerSettings.getTrackingType(this, "tracked_by_schedule");
        boolean isHardTracking = TrackerSettings.getTrackingMode(mContext).equals(TrackingMode.HardMode);

        if (trackedBySchedule && !isHardTracking) {

            configScheduledTrackingMode();

        } else {

            TrackingMode trackingMode = TrackerSettings.getTrackingMode(mContext);

            if (trackingMode.equals(TrackingMode.Invisible)) return false;

            configManualTrackingMode();
        }

        return true;
    }

    /**
     * Alarm mode applies only when its flag is set and the App reports the alarm period as active;
     * otherwise configService falls back to scheduled or manual mode.
     */
    private boolean alarmEnabled() {

        boolean trackedByAlarm = TrackerSettings.getTrackingType(mContext, "tracked_by_alarm");

        if (!trackedByAlarm) return false;

        return App.getInstance().checkAlarmActivePeriod();
    }

    private void configAlarmTrackingMode() {

        mTitle = getString(R.string.user_sos_location_message);

        String message = getString(R.string.user_location_message);

        // The 5 seconds appears only in the notification text; the real request interval comes
        // from setLocationRequest.
        int locationIntervalSecs = 5;

        message = message + " " + String.valueOf(locationIntervalSecs) + " " + getString(R.string.user_location_message_secs);
        message += " ...";

        mIconLocationMode = R.drawable.btn_mode_alarm_tracking_bg;

        // If GPS or internet is unavailable, the interval text is replaced by the no-connection
        // message, while the alarm title and icon stay.
        if (checkInternetAndLocationAccess()){

            mMessage = message;
        } else {

            mMessage = getString(R.string.user_location_message_noconnection_or_gps);
        }

    }

    private void configScheduledTrackingMode() {

        mTitle = getString(R.string.user_scheduled_location_message);

        String message = getString(R.string.user_location_message);

        // Interval in minutes, default 10; a value of 1 switches to the single-interval string
        // instead of the number-plus-unit text.
        int locationIntervalMins = AppSettings.getIntegerKey("u_ls_m", 10);
        if (locationIntervalMins == 1) {

            message = getString(R.string.user_location_message_one);

        } else {
            message = message + " " + String.valueOf(locationIntervalMins) + " " + getString(R.string.user_location_message_mins);
        }

        message += " ...";

        mIconLocationMode = R.drawable.btn_timetable;

        Date nowDate = new Date();

        TrackerIntervalList trackerIntervalList = TrackerSettings.getTrackerIntervalList(mContext);

        Date startDate = trackerIntervalList.getPrevStartDate(nowDate);

        // If no previous start or next finish date exists, the method returns after setting title
        // and icon, so mMessage keeps whatever an earlier configuration left in it.
        if (startDate == null) return;

        String sStartTime = new SimpleDateFormat("HH:mm").format(startDate);

        Date finishDate = trackerIntervalList.getNextFinishDate(nowDate);

        if (finishDate == null) return;

        String sFinishTime = new SimpleDateFormat("HH:mm").format(finishDate);

        if (checkInternetAndLocationAccess()){
            // With a 09:00 start, an 18:00 finish and 10 minutes, the text is "09:00 - 18:00 "
            // followed by the interval message in lower case.
            mMessage = sStartTime + " - " + sFinishTime + " " + message.toLowerCase();
        } else {
            mMessage = getString(R.string.user_location_message_noconnection_or_gps);
        }
    }

    /**
     * Sets title, icon and message from the stored manual mode. HardMode reads a seconds interval
     * from "u_lh_m", and SafeMode reads a minutes interval from "u_ll_m", both defaulting to 10.
     * Invisible clears the text and sets the icon that createBuilder treats as "no notification".
     * A mode with no case here, such as Scheduled, keeps the previous title and icon and gets the
     * bare base message.
     */
    private void configManualTrackingMode() {

        String message = getString(R.string.user_location_message);

        TrackingMode trackingMode = TrackerSettings.getTrackingMode(mContext);

        switch (trackingMode) {

            case HardMode:
                mTitle = getString(R.string.user_hard_location_message);

                int locationIntervalSecs = AppSettings.getIntegerKey("u_lh_m", 10);

                message = message + " " + String.valueOf(locationIntervalSecs) + " " + getString(R.string.user_location_message_secs);
                message += " ...";

                mIconLocationMode = R.drawable.btn_mode_tracking_bg;

                break;

            case SafeMode:

                mTitle =getString(R.string.user_sharing_location_message);

                int locationIntervalMins_ = AppSettings.getIntegerKey("u_ll_m", 10);
                if (locationIntervalMins_ == 1) {

                    message = getString(R.string.user_location_message_one);

                } else {
                    message = message + " " + String.valueOf(locationIntervalMins_) + " " + getString(R.string.user_location_message_mins);
                }

                message += " ...";

                mIconLocationMode = R.drawable.btn_mode_by_request_clickable_item;

                break;

            case Invisible:
                mTitle = null;
                mMessage = null;
                mIconLocationMode = R.drawable.btn_mode_invisible_bg;
                return;
        }
        if (checkInternetAndLocationAccess()){
            mMessage = message;
        } else {
            mMessage = getString(R.string.user_location_message_noconnection_or_gps);
        }
    }

    /**
     * Both GPS and internet must be available for a true result. Any exception from either check
     * counts as unavailable, and a network-only location provider does not count.
     */
    private boolean checkInternetAndLocationAccess() {

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ignored) {
        }

        boolean internet_enabled = false;

        try {
            internet_enabled = NetworkUtils.getInstance().isInternetAvailable();
        } catch(Exception ignored) {
        }

        return gps_enabled && internet_enabled;

    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(service);
    }

    /**
     * Switches between scheduled and manual tracking as the current time enters or leaves a
     * tracker interval; it is called after every location fix. Entering an interval saves the
     * current mode and marks the schedule as active. Leaving it restores the saved mode, or
     * Invisible if none was saved. It then reconfigures, requests updates again, reposts the
     * notification and broadcasts the settings change. Exceptions are only logged, so they never
     * escape into the location callback.
     */
    public void updateTrackingStateWithTrackerIntervalList() {

        try {

            if (mContext == null) {

                mContext = getApplicationContext();
            }

            TrackingMode currentTrackingMode = TrackerSettings.getTrackingMode(mContext);

            Date date = new Date();

            TrackerIntervalList trackerIntervalList = TrackerSettings.getTrackerIntervalList(mContext);

            boolean trackedBySchedule = TrackerSettings.getTrackingType(this, "tracked_by_schedule");

            // Read before the branches below, because the inside-interval branch overwrites the
            // saved previous mode.
            TrackingMode previousTrackingMode = TrackerSettings.getPrevToScheduledTrackingMode(mContext);

            if (trackerIntervalList.isIn(date)) {

                // Already inside an interval and already scheduled: nothing changes, only
                // listeners are told.
                if (trackedBySchedule) {

                    App.getInstance().sentIntentTrackerSettingsChanged(mContext);

                    return;
                }

                TrackingMode prevToScheduledTrackingMode = TrackerSettings.getTrackingMode(mContext);

                // Saving Scheduled as the mode to return to would leave tracking scheduled after
                // the interval ends, so SafeMode is stored instead.
                if (!prevToScheduledTrackingMode.equals(TrackingMode.Scheduled)) {

                    TrackerSettings.setPrevToScheduledTrackingMode(mContext, prevToScheduledTrackingMode);

                } else {

                    TrackerSettings.setPrevToScheduledTrackingMode(mContext, TrackingMode.SafeMode);
                }

                TrackerSettings.setTrackingType(mContext, "tracked_by_schedule", true);

                TrackerSettings.setTrackingMode(mContext, TrackingMode.Scheduled);

            } else {

                // Outside any interval and not scheduled: only the manual notification is
                // refreshed, and the location request is left as it is.
                if (!trackedBySchedule) {

                    if (currentTrackingMode.equals(TrackingMode.Invisible)) {
                        // In invisible mode the foreground notification is removed;
                        // notifyUserTrackingModeChanged below then posts nothing, because
                        // createBuilder returns null for the invisible icon.
                        stopForeground(true);
                    }

                    App.getInstance().sentIntentTrackerSettingsChanged(mContext);

                    configManualTrackingMode();

                    notifyUserTrackingModeChanged();

                    return;
                }

                TrackerSettings.setTrackingType(mContext, "tracked_by_schedule", false);
                if (previousTrackingMode != null) {

                    TrackerSettings.setTrackingMode(mContext, previousTrackingMode);

                } else {

                    TrackerSettings.setTrackingMode(mContext, TrackingMode.Invisible);
                }
            }

            // If the service can no longer track (signed out, no permission, Invisible), location
            // updates are not re-requested, but the notification and broadcast still run.
            if (configService()) {

                createLocationRoutine();
            }

            notifyUserTrackingModeChanged();

            App.getInstance().sentIntentTrackerSettingsChanged(mContext);

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    public void notifyUserTrackingModeChanged() {
        createBuilder();
        // No notification is built without a vehicle or in invisible mode
        if (mBuilder == null) return;
        mNotificationManager.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Builds the notification from the current title, message and icon. Tapping it opens the
     * vehicle list with the signed-in vehicle's id as an extra. FLAG_IMMUTABLE keeps other apps
     * from changing the wrapped intent. The vehicle icon without label or course becomes the large
     * icon only when one is available.
     */
    private void createBuilder() {
        Vehicle vehicle = Vehicle.get(getApplicationContext().getContentResolver(), Account.getVehicleId());
        if (vehicle == null || mIconLocationMode == R.drawable.btn_mode_invisible_bg){
            mBuilder = null;
            return;
        }

        Intent intent = new Intent(this, VehicleListActivity.class);
        intent.putExtra("firebase_intent_vehicle_id", vehicle.id);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        mBuilder = new NotificationCompat.Builder(this, "UfinLocationServiceChannelId")
                .setSmallIcon(mIconLocationMode)
                .setContentTitle(mTitle)
                .setContentText(mMessage)
                .setContentIntent(pendingIntent);

        Bitmap icon = vehicle.getIconWOLabelWOCourse(getApplicationContext());
        if (icon != null) {
            mBuilder.setLargeIcon(icon);
        }
    }

    /**
     * The client and callback are created once and reused, so stopLocationUpdates removes the same
     * callback that was registered. The request and settings check are rebuilt on every call. For
     * the fused provider, a new request with the same callback replaces the previous one, so
     * calling this again after a mode change does not double the updates.
     */
    public void createLocationRoutine(){
        mContext = getApplicationContext();
        mHelper = TrackerDatabaseHelper.getInstance(mContext);

        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        }
        mSettingsClient = LocationServices.getSettingsClient(mContext);

        if (mLocationCallback == null) {

            mLocationCallback = new LocationCallback() {

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);
                    Log.i(TAG, "Location callback hit, location received");

                    // Only the most recent fix of a batch is kept.
                    Location location = locationResult.getLastLocation();

                    // The fix is stored before the upload step, so it is included in the batch
                    // that this callback sends.
                    logLocationToLocalDatabase(location);

                    logTrackingModeAndSendAllLoggedData();

                    updateTrackingStateWithTrackerIntervalList();
                }
            };
        }

        setLocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();

        Task<LocationSettingsResponse> task = mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest);

        // Location updates are requested only after the settings check succeeds; if the settings
        // are not satisfied, no updates are registered and nothing is logged.
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {


            @SuppressLint("MissingPermission")
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

                Log.i(TAG, "All location settings are satisfied.");

                // Permission is checked again here because it can be revoked between configService
                // and the asynchronous settings result.
                if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // Updates arrive on the main looper, so the callback, its database writes and the
                // schedule re-evaluation all run on the main thread.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                        mLocationCallback, Looper.getMainLooper());



                Log.i(TAG, "Location updated requested - Waiting for Callback");
            }
        });
    }

    /**
     * Rebuilds mLocationRequest from the "u_lU_I_MS" setting in milliseconds, default 60000, with
     * a fastest interval of half of that: for example, 60000 gives 30000. In Invisible mode the
     * request stays null and active updates are removed. The local variable hides the field of the
     * same name.
     */
    private void setLocationRequest(){
        long mLocationUpdateInterval = AppSettings.getIntegerKey("u_lU_I_MS", 60000);

        mLocationRequest = null;
        TrackingMode trackingMode = TrackerSettings.getTrackingMode(mContext);

        if (trackingMode == TrackingMode.Invisible) {
            stopLocationUpdates();
            return;
        }

        mLocationRequest = new LocationRequest();

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationRequest.setInterval(mLocationUpdateInterval);
        mLocationRequest.setFastestInterval(mLocationUpdateInterval / 2);
    }

    private void logLocationToLocalDatabase(Location location) {

        // A null fix is skipped; the tracking-mode upload in the callback still runs.
        if (location == null) return;

        ApiMessages.Location messageLocation = new ApiMessages.Location(location);
        mHelper.insertLocationWithFilter(messageLocation);
    }

    private void logTrackingMode() {

        int trackingModeCode = TrackerSettings.getTrackingModeCode(getApplicationContext());

        // Sensor 51: tracking mode code
        mHelper.insertSensorDataWithThresholdCheck(new ApiMessages.Sensor(
                51,
                trackingModeCode));

        // The interval is derived from the mode code, so sensors 51 and 52 always describe the
        // same mode.
        int trackingInterval = TrackerSettings.getTrackingInterval(trackingModeCode);

        // Sensor 52: tracking interval
        mHelper.insertSensorDataWithThresholdCheck(new ApiMessages.Sensor(
                52,
                trackingInterval));

        logAlarm();
    }

    private void logAlarm() {

        int alarm = TrackerSettings.getTrackingType(mContext, "tracked_by_alarm") ? 1 : 0;

        // Sensor 38: alarm flag
        mHelper.insertSensorDataWithThresholdCheck(new ApiMessages.Sensor(
                38,
                alarm));
    }

    /**
     * Uploads only for a registered device, and not while the alarm flag is set but outside its
     * active period. Rows already marked as sent are deleted first, then the current mode,
     * interval and alarm sensors are added, and the whole pending set is sent off the main thread.
     */
    public void logTrackingModeAndSendAllLoggedData() {

        if (!TrackerSettings.isDeviceRegistered(getApplicationContext())) {
            return;
        }

        boolean trackedByAlarm = TrackerSettings.getTrackingType(mContext, "tracked_by_alarm");

        if (trackedByAlarm && !App.getInstance().checkAlarmActivePeriod()) {
            return;
        }

        mHelper.deleteSentData();

        logTrackingMode();

        new AsyncTaskSendDataToServer().execute();
    }

    @Override
    public void onDestroy() {
        // Both receiver registrations are removed before location updates are stopped, so no
        // system event reaches a service that is shutting down.
        stopEventReceiver();
        stopLocationUpdates();
        super.onDestroy();
    }

    private void stopEventReceiver(){
        // Only a start request registers the receiver: a service that got none, or only a stop
        // request, has nothing to unregister.
        if (receiver == null) return;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unregisterReceiver(receiver);
    }

    /**
     * Public so that bound clients can stop updates without stopping the service; this does
     * nothing if no client or callback was ever created.
     */
    public void stopLocationUpdates(){
        if (mFusedLocationClient != null) {
            try {
                if (mLocationCallback != null) {
                    Task<Void> task = mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    if (task.isSuccessful()) {
                        Log.d(TAG, "StopLocation updates successful! ");
                    } else {
                        Log.d(TAG, "StopLocation updates unsuccessful! " + task.toString());
                    }
                }
            } catch (SecurityException unlikely) {
                Log.d(TAG, " Security exception while removeLocationUpdates");
            }
        }
    }

    private void onUpdateTrackerSchedules() {

        ScheduleManager.getInstance().updateSchedules(getApplicationContext());
    }

    /**
     * Sends all pending rows in one request, identified by the stored SIM id. Rows are marked as
     * sent only after sendDataToServer returns, so a ConnectionException leaves them pending for
     * the next location callback. The next call to deleteSentData removes rows that were marked.
     */
    private class AsyncTaskSendDataToServer extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                Context context = getApplicationContext();

                ApiMessages.Data data = mHelper.getData();

                // A null item list means there is nothing to send, so no request is made.
                if (data.allItems == null) {

                    return null;
                }

                String simID = TrackerSettings.getSimId(context);

                ServerManager.sendDataToServer(simID, data);

                mHelper.markDataSend(data);

            } catch (ServerManager.ConnectionException e) {

                // 404 and 510 responses are only logged with their meaning; the data stays unsent
                // and will be tried again.
                switch (e.httpCode) {

                    case 404:
                        Log.e(Utils.getMethodName(), "404 SIM not found by ID", e);
                        break;

                    case 510:
                        Log.e(Utils.getMethodName(), "510 Service is not provided for specified SIM", e);
                        break;

                    default:
                        Log.e(Utils.getMethodName(), "Connection exception", e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
        }
    }

    /**
     * Every bind returns the same LocalBinder instance, which hands out this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
