/*
 * Once an account is signed in, this Application singleton sets up the app's background work. That
 * work is a once-per-second countdown that broadcasts status text and then triggers a vehicle
 * load, a 20-second watchdog that restarts the countdown, a bound location foreground service, a
 * 15-minute periodic WorkManager job, push-token registration and analytics. Countdown ticks
 * travel as local broadcasts on "user_objects_received", and the receiver created here turns the
 * final tick into loadVehicles(0) on the API connection. setStatusBar and
 * setObjectStatusRelativeLayout map those same messages to colours, icons and text. The remaining
 * methods serve activities: navigation, call, messenger and review intents, command-status
 * notifications, a tariff dialog and the location send interval.
 */
package ru.dalbeza.project1;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import ru.dalbeza.project1.controller.CookieController;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.models.Command;
import ru.dalbeza.project1.models.TrackingMode;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.tracker.TrackerDatabaseHelper;
import ru.dalbeza.project1.tracker.TrackerServiceNew;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.tracker.UserLocationForeGroundService;
import ru.dalbeza.project1.ui.BaseActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.object.TariffActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;
import ru.dalbeza.project1.util.PhoneHelper;
import ru.dalbeza.project1.util.UiUtil;

public class App extends Application {
    /**
     * Assigned in onCreate and returned by getInstance; the intent helpers below call
     * App.getInstance() instead of using this, so they rely on onCreate having already run.
     */
    private static App instance;
    /**
     * isDebugServer is true only when this flag is set and the build is debuggable; it then makes
     * the URL getters pick the development server addresses.
     */
    private static boolean debugServer;
    public static final String APP_TIMING_CHANNEL_ID = "UfinTimingServiceChannelId";
    public static final String LOCATION_SERVICE_CHANNEL_ID = "UfinLocationServiceChannelId";
    public static boolean DEBUG = true;
    public static boolean ANALYTICS = true;
    private static final String TAG = "Application start";
    /**
     * Bound in onCreate whatever the sign-in state, used by the receiver to start vehicle loads,
     * and unbound in onTerminate.
     */
    private ApiServiceConnection mApiServiceConnection;
    /**
     * Watchdog timer; while it is non-null createCheckGetObjectsTimer returns early, so at most
     * one watchdog is scheduled through that method.
     */
    public Timer checkGetVehicleTimer;
    /**
     * Countdown timer; while non-null, both timer creators return early, so a new countdown can
     * begin only after stopGetObjectsTimer has cleared it.
     */
    public Timer getVehiclesTimer;
    /**
     * True only while internalCreateGetObjectsTimer sets up the countdown; stopGetObjectsTimer
     * ignores stop requests during that window.
     */
    public boolean creatingGetVehiclesTimer;
    public long getVehiclesCount;
    /**
     * Seconds left in the current countdown, decremented once per tick down to 1; it stays at 1
     * after a countdown ends, which is the state the watchdog reacts to.
     */
    private int getVehiclesCounter;
    /**
     * The single local receiver for countdown broadcasts; created at most once by createReceiver
     * and unregistered in onTerminate.
     */
    private BroadcastReceiver _receiver;

    public Object objectLocationDataFromDB;

    private UserLocationForeGroundService mLocationForegroundService;

    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private Context mContext;

    /**
     * navigateToVehicle does nothing while this is null, and one of its route links uses these
     * coordinates as the start point.
     */
    public Location mUserLocation;

    /**
     * Set when the bind made in bindUserLocationForeGroundService connects and cleared on
     * disconnect; the service-facing public methods below do nothing while it is null.
     */
    UserLocationForeGroundService mUserLocationForeGroundService;
    /**
     * True between onServiceConnected and onServiceDisconnected; onTerminate unbinds only when it
     * is set.
     */
    boolean mBounded;
    private ServiceConnection mConnection;
    private UserLocationForeGroundService.LocalBinder mLocalBinder;
    /**
     * Counter value seen by an earlier watchdog tick; once it becomes 1, the watchdog never
     * assigns it a different value.
     */
    private int prevVehicleCounterValue;
    private TrackerDatabaseHelper mHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // One handler object receives both activity lifecycle callbacks and component callbacks
        // such as configuration and memory events.
        ApplicationLifecycleHandler handler = new ApplicationLifecycleHandler();
        this.registerActivityLifecycleCallbacks(handler);
        this.registerComponentCallbacks(handler);
        // Assigned before the API connection and onSignedIn run, since code they reach may call
        // App.getInstance().
        instance = this;

        // The empty braces create an anonymous subclass that adds nothing, so binding behaves
        // exactly as in ApiServiceConnection.
        mApiServiceConnection = new ApiServiceConnection(this) {
        };
        mApiServiceConnection.bindService();
        CookieController.getInstance();

        // mContext has to be set before onSignedIn, because the foreground-service helpers,
        // setUserLocationSendInterval and checkAlarmActivePeriod read it.
        mContext = getApplicationContext();
        // At process start this sets everything up only if an account is already signed in;
        // otherwise it returns at once.
        onSignedIn();
    }

    /**
     * Public so it can run again after sign-in. The timer and receiver creators return early when
     * their objects already exist, so repeated calls do not stack timers or receivers. The order
     * puts the notification channel before anything that may start the foreground service.
     */
    public void onSignedIn(){
        if(!Account.isSignIn()){
            return;
        }

        createNotificationChannel();
        createWorkManagerPeriodicRequest();
        configPushReceiveService();
        configYandexMetricaService();
        bindUserLocationForeGroundService();
        createReceiver();
        getVehiclesCount = 0;
        // A 3-second start gives ticks at 0 s (3 to 2) and 1 s (2 to 1), with the vehicle request
        // on the third tick, about two seconds after sign-in.
        int secToGetVehicles = 3;
        createGetObjectsTimer(secToGetVehicles); // first timer
        createCheckGetObjectsTimer(); // second timer to check first timer;
        // getMakeCallChooser reads this key with a default of true, so clearing it here removes
        // the dial option from that chooser.
        AppSettings.setBooleanKey("application_version_for_playmarket", false);
    }

    @Override
    public void onTerminate() {
        // Android invokes onTerminate only in emulated process environments, so this teardown does
        // not run when a real device kills the process.
        if (mApiServiceConnection != null) {
            mApiServiceConnection.unbindService();
        }
        LocalBroadcastManager.getInstance(
                getApplicationContext()).unregisterReceiver(_receiver);
        stopGetObjectsTimer();
        stopCheckGetObjectsTimer();

        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // mBounded check keeps the teardown from failing here.
        if(mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
        super.onTerminate();
    }

    /**
     * The watchdog runs every 20 seconds and compares the countdown counter with an earlier
     * reading. A counter that stays at 1 means no countdown is running, and the countdown is then
     * restarted with 10 seconds.
     */
    private void createCheckGetObjectsTimer() {
        if(!Account.isSignIn()){
            return;
        }
        if(checkGetVehicleTimer != null)
            return;

        checkGetVehicleTimer = new Timer();
        checkGetVehicleTimer.scheduleAtFixedRate(new TimerTask(){

            @Override
            public void run() {
                // Trace: tick A sees counter 1 and stores prev = 1 in the else branch. Tick B, 20
                // s later, finds both at 1 and calls createGetObjectsTimer(10). That call returns
                // at once if a countdown timer exists or the user is signed out. From then on,
                // every tick that sees counter 1 makes the call.
                if(prevVehicleCounterValue == 1){
                    if(getVehiclesCounter == 1){
                        getVehiclesCounter = 1;
                        prevVehicleCounterValue = 1;
                        // Goes through the public creator, so the connection check runs again and
                        // a failure is broadcast before the delayed retry.
                        App.getInstance().createGetObjectsTimer(10);
                    }
                }
                else{
                    prevVehicleCounterValue = getVehiclesCounter;
                }
            }
        }, 0, 20 * 1000);
    }

    /**
     * Cancelling stops future runs, and nulling the field lets createCheckGetObjectsTimer schedule
     * a new watchdog later.
     */
    public void stopCheckGetObjectsTimer(){
        if(checkGetVehicleTimer != null)
            checkGetVehicleTimer.cancel();

        checkGetVehicleTimer = null;
    }

    /**
     * Starts a countdown of the given length if no connection problem is found. Otherwise
     * checkConnectionErrors has already broadcast the problem, and a 10-second countdown is tried
     * 3 seconds later on the main thread without checking the connection again.
     */
    public void createGetObjectsTimer(final int seconds) {
        if(!Account.isSignIn()){
            return;
        }
        if(getVehiclesTimer != null)
            return;

        if(checkConnectionErrors()) { // if no connection errors
            internalCreateGetObjectsTimer(seconds);
        } else {
            // The delayed retry still passes the sign-in and existing-timer guards of
            // internalCreateGetObjectsTimer, so it is dropped if another countdown started in the
            // meantime.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    internalCreateGetObjectsTimer(10);
                }
            }, 3000);
        }
    }

    /**
     * Schedules a 1-second fixed-rate task on the Timer's own thread. Each tick broadcasts the
     * remaining time; the final tick instead flags the vehicle load and ends the countdown.
     */
    private void internalCreateGetObjectsTimer(int seconds) {
        if(!Account.isSignIn()){
            return;
        }
        if(getVehiclesTimer != null)
            return;

        // The flag is raised before the timer exists and lowered after scheduling. A stop arriving
        // during setup is therefore ignored, including one from the first tick, which runs with no
        // delay.
        creatingGetVehiclesTimer = true;
        getVehiclesTimer = new Timer();

        // Example with 10: ticks report 9, 8, …, 1 over nine seconds, and the tenth tick, with the
        // counter already at 1, sends the request.
        getVehiclesCounter = seconds;
        try{
            getVehiclesTimer.scheduleAtFixedRate(new TimerTask(){
                @Override
                public void run() {
                    Intent intent = new Intent("user_objects_received");
                    intent.putExtra("getVehicles", false);
                    boolean getVehiclesCompleted = false;
                    String message ="";
                    // A tick with the counter above 1 only counts down and reports the seconds
                    // left. For example, 10 becomes 9, and the message is the next-request text,
                    // "9" and the seconds abbreviation.
                    if(getVehiclesCounter != 1){
                        getVehiclesCounter--;
                        message = getString(R.string.next_request_vehicles) + " " + Integer.toString(getVehiclesCounter)+" "+getString(R.string.secondShort);
                    }
                    else{
                        // Final tick: the message becomes the requesting text. getVehicles is set
                        // only while still signed in, so the receiver loads vehicles only for a
                        // signed-in account, and the location foreground service is also checked
                        // on this tick.
                        message = getString(R.string.requesting_vehicles);
                        if(Account.isSignIn()) {
                            intent.putExtra("getVehicles", true);
                            getVehiclesCompleted = true;
                        }
                        checkAndStartUfinLocationForegroundService();
                    }
                    intent.putExtra("message", message);
                    // Markers are flagged when the counter after this tick is a multiple of 9. In
                    // a 10-second countdown only the first tick (10 to 9) sets it; a 3-second
                    // countdown never does.
                    intent.putExtra("updateMarkers", getVehiclesCounter % 9 == 0 ? true : false);
                    LocalBroadcastManager.getInstance(
                            getApplicationContext()).sendBroadcast(intent);
                    // The stop comes after the broadcast so the final message is still sent; the
                    // counter stays at 1 for the watchdog to see.
                    if(getVehiclesCompleted){
                        stopGetObjectsTimer();
                    }
                }
            }, 0, 1000);
        }
        catch (Exception e){
            Log.i(TAG, e.getMessage());
        }
        creatingGetVehiclesTimer = false;
    }

    /**
     * Forwards to the bound service, does nothing before the binding connects, and only logs
     * exceptions.
     */
    public void updateTrackingStateWithTrackerIntervalList(){
        try{
            if (mUserLocationForeGroundService != null) {
                mUserLocationForeGroundService.updateTrackingStateWithTrackerIntervalList();
            }
        }
        catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Called from the final countdown tick on the timer thread and from sendTaskForWorkmanager. It
     * refreshes the service's interval state, then makes the foreground state match the tracking
     * mode, and only while the service is bound.
     */
    private void checkAndStartUfinLocationForegroundService(){
        try{
            if (mUserLocationForeGroundService != null) {
                mUserLocationForeGroundService.updateTrackingStateWithTrackerIntervalList();
                startUfinLocationForegroundService();
            }
        }
        catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    public void logTrackingModeAndSendAllLoggedData(){
        try{
            if ((mUserLocationForeGroundService != null)) {
                mUserLocationForeGroundService.logTrackingModeAndSendAllLoggedData();
            }
        }
        catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Sends the "stop_service" action through startService instead of calling stopService, and
     * only when the service currently runs in the foreground.
     */
    private void stopUfinLocationForegroundService() {
        if (isServiceRunningInForeground(mContext, UserLocationForeGroundService.class)){
            Intent i = new Intent(mContext, UserLocationForeGroundService.class);
            i.setAction("stop_service");
            mContext.startService(i);
        }
    }

    /**
     * Invisible mode means the foreground service must not run, so it is stopped. Any other mode
     * starts it unless it already runs in the foreground. Exceptions in this method are dropped
     * without logging.
     */
    private void startUfinLocationForegroundService() {
        try{
            if(mContext == null){
                return;
            }
            if(TrackerSettings.getTrackingMode(mContext) == TrackingMode.Invisible){
                stopUfinLocationForegroundService();
                return;
            }
            if( ! (isServiceRunningInForeground(mContext, UserLocationForeGroundService.class)) ){
                startUfinLocationForegroundServiceWithoutCheck();
            }
        }
        catch (Exception e){
        }

    }

    /**
     * Starts without checking the tracking mode or current state. The platform requires a service
     * launched with startForegroundService to call startForeground shortly afterwards.
     */
    private void startUfinLocationForegroundServiceWithoutCheck(){
        Intent i = new Intent(mContext, UserLocationForeGroundService.class);
        i.putExtra("inputExtra", "fromApp");
        i.setAction("start_service");
        mContext.startForegroundService(i);
    }

    /**
     * Matches running services by class name. A matching service that is not in the foreground
     * counts as not running, so callers will start it again. On newer Android, getRunningServices
     * reports only the caller's own services, which covers this app's class.
     */
    private boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when no problem is found. Otherwise it broadcasts the problem as a status
     * message, with getVehicles and updateMarkers both false, and returns false.
     */
    private boolean checkConnectionErrors(){
        Intent intent = new Intent("user_objects_received");
        intent.putExtra("getVehicles", false);
        String message = null;
        if(! NetworkUtils.getInstance().isInternetAvailable()){
            message = getString(R.string.no_internet);
        }

        // Later checks overwrite earlier ones, so the server-connection error outranks the API
        // error, which outranks no internet. For example, being offline with ERR_SERVER_API set
        // reports the API error text.
        if(AppSettings.getBooleanKey("ERR_SERVER_API", false)){
            message = getString(R.string.no_server_api_call_err);
        }

        if(AppSettings.getBooleanKey("ERR_SERVER_CONNECTION", false)){
            message = getString(R.string.no_server_connection);
        }

        if(message == null){
            return true;
        }

        intent.putExtra("updateMarkers", false);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(
                getApplicationContext()).sendBroadcast(intent);
        return false;
    }

    /**
     * Reached from the countdown's final tick and from outside. Cancelling and nulling the field
     * lets the next createGetObjectsTimer call start a fresh countdown.
     */
    public void stopGetObjectsTimer(){
        if(creatingGetVehiclesTimer)
            return;

        if(getVehiclesTimer != null)
            getVehiclesTimer.cancel();

        getVehiclesTimer = null;
    }

    /**
     * The receiver is registered for two actions but reacts only to "user_objects_received" whose
     * getVehicles extra is true, calling loadVehicles(0). LocalBroadcastManager delivers on the
     * main thread, so the load starts there and not on the timer thread.
     */
    private void createReceiver() {
        if(_receiver != null)
            return;

        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("user_objects_received".equals(intent.getAction())) {
                    Bundle bundle = intent.getExtras();
                    boolean getVehiclesCompleted = false;
                    // Both senders in this class always put a boolean getVehicles extra, which the
                    // cast unboxes.
                    getVehiclesCompleted = (Boolean)bundle.get("getVehicles");
                    if(getVehiclesCompleted)
                        mApiServiceConnection.loadVehicles(0); // run in application
                }
            }
        };

        LocalBroadcastManager.getInstance(
                getApplicationContext()).registerReceiver(_receiver,
                new IntentFilter("ru.dalbeza.project1.NOTIFICATION_WRITTEN"));
        LocalBroadcastManager.getInstance(
                getApplicationContext()).registerReceiver(_receiver,
                new IntentFilter("user_objects_received"));
    }

    /**
     * Null until onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }

    public ApiServiceConnection getApi() {
        return mApiServiceConnection;
    }

    /**
     * A JVM system property with this name overrides the address; otherwise isDebugServer chooses
     * between the development and production base URLs.
     */
    public String getServerUrl() {
       return System.getProperty("ru.dalbeza.project1.server_url", isDebugServer() ? "https://tracking.example:20443/Dev" : "https://tracking.example");
    }

    /**
     * Uses the same property name as getServerUrl, so a single override replaces both addresses.
     */
    public String getTerminalServerUrl() {
       return System.getProperty("ru.dalbeza.project1.server_url", isDebugServer() ? "http://terminal.example:80" : "https://tracking.example");
    }

    public boolean isDebugServer() {
        return isDebug() && debugServer;
    }

    /**
     * True when the installed application info carries the debuggable flag, which debug builds
     * set.
     */
    public boolean isDebug() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * True when the top activity of the most recent running task belongs to this package, compared
     * case-insensitively.
     */
    public boolean isForeground()
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        ComponentName componentInfo = tasks.get(0).topActivity;
        return getPackageName().equalsIgnoreCase(componentInfo.getPackageName());
    }

    /**
     * Any of the four error messages gives red. Any other message gives yellow while online and
     * red while offline; for example, a countdown message with internet available gives yellow.
     */
    public Drawable getBackGroundForStatusBar(String initMessage){
        Drawable returnValue = null;
        if(initMessage.equals(getBaseContext().getString(R.string.registration_failed_connection_exception))){
            returnValue = getResources().getDrawable(R.drawable.bg_circle_shadow_red);
        }
        else if(initMessage.equals(getBaseContext().getString(R.string.no_server_api_call_err))){
            returnValue = getResources().getDrawable(R.drawable.bg_circle_shadow_red);
        }
        else if(initMessage.equals(getBaseContext().getString(R.string.no_server_connection))){
            returnValue = getResources().getDrawable(R.drawable.bg_circle_shadow_red);
        }
        else if(initMessage.equals(getBaseContext().getString(R.string.no_internet))){
            returnValue = getResources().getDrawable(R.drawable.bg_circle_shadow_red);
        }
        else if(NetworkUtils.getInstance().isInternetAvailable()){
            returnValue = getResources().getDrawable(R.drawable.bg_circle_shadow_yellow);
        }
        else{
            returnValue = getResources().getDrawable(R.drawable.bg_circle_shadow_red);
        }
        return returnValue;
    }

    /**
     * Replaces any text with the no-internet message while offline, and otherwise returns it
     * unchanged.
     */
    public String getStatusBarText(String text){
        String returnValue = text;
        if(! NetworkUtils.getInstance().isInternetAvailable()){
            returnValue = getString(R.string.no_internet);
        }
        return returnValue;
    }

    /**
     * Background colour comes from the original message, even when the text is swapped for the
     * offline one; padding values are pixels.
     */
    public void setStatusBar(TextView textView, String initMessage){
        textView.setBackground(getBackGroundForStatusBar(initMessage));
        textView.setText(getStatusBarText(initMessage));
        textView.setPadding(40, 15, 40 , 15);
    }

    /**
     * When the obj_request_status setting (default true) is off, the layout becomes INVISIBLE
     * rather than GONE, so it keeps its space. Each visible call first resets the text, icon and
     * animation, so nothing from the previous message carries over.
     */
    public void setObjectStatusRelativeLayout(RelativeLayout relativeLayout, TextView textView, String initMessage, ImageView refreshImage){
        boolean value = AppSettings.getBooleanKey("obj_request_status", true);
        int visibility = value ? View.VISIBLE : View.INVISIBLE;
        relativeLayout.setVisibility(visibility);
        if(! value){
            return;
        }
        relativeLayout.setBackground(getBackGroundForStatusBar(initMessage));
        textView.setText("");
        refreshImage.setVisibility(View.GONE);
        stopAnimationForGetExactHistory(refreshImage);
        textView.setVisibility(View.GONE);

        // Error messages and the offline state show the static no-internet icon. The two loading
        // messages show the spinning refresh icon, and anything else shows text.
        if(initMessage.equals(getBaseContext().getString(R.string.registration_failed_connection_exception))){
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setBackground(getResources().getDrawable(R.drawable.no_internet_white));
        }
        else if(initMessage.equals(getBaseContext().getString(R.string.no_server_api_call_err))){
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setBackground(getResources().getDrawable(R.drawable.no_internet_white));
        }
        else if(initMessage.equals(getBaseContext().getString(R.string.no_server_connection))){
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setBackground(getResources().getDrawable(R.drawable.no_internet_white));
        }
        else if(initMessage.equals(getBaseContext().getString(R.string.no_internet))){
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setBackground(getResources().getDrawable(R.drawable.no_internet_white));
        }
        else if(! NetworkUtils.getInstance().isInternetAvailable()){
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setBackground(getResources().getDrawable(R.drawable.no_internet_white));
        }
        else if(initMessage.equals(getBaseContext().getString(R.string.updating_vehicles))){
            startAnimationForGetExactHistory(refreshImage);
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setBackground(getResources().getDrawable(R.drawable.refresh_white));
        }
        else if(initMessage.equals(getBaseContext().getString(R.string.requesting_vehicles))){
            startAnimationForGetExactHistory(refreshImage);
            refreshImage.setVisibility(View.VISIBLE);
            refreshImage.setBackground(getResources().getDrawable(R.drawable.refresh_white));
        }
        else{
            // Keeps only the digits, so a countdown message from the timer shows just its seconds,
            // for example "7", provided the surrounding resource text contains no digits.
            textView.setText(getStatusBarText(initMessage.replaceAll("[^0-9]","")));
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One full turn about the view's centre every 500 ms at constant speed, repeating until
     * clearAnimation; the parameter is the image view despite its name.
     */
    private void startAnimationForGetExactHistory(ImageView mContext){

        RotateAnimation rotate = new RotateAnimation(
                0, 360,Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotate.setDuration(500);

        rotate.setRepeatCount(Animation.INFINITE);

        rotate.setInterpolator(new LinearInterpolator());

        mContext.startAnimation(rotate);
    }

    private void stopAnimationForGetExactHistory(ImageView mContext){
        mContext.clearAnimation();
    }


    /**
     * Offers a chooser of installed navigation apps, each given a deep link to the vehicle's
     * coordinates. Nothing happens without a known user location or vehicle latitude.
     */
    public void navigateToVehicle(Context context, Vehicle vehicle){
        if(mUserLocation == null){
            return;
        }
        if(vehicle == null)return;
        if(vehicle.lat == null)return;
        // Example: lat 55.75, lng 37.62 and name Truck give "geo:55.75, 37.62(Truck)".
        String parameters = vehicle.lat.toString() + ", " + vehicle.lng.toString()+"("+vehicle.name+")";
        String uri = "geo:" + parameters;
        Location old = mUserLocation;
        Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        boolean isIntentSafe;
        final PackageManager packageManager = context.getPackageManager();
        // Only apps that answer the plain geo URI are considered; each recognised package then
        // gets its own deep-link intent aimed at the resolved activity.
        List<ResolveInfo> list = packageManager.queryIntentActivities(geoIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // Check if an app can handle this intent
        isIntentSafe = list.size() > 0;
        uri = "geo:" + parameters;
        if(!isIntentSafe) return;
        List<LabeledIntent> intentList = new ArrayList<>();
        for(int index = 0; index < list.size(); index++){
            ResolveInfo resolveInfo = list.get(index);
            String packageName = resolveInfo.activityInfo.packageName;
            // For this package, the base geoIntent is also retargeted to a navigation URI, so the
            // chooser's main entry navigates as well.
            if (packageName.contains("com.google.android.apps.maps")) {
                geoIntent.setPackage(packageName);
                    geoIntent.setData(Uri.parse(
                            String.format(
                                    "google.navigation:ll=%s,%s",
                                    vehicle.lat.toString(),
                                    vehicle.lng.toString()
                            )
                    ));

                Uri navigateUri = Uri.parse(
                        String.format(
                                "google.navigation:ll=%s,%s",
                                vehicle.lat.toString(),
                                vehicle.lng.toString()
                        )
                );
                Intent intent = new Intent(Intent.ACTION_VIEW, navigateUri);
                intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                intent.setPackage("com.google.android.apps.maps");
                intentList.add(new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
            } else if (packageName.contains("ru.yandex.yandexnavi")) {
                // Route-building link that needs only the destination coordinates.
                Uri navigateUri = Uri.parse("yandexnavi://build_route_on_map?lat_to="+vehicle.lat.toString()+"&lon_to="+vehicle.lng.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, navigateUri);
                intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                intent.setPackage("ru.yandex.yandexnavi");
                intentList.add(new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
            } else if (packageName.contains("ru.yandex.yandexmaps")) {
                if(old != null) { // use the local copy: mUserLocation may change after the null check above
                    Uri navigateUri = Uri.parse("yandexmaps://maps.yandex.ru/?rtext=" + old.getLatitude() + "," + old.getLongitude() + "~" + vehicle.lat.toString() + "," + vehicle.lng.toString() + "&rtt=mt");
                    Intent intent = new Intent(Intent.ACTION_VIEW, navigateUri);
                    intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                    intentList.add(new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                }
            } else if (packageName.contains("com.waze")) {
                // Navigation link with the destination and navigate=yes, aimed at the resolved
                // activity.
                Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(
                                String.format(
                                        "waze://?ll=%s,%s&navigate=yes",
                                        vehicle.lat.toString(),
                                        vehicle.lng.toString()
                                )
                        ));
                intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                intentList.add(new LabeledIntent(intent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
           }
        }

        // Handlers from unrecognised packages get no entry, and if no recognised package is
        // installed, no chooser is shown.
        LabeledIntent[] labeledIntents = (LabeledIntent[]) intentList.toArray(new LabeledIntent[intentList.size()]);
        if(labeledIntents.length > 0 ){
            Intent intent = Intent.createChooser(geoIntent, getString(R.string.navigate_in));
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, labeledIntents);
            // The Application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is required to
            // start the chooser from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Creating a channel whose id already exists does not reset the user's settings for it, so
     * this can run on every sign-in.
     */
    private void createNotificationChannel(){
        if(!Account.isSignIn()){
            return;
        }
        NotificationChannel channel = new NotificationChannel(
                LOCATION_SERVICE_CHANNEL_ID,
                "Geotrack geolocation service channel",
                NotificationManager.IMPORTANCE_DEFAULT
        );

        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    private void createWorkManagerPeriodicRequest(){
        if(!Account.isSignIn()){
            return;
        }

        // Gives each of three keys a default of 10 when unset. setUserLocationSendInterval later
        // reads u_lh_m as seconds and u_ls_m and u_ll_m as minutes.
        setDefaultTrackingModeSetting("u_lh_m");
        setDefaultTrackingModeSetting("u_ls_m");
        setDefaultTrackingModeSetting("u_ll_m");
        try{
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            PeriodicWorkRequest periodicWorkRequest =
                    new PeriodicWorkRequest.Builder(TrackerServiceNew.class, 15, TimeUnit.MINUTES)
                    .addTag("PWR1")
                    .build();
            WorkManager workManager = WorkManager.getInstance(this);
            boolean updateCurrent = true;
            // updateCurrent is always true, so CANCEL_AND_REENQUEUE applies, and each call
            // replaces any scheduled "PWR1" job with a new one.
            workManager.enqueueUniquePeriodicWork("PWR1", updateCurrent ? ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE : ExistingPeriodicWorkPolicy.KEEP, periodicWorkRequest);
        }
        catch (Exception e){
            Log.e("WorkManager", e.getMessage());
        }
    }

    /**
     * Only while bound: the stop is skipped if the service is not in the foreground, but the start
     * always follows.
     */
    public void restartUserLocationForegroundService(){
        try{
            if (mUserLocationForeGroundService != null) {
                stopUfinLocationForegroundService();
                startUfinLocationForegroundServiceWithoutCheck();
            }
        }
        catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Goes through the same mode-aware start path as the final countdown tick.
     */
    public void sendTaskForWorkmanager(){
        checkAndStartUfinLocationForegroundService();
    }

    /**
     * Only receivers registered with LocalBroadcastManager for "tracker_mode_changed" get this
     * intent, and it carries no extras.
     */
    public void sentIntentTrackerSettingsChanged(Context context){
        Intent intent = new Intent("tracker_mode_changed");
        //send broadcast
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Stores the location send interval in milliseconds under u_lU_I_MS. Alarm tracking overrides
     * everything with 5000 ms.
     */
    public void setUserLocationSendInterval() {
        int userLocationSendInterval;

        if(TrackerSettings.getTrackingType(mContext, "tracked_by_alarm")){
            userLocationSendInterval = 5 *1000;
            AppSettings.setIntegerKey("u_lU_I_MS", userLocationSendInterval);
            return;
        }

        // Schedule tracking outside hard mode uses u_ls_m in minutes, so the default 10 gives
        // 600000 ms.
        boolean isAlarmIntervalList = false;
        if(TrackerSettings.getTrackingType(mContext, "tracked_by_schedule") )
        {
            boolean isHardMode = (TrackerSettings.getTrackingMode(mContext).equals(TrackingMode.HardMode));
            if(!isHardMode){
                isAlarmIntervalList = true;
            }
        }
        if(isAlarmIntervalList){
            userLocationSendInterval = AppSettings.getIntegerKey("u_ls_m", 10) * 60000;
        }
        else {
            // Otherwise by mode: Invisible gives 0, hard mode takes u_lh_m in seconds (10 gives
            // 10000 ms), safe mode takes u_ll_m in minutes (10 gives 600000 ms, 0 gives 300000
            // ms), and any other mode gives 60000 ms.
            switch (TrackerSettings.getTrackingMode(mContext)) {
                case Invisible: {
                    userLocationSendInterval = 0;
                    break;
                }
                case HardMode: {
                    userLocationSendInterval = AppSettings.getIntegerKey("u_lh_m", 10) * 1000;
                    break;
                }
                case SafeMode: {
                    int safeModeSeconds = AppSettings.getIntegerKey("u_ll_m", 10) * 60;
                    if (safeModeSeconds == 0) {
                        safeModeSeconds = 5 * 60; // fall back to five minutes
                    }
                    userLocationSendInterval = safeModeSeconds * 1000;
                    break;
                }
                default: {
                    userLocationSendInterval = 60 * 1000;
                    break;
                }
            }
        }

        AppSettings.setIntegerKey("u_lU_I_MS", userLocationSendInterval);
    }

    /**
     * Binding is asynchronous, so the service field stays null until onServiceConnected runs.
     * BIND_AUTO_CREATE creates the service if needed but does not put it in the foreground.
     */
    private void bindUserLocationForeGroundService() {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBounded = false;
                mUserLocationForeGroundService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mBounded = true;
                try {
                    // The cast works only for the local binder of a service in this process. A
                    // failure is logged and leaves the service field unset while mBounded is
                    // already true.
                    mLocalBinder = (UserLocationForeGroundService.LocalBinder)service;
                    mUserLocationForeGroundService = mLocalBinder.getServerInstance();
                } catch (Exception e) {
                    Log.i(TAG, e.getMessage());
                }
            }
        };
        Intent i = new Intent(this, UserLocationForeGroundService.class);
        bindService(i, mConnection, BIND_AUTO_CREATE);
    }

    /**
     * Runs only while no registration ID is stored. A token is stored as returned, even when
     * empty. The installation ID request starts inside the success callback and is stored when it
     * succeeds, and the failure and cancel listeners do nothing.
     */
    private void configPushReceiveService() {
        if(AppSettings.getFirebaseRegistrationId() != null)return;
        try{
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(s -> {
                Task<String> firebaseInstallationId = FirebaseInstallations.getInstance().getId();

                if(!TextUtils.isEmpty(s)){
                    Log.d(TAG, "retrieve token successful");
                } else{
                    Log.w(TAG, "token should not be null...");
                }
                AppSettings.setFirebaseRegistrationId(s);
                firebaseInstallationId.addOnSuccessListener(id -> AppSettings.setFirebaseAppId(id));
            }).addOnFailureListener(e -> {

            }).addOnCanceledListener(() -> {

            }).addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    Log.v(TAG, "Token request completed, successful: " + task.isSuccessful());
                }
            });
        }
        catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * The command id serves as notification id, channel id and PendingIntent request code. Tapping
     * the notification opens the vehicle list with the vehicle id as an extra.
     */
    public void sendNotificationWithCommandNewStatus(Context context, String newStatusOfCommand,
                                                     Command command, Vehicle vehicle){
        int notificationId = command.id; // notification id
        String commandName = command.getType(); // command name

        if(mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        Intent activityIntent = new Intent(this, VehicleListActivity.class);
        activityIntent.putExtra("firebase_intent_vehicle_id", vehicle.id);
        // A distinct request code per command keeps the pending intents of different commands
        // apart, and FLAG_IMMUTABLE declares that receivers cannot modify it.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this,
                notificationId,
                activityIntent,
                PendingIntent.FLAG_IMMUTABLE);


        // A channel is created once per command id, named after the command type, with high
        // importance; later calls reuse it unchanged.
        if (mNotificationManager.getNotificationChannel(String.valueOf(notificationId)) == null) {
            NotificationChannel channel = new NotificationChannel(
                    String.valueOf(notificationId),
                    commandName,
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("For show command status");

            mNotificationManager.createNotificationChannel(channel);
        }
        String channelId = String.valueOf(notificationId);

        mBuilder = new NotificationCompat
                .Builder(this, channelId);

        Bitmap largeIcon = vehicle.getIconWOLabelWOCourse(getApplicationContext());
        mBuilder.setSmallIcon(R.drawable.icon_location)
                .setLargeIcon(largeIcon)
                .setContentTitle(vehicle.getName(""))
                .setContentText(newStatusOfCommand)
                .setContentIntent(activityPendingIntent);

        mNotification = mBuilder.build();
        mBuilder.setPriority(Notification.PRIORITY_DEFAULT);

        mBuilder.setShowWhen(true);

        // Posting under the same id replaces the earlier notification for that command, so each
        // command shows only its latest status.
        mNotificationManager.notify(notificationId, mNotification);
    }

    /**
     * Activation errors are only logged, so a missing analytics setup never stops sign-in.
     */
    private void configYandexMetricaService(){
        try{
            YandexMetricaConfig configBuilder = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY").build();
            YandexMetrica.activate(getApplicationContext(), configBuilder);
            YandexMetrica.enableActivityAutoTracking(this);
        }
        catch (Exception e){
            String exMessage = e.getMessage();
            // A null or empty exception message is replaced so the log line always has text.
            if(exMessage == null || "".equals(exMessage)) exMessage = "error";
            Log.e("YANDEX METRICA ERRORS", exMessage);
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touch. Cancel just closes it, and the
     * positive button opens TariffActivity for the vehicle id. The inflated title view replaces
     * the builder's title with the same text.
     */
    public void createAlertDialog(final Activity mActivity, final Vehicle mVehicle, LayoutInflater inflater) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);

        //set title and messages
        builder.setTitle(String.format("%s \"%s\"", mActivity.getString(R.string.tariff), mVehicle.getTariffName()))
                .setMessage(String.format("%s %s %s",
                        mActivity.getString(R.string.tariffs_no_commands_1),
                        mVehicle.getName(""),
                        mActivity.getString(R.string.tariffs_no_commands_2)))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(R.string.tariffs_change, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(mActivity, TariffActivity.class);
                        intent.putExtra("vehicle_id", mVehicle.id);
                        mActivity.startActivity(intent);
                    }
                });

        AlertDialog alertDialog = builder.create();
        TextView customTitleText = (TextView) inflater.inflate(R.layout.d_custom_title, null, false);
        customTitleText.setText(String.format("%s \"%s\"", mActivity.getString(R.string.tariff), mVehicle.getTariffName()));
        alertDialog.setCustomTitle(customTitleText);
        alertDialog.show();
    }

    /**
     * -1 marks a missing key, so stored values, including 0, are never overwritten.
     */
    private void setDefaultTrackingModeSetting(String name){
        int value = AppSettings.getIntegerKey(name, -1);

        if(value == -1)
        {
            AppSettings.setIntegerKey(name, 10);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed or not
     * visible to this app, which yields false.
     */
    public boolean isAppAvailable(String appName)
    {
        PackageManager pm = App.getInstance().getApplicationContext().getPackageManager();
        try
        {
            pm.getInstalledApplications(PackageManager.GET_META_DATA);
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Changes the caller's list: the first intent is removed and becomes the chooser target, and
     * the rest become initial intents. For example, [dial, chat A, chat B] gives target dial with
     * extras [chat A, chat B]. An empty list gives null.
     */
    public Intent createChooser(List<Intent> intents, String title)
    {
        if (intents.size() == 0)
            return null;
        Intent firstIntent = intents.get(0);
        Intent chooser = Intent.createChooser(firstIntent, title);
        intents.remove(firstIntent);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Intent[0]));
        return chooser;
    }

    /**
     * Adds the dial intent only when the key is true and the CALL_PHONE check passes, then
     * messenger intents for installed apps. The result is null when nothing qualifies.
     */
    public Intent getMakeCallChooser(BaseActivity context, String phone)
    {
        List<Intent> intents = new ArrayList<>();
        if(AppSettings.getBooleanKey("application_version_for_playmarket", true)) {
            if (UiUtil.checkPermission(context, Manifest.permission.CALL_PHONE, R.string.need_phone_call_permission, true, true))
                intents.add(App.getInstance().getCallIntent(phone));
        }
        Intent whatsup = App.getInstance().getWhatsUpIntent(phone);
        if (whatsup != null)
            intents.add(whatsup);
        Intent telegram = App.getInstance().getTelegramIntent(phone);
        if (telegram != null)
            intents.add(telegram);
        return App.getInstance().createChooser(intents, getString(R.string.make_a_call));
    }

    /**
     * The SMS intent is never null, so this chooser always exists with SMS as its target.
     */
    public Intent getMakeSMSChooser(final Activity context, String phone)
    {
        List<Intent> intents = new ArrayList<>();
        Intent sms = App.getInstance().getSmsIntent(phone);
        if (sms != null)
            intents.add(sms);
        Intent whatsup = App.getInstance().getWhatsUpIntent(phone);
        if (whatsup != null)
            intents.add(whatsup);
        Intent telegram = App.getInstance().getTelegramIntent(phone);
        if (telegram != null)
            intents.add(telegram);
        return App.getInstance().createChooser(intents, getString(R.string.send_sms_message));
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. The number is used as given,
     * while the SMS and messenger intents normalise it through PhoneHelper.
     */
    public Intent getCallIntent(String phone)
    {
        Intent call = new Intent(Intent.ACTION_DIAL);
        call.setData(Uri.parse("tel:" + phone));
        return call;
    }

    public Intent getSmsIntent(String phone)
    {
        Intent sms = new Intent(Intent.ACTION_VIEW);
        sms.setData(Uri.parse("sms:" + PhoneHelper.getPhoneForIntent(phone)));
        return sms;
    }

    /**
     * Returns null when the app is not installed, so the choosers leave it out.
     */
    public Intent getWhatsUpIntent(String numberToText)
    {
        final String whatsappPackageName = "com.whatsapp";
        if (App.getInstance().isAppAvailable(whatsappPackageName))
        {
            String url = "https://api.whatsapp.com/send?phone=" + PhoneHelper.getPhoneForIntent(numberToText);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setPackage(whatsappPackageName);
            return intent;
        }
        return null;
    }

    /**
     * The normalised phone or nickname is appended to the profile link; the result is null when
     * the app is missing.
     */
    public Intent getTelegramIntent(String phoneOrNickname)
    {
        final String telegramPackageName = "org.telegram.messenger";
        if (App.getInstance().isAppAvailable(telegramPackageName))
        {
            String key = PhoneHelper.getPhoneForIntent(phoneOrNickname);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/" + key));
            intent.setPackage(telegramPackageName);
            return intent;
        }
        return null;
    }

    /**
     * Opens a chat with the given login, prefilled with the support greeting, or returns null when
     * the app is missing.
     */
    public Intent getTelegramIntentForSupport(String telegramLogin)
    {
        final String telegramPackageName = "org.telegram.messenger";
        if (App.getInstance().isAppAvailable(telegramPackageName))
        {
            String com = "https://t.me/" + telegramLogin + "?text=" + getSupportString();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(com));
            intent.setPackage(telegramPackageName);
            return intent;
        }
        return null;
    }

    /**
     * Wraps the current account's login and email in the greeting resource strings.
     */
    private String getSupportString(){
        return getString(R.string.support_greeting_msg) + getString(R.string.support_greeting_msg_login) + " " + Account.getLogin() + getString(R.string.support_greeting_msg_email) + " " + Account.getEmail() + getString(R.string.support_greeting_msg_finish);
    }

    public Intent getWhatsUpIntentForSupport(String numberToText)
    {
        final String whatsappPackageName = "com.whatsapp";
        if (App.getInstance().isAppAvailable(whatsappPackageName))
        {
            numberToText = PhoneHelper.getPhoneForIntent(numberToText);
            try
            {
                String text = getSupportString();
                // The greeting is URL-encoded as UTF-8 for the link and also placed in EXTRA_TEXT;
                // any exception gives null.
                String com = "https://api.whatsapp.com/send?phone=" + numberToText + "&text=" + URLEncoder.encode(text, "UTF-8");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(com));
                intent.setPackage(whatsappPackageName);
                intent.putExtra(Intent.EXTRA_TEXT, getSupportString());
                return intent;
            } catch (Exception e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Because the package is set, only that app can resolve this intent.
     */
    public Intent getYandexMarketIntentForReview()
    {
        try
        {
            String com = "https://market.yandex.ru/my/orders";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(com));
                intent.setPackage("ru.beru.android");
                return intent;
        } catch (Exception e)
        {
            return null;
        }
    }

    public Intent getWBIntentForReview()
    {
        try
        {
            String com = "https://www.wildberries.ru/lk/myorders/archive";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(com));
                intent.setPackage("com.wildberries.ru");
                return intent;
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * No package is set, so any app that handles the link can open it.
     */
    public Intent getOzonIntentForReview()
    {
        try
        {
            String com = "https://www.ozon.ru/my/orderlist?selectedTab=archive";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(com));
                return intent;
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Alarm tracking counts as active only while at most about 5 minutes, in seconds, have passed
     * since activation. Example: activated at 1000, now 1300 gives 299 and stays active; now 1302
     * gives 301 > 300, so alarm tracking is turned off, tracker_mode_changed is broadcast, and the
     * result is false.
     */
    public boolean checkAlarmActivePeriod()
    {
        boolean res = false;
        if(TrackerSettings.getTrackingType(getApplicationContext(), "tracked_by_alarm")) {
            long alarmActivatedDate = TrackerSettings.getAlarmActivatedDate(mContext);
            long currentDate = (System.currentTimeMillis() / 1000);
            long min5 = 5 * 60;
            if ((currentDate - 1 - (alarmActivatedDate)) > min5 ) { // five minute
                TrackerSettings.setTrackingType(this, "tracked_by_alarm", false);
                App.getInstance().sentIntentTrackerSettingsChanged(mContext);
            }
            else
            {
                res = true;
            }
        }
        return res;
    }
}
