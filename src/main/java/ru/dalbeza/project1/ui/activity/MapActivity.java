/*
 * Runs the main map screen: it keeps an in-memory table of vehicles built from the local vehicle
 * table, filters and draws their markers, and switches between general map buttons and buttons for
 * the selected vehicle. A bound API service connection drives a polling loop that requests
 * vehicles again ten seconds after each request ends and reloads geozones and POIs every two
 * minutes. A one-second timer counts down to the next vehicle request in a status line. Loader
 * results arrive by numeric id in onLoadFinished; vehicle cursors go to a background
 * UpdateMarkersTask, which rebuilds the table and passes marker changes to mInternalHandler on the
 * main thread. The device's own location is merged into the account's vehicle, or into a
 * placeholder with id 0 until that vehicle is loaded, and geozones are drawn and saved through a
 * support action mode.
 */
package ru.dalbeza.project1.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.maps.MapsInitializer;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.CurrentUserPositionUpdater;
import ru.dalbeza.project1.controller.IconUpdater;
import ru.dalbeza.project1.controller.NotificationManager;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.api.call.GetVehicles;
import ru.dalbeza.project1.controller.api.call.PostCommand;
import ru.dalbeza.project1.controller.loader.AddressHistoryLoader;
import ru.dalbeza.project1.controller.loader.AddressLoader;
import ru.dalbeza.project1.controller.loader.GeozoneLoader;
import ru.dalbeza.project1.controller.loader.ObjectShareLinkLoader;
import ru.dalbeza.project1.controller.loader.PaymentLoader;
import ru.dalbeza.project1.controller.loader.UserDetailsLoader;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.interfaces.SimpleEventListener;
import ru.dalbeza.project1.interfaces.ViewContainer;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.EnumerationRightVehicle;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.TrackerLogEntry;
import ru.dalbeza.project1.models.UserDetails;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.tracker.TrackerDatabaseHelper;
import ru.dalbeza.project1.tracker.TrackerService;
import ru.dalbeza.project1.tracker.TrackerServiceNew;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.tracker.models.ApiMessages;
import ru.dalbeza.project1.tracker.models.ServerManager;
import ru.dalbeza.project1.ui.controllers.TrackingModeController;
import ru.dalbeza.project1.ui.fragments.FragmentCreatedListener;
import ru.dalbeza.project1.ui.fragments.MapUtils;
import ru.dalbeza.project1.ui.fragments.StartTrackerDialogFragment;
import ru.dalbeza.project1.ui.fragments.dialogs.CustomDialog;
import ru.dalbeza.project1.ui.fragments.dialogs.TrackedBySomebodyDialog;
import ru.dalbeza.project1.ui.view.CircleView;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.NetworkUtils;
import ru.dalbeza.project1.util.PhoneHelper;
import ru.dalbeza.project1.util.TrackingModeHelper;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.YandexMetricaEvents;

/**
 * Also serves as the callback for every loader id it starts, supplies vehicles, selection and
 * saved camera state through MapDataListener, handles clicks for all map, colour and
 * selected-vehicle buttons, and receives marker bitmaps from IconUpdater.
 */
public class MapActivity extends BaseMapActivity implements LoaderManager.LoaderCallbacks, MapDataListener,
        View.OnClickListener, FragmentCreatedListener, NetworkUtils.InternetObserver, IconUpdater.IconListener,
        ViewContainer {
    public static final int TRACK_NO_ONE = -1;
    /**
     * Request codes that onRequestPermissionsResult accepts without further handling; any other
     * code is passed to the superclass.
     */
    private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 1;
    private static final int LOCATION_PERMISSIONS_REQUEST = 2;
    /**
     * Bundle keys for the address-history loader (id 162); getMyLocation writes them and
     * onCreateLoader reads them back.
     */
    private static final String BUNDLE_LAT = "bundle_lat";
    private static final String BUNDLE_LNG = "bundle_lng";
    private static final String BUNDLE_PROGRESS = "bundle_progress";
    private static final int ADDRESS_UPDATE_THRESHOLD_METERS = 30;
    /**
     * Message codes for mInternalHandler. They are posted from code that can run off the main
     * thread, such as UpdateMarkersTask, and handled on the thread that created the handler.
     */
    private static final int MSG_UPDATE_MARKER = 1;
    private static final int MSG_UPDATE_CURRENT_USER_VEHICLE = 2;
    private static final int MSG_DELETE_MARKERS = 3;
    private static final int MSG_UPDATE_SPECIFIC_ICON = 4;
    private static final int MSG_UPDATE_DEFAULT_ICON = 5;
    /**
     * Delay before the next vehicle request after one finishes or the connection fails; it lines
     * up with the ten-step countdown that runObjectLoadingStatusTimer(10) shows.
     */
    private static final int LOAD_VEHICLES_DELAY = 10 * 1000;
    private RelativeLayout circleContainer;
    private List<Integer> _mapButtonIds;
    private List<Integer> _mapObjectButtonIds;
    private EditText mGeozoneName;
    private EditText mGeozoneDescription;
    /**
     * Vehicle id of the signed-in account, read in onStart; only a value above 0 lets
     * updateCurrentUserVehicle swap the placeholder for the account's real vehicle.
     */
    private int myUserVehicleId;
    /**
     * The user's own vehicle: a placeholder with id 0 built from the device location, or the
     * account's vehicle once it is found in mVehicles.
     */
    private Vehicle mCurrentUserVehicle;
    private CurrentUserPositionUpdater mCurrentUserPositionUpdater;
    private IconUpdater _iconUpdater;
    private UpdateMarkersTask mUpdateMarkersTask;

    private ApiServiceConnection mApiServiceConnection;

    private TextView _objectUpdateListStatus;
    /**
     * Tracks whether the add sub-buttons are shown, so a tap on add_btn toggles between
     * showAddingButtons and hideAddingButtons.
     */
    private boolean _addingButtonsVisible;
    private List<Integer> _addingButtonIds;

    private TrackingModeController _trackingModeController;
    /**
     * Receiver for tracking-mode broadcasts, created and registered in each onStart and
     * unregistered in onStop.
     */
    private BroadcastReceiver receiver;
    private AsyncTask<Void, Void, ServerManager.ConnectionException> mRegisterTrackerAsyncTask;
    /**
     * Last tracker-log row seen by loader 1; a toast fires only when a later delivery starts with
     * a different row.
     */
    private TrackerLogEntry mLastLogEntry;

    private ImageView mRecordImage;

    /**
     * Listens on the local broadcast manager for written notifications and refreshes the unread
     * badge.
     */
    private BroadcastReceiver _receiver;
    /**
     * Set true just before onCreate starts loader 144; onLoadFinished clears it on the first
     * result, so later deliveries of that loader only hide the progress dialog.
     */
    private Boolean tempBoolLoaderStartedFromMapActivity;

    /**
     * Countdown value read and written only in the timer's main-thread runnable: 0 means a request
     * is being sent, 10 means one has just finished.
     */
    private int getVehiclesCounter;
    private Timer getVehiclesTimer;
    private ImageView mShowLabelsImage;
    private ImageView mShowPOIsImage;

    /**
     * Vehicles keyed by id. UpdateMarkersTask writes it on a background thread while the main
     * thread reads it, and the concurrent map lets both do so at once. Key 0 holds the
     * own-position placeholder.
     */
    private Map<Integer, Vehicle> mVehicles     = new ConcurrentHashMap<>();
    /**
     * -1 means no vehicle is selected; the selected-vehicle handlers in onClick return early on
     * that value.
     */
    private int                   mSelectedVehicleId   = -1;
    /**
     * Set when the address lookup failed with an unknown host, and reset at the start of every
     * address result.
     */
    private boolean               needUpdateAddress    = false;

    /**
     * Geozone built by initGeozoneForAdding when the user accepts the editor; loader 16 sends it,
     * and handleAddingGeozoneData reads it for the saved toast and the analytics event.
     */
    private  Geozone     mGeozoneCache ;

    private ImageView btnObjectShare;
    private ImageView btnObjectNotifications;
    private ImageView btnObjectRoute;
    private ImageView btnObjectCommand;
    private ImageView btnObjectInfo;
    private ImageView btnObjectCall;
    private ImageView btnMessageToObject;
    private ImageView btnNavigateToObject;
    private ImageView btnRefreshObjectLocation;


    /**
     * Non-null only while the geozone action mode is shown; showActionMode and dispatchKeyEvent
     * test it, and onDestroyActionMode clears it.
     */
    private ActionMode                   actionMode;
    private LayoutInflater               layoutInflater;
    /**
     * Given to TrackingModeController; when the tracking mode is edited it redraws the
     * own-position marker icon, provided the map fragment is attached.
     */
    private final SimpleEventListener mTrackingModeEdited = new SimpleEventListener() {
        @Override
        public void fired() {
            if (getMapListener() != null) {
                getMapListener().updateMyMarkerIcon();
            }
        }
    };



    private CircleView                   circleView;
    /**
     * Existing geozone being edited, or null when a new one is drawn; initGeozoneForAdding reuses
     * this object, so its other fields such as the id carry over to the save.
     */
    private Geozone                      editingGeozone;


    /**
     * Lets onPrepareOptionsMenu refresh the tracker views only on its first call.
     */
    private boolean firstCall = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The action-mode theme is set before super.onCreate, and setDarkNightMode then sets the
        // day or night theme before setContentView inflates the layout.
        setTheme(R.style.ActionModeTheme);
        super.onCreate(savedInstanceState);
        setDarkNightMode();

        // A signed-out account clears its settings and closes the screen; a sign-in without full
        // registration goes to SignUpActivity to confirm the phone. Both return before any view is
        // set up.
        if (!Account.isSignIn()) {
            AppSettings.signOut(this);
            finish();
            return;
        }

        if (!Account.isFullSignIn()) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("need_confirm_phone", true);
            startActivity(intent);
            finish();
            return;
        }

        // The result is not checked here; checkStartTracker and showWelcomeDialog test the
        // location permission themselves before relying on it.
        UiUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
                R.string.need_location_permission_please);

        setContentView(R.layout.a_map);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        prepareMapButtons();

        _objectUpdateListStatus = (TextView) findViewById(R.id.object_update_status);

        findViewById(R.id.add_btn).setOnClickListener(this);
        findViewById(R.id.my_location_image_btn).setOnClickListener(this);
        findViewById(R.id.alert_btn).setOnClickListener(this);
        findViewById(R.id.show_labels_btn).setOnClickListener(this);
        findViewById(R.id.show_pois_btn).setOnClickListener(this);
        findViewById(R.id.take_picture_btn).setOnClickListener(this);

        findViewById(R.id.color_black).setOnClickListener(this);
        findViewById(R.id.color_red).setOnClickListener(this);
        findViewById(R.id.color_yellow).setOnClickListener(this);
        findViewById(R.id.color_blue).setOnClickListener(this);
        findViewById(R.id.color_green).setOnClickListener(this);


        circleView = (CircleView) findViewById(R.id.circle_view);

        actionBarWithBackButton(false);
        MapsInitializer.initialize(getApplicationContext());

        // A vehicle id passed in the launch intent becomes the stored selection; when both extras
        // are present, the second one is written last and wins. onStart later reads the stored
        // value into mSelectedVehicleId.
        if (getIntent().hasExtra("ru.dalbeza.project1.VehicleId")) {
            AppSettings.setSelectedVehicleId(this, getIntent().getExtras().getInt("ru.dalbeza.project1.VehicleId"));
        }
        if (getIntent().getExtras() != null && getIntent().hasExtra("firebase_intent_vehicle_id")) {
            AppSettings.setSelectedVehicleId(this, getIntent().getExtras().getInt("firebase_intent_vehicle_id"));
        }

        prepareObjectButtons();

        mShowLabelsImage = (ImageView) findViewById(R.id.show_labels_btn);
        mShowPOIsImage = (ImageView) findViewById(R.id.show_pois_btn);

        updateBtnIcons();
        mRecordImage   = (ImageView) findViewById(R.id.recordImage);
        mRecordImage.setOnClickListener(this);

        _iconUpdater = new IconUpdater(getResources());
        mGeozoneName = (EditText) findViewById(R.id.geozone_name);
        mGeozoneDescription = (EditText) findViewById(R.id.geozone_description);
        circleContainer = (RelativeLayout) findViewById(R.id.circle_container);


        // The position updater must exist before onStart starts it and before getMyLocation or
        // loader 8 read its location.
        createUserPositionUpdater();

        // Loader 0 queries the vehicle table and loader 1 the tracker log; their results reach
        // onLoadFinished under those ids.
        getSupportLoaderManager().restartLoader(0, null, this);
        getSupportLoaderManager().restartLoader(1, null, this);

        NotificationManager.getInstance().updateMessagesStatus("Read");
        NotificationManager.getInstance().updateMessagesStatus("Received");


        App.getInstance().isDebug();

        _trackingModeController = new TrackingModeController(this, this, mTrackingModeEdited);
        getSupportActionBar().hide();

        // Registered with the local broadcast manager in onStart and unregistered in onStop, so
        // the badge only updates while the screen is started.
        _receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateMessageCounter();
            }
        };

        tempBoolLoaderStartedFromMapActivity = true;
        getSupportLoaderManager().restartLoader(144, null, this);

        // Limited accounts lose the add, tracker, log, alarm, mode and layer buttons.
        // applyUIsettings in onStart sets the visibility of add_btn, alert_btn, mode_choose_btn
        // and the two layer buttons again from settings.
        if (Account.hasLimitedFunctionality()) {
            findViewById(R.id.add_circle).setVisibility(View.INVISIBLE);
            findViewById(R.id.add_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.add_tracker).setVisibility(View.INVISIBLE);
            findViewById(R.id.log_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.alert_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.mode_choose_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.show_labels_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.show_pois_btn).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Wires the two add sub-buttons (circle geozone and new tracker) to onClick with
     * _addingButtonsVisible starting false, then lets the base class build its own map button
     * list.
     */
    private void prepareMapButtons() {
        _addingButtonsVisible = false;
        _addingButtonIds = new ArrayList<>(3);
        _addingButtonIds.add(R.id.add_circle);
        _addingButtonIds.add(R.id.add_tracker);

        for (Integer id : _addingButtonIds) {
            findViewById(id).setOnClickListener(this);
        }

        super.createMapButtonsArray();
    }

    /**
     * Keeps view references and an id list for the nine selected-vehicle buttons; all of them are
     * routed to onClick.
     */
    private void prepareObjectButtons() {
        btnObjectShare = (ImageView) findViewById(R.id.btn_object_share);
        btnObjectCommand = (ImageView) findViewById(R.id.btn_object_command);
        btnObjectNotifications = (ImageView) findViewById(R.id.btn_object_notifications);
        btnNavigateToObject = (ImageView) findViewById(R.id.btn_object_navigate);
        btnRefreshObjectLocation = (ImageView) findViewById(R.id.btn_object_refresh);
        btnMessageToObject = (ImageView) findViewById(R.id.btn_object_message);
        btnObjectInfo = (ImageView) findViewById(R.id.btn_object_properties);
        btnObjectRoute = (ImageView) findViewById(R.id.btn_object_route);
        btnObjectCall = (ImageView) findViewById(R.id.btn_object_call);

        _mapObjectButtonIds = new ArrayList<>();
        _mapObjectButtonIds.add(R.id.btn_object_share);
        _mapObjectButtonIds.add(R.id.btn_object_command);
        _mapObjectButtonIds.add(R.id.btn_object_notifications);
        _mapObjectButtonIds.add(R.id.btn_object_navigate);
        _mapObjectButtonIds.add(R.id.btn_object_refresh);
        _mapObjectButtonIds.add(R.id.btn_object_message);
        _mapObjectButtonIds.add(R.id.btn_object_properties);
        _mapObjectButtonIds.add(R.id.btn_object_route);
        _mapObjectButtonIds.add(R.id.btn_object_call);

        for (Integer id : _mapObjectButtonIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * Chooses the theme from the night bits of uiMode: night and undefined both get the dark
     * theme, day gets AppTheme, and any other value leaves the theme unchanged.
     */
    private void setDarkNightMode() {
        switch (getBaseContext().getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                setTheme(R.style.darkTheme);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
                setTheme(R.style.AppTheme);
                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                setTheme(R.style.darkTheme);
                break;
        }
    }

    /**
     * Shows on or off artwork for the label and POI toggles; both settings count as on when unset.
     */
    private void updateBtnIcons() {
        mShowLabelsImage.setImageDrawable(AppSettings.getBooleanKey("show_object_labals", true) ? getResources().getDrawable(R.drawable.btn_t) : getResources().getDrawable(R.drawable.btn_t_off));
        mShowPOIsImage.setImageDrawable(AppSettings.getBooleanKey("show_pois", true) ? getResources().getDrawable(R.drawable.poi_btn) : getResources().getDrawable(R.drawable.poi_btn_off));
    }

    /**
     * Pushes every known vehicle to the map again so each marker is redrawn after the label
     * setting changes.
     */
    private void updateObjectIcons() {
        for (Vehicle v : mVehicles.values()) {
            getMapListener().updateMarker(v, true);
        }
    }

    /**
     * Non-cancelable notice; only its OK button closes it.
     */
    public void showGeoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.where_are_you)
                .setMessage(R.string.where_are_you_text)
                .setCancelable(false)

                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Restarts a one-second timer whose first tick runs at once and writes the vehicle-request
     * status on the main thread. Started with 10 after a load: tick 0 shows "updating" and drops
     * to 9, ticks 1 to 9 show the next request in 9 down to 1 seconds, and tick 10 sees 0, shows
     * "requesting", resets the counter to 10 and cancels the timer, matching the 10-second
     * LOAD_VEHICLES_DELAY. Started with 0 it shows "requesting" once and stops. Any earlier timer
     * is cancelled first so two never write the status together.
     */
    private void runObjectLoadingStatusTimer(int getVehiclesCounter) {
        if (getVehiclesTimer != null) {
            getVehiclesTimer.cancel();
        }
        getVehiclesTimer = new Timer();
        this.getVehiclesCounter = getVehiclesCounter;
        getVehiclesTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String status;
                        if (MapActivity.this.getVehiclesCounter == 0) {
                            status = getString(R.string.requesting_vehicles);
                            MapActivity.this.getVehiclesCounter = 10;
                            if (getVehiclesTimer != null) {
                                getVehiclesTimer.cancel();
                            }
                            getVehiclesTimer = null;
                        } else if (MapActivity.this.getVehiclesCounter == 10) {
                            status = getString(R.string.updating_vehicles);
                            MapActivity.this.getVehiclesCounter--;
                        } else {
                            status = getString(R.string.next_request_vehicles) + " " + Integer.toString(MapActivity.this.getVehiclesCounter) + " " + getString(R.string.secondShort);
                            MapActivity.this.getVehiclesCounter--;
                            // During the countdown each tick also stores the current location in
                            // App; getMyLocation restarts the address-history loader every time it
                            // finds a location.
                            App.getInstance().mUserLocation = getMyLocation();
                        }
                        // No network replaces whichever status text was chosen, but the counter
                        // has already moved on as above.
                        if (!App.getInstance().isNetworkAvailable()) {
                            status = getString(R.string.no_internet);
                        }
                        App.getInstance().setStatusBar(_objectUpdateListStatus, status);
                        // The GPS-dependent buttons and the tracker views are refreshed on every
                        // tick along with the text.
                        checkLocationButtonsAvailability();
                        updateTrackerViewState();
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Disables and greys out the mode chooser and my-location buttons while the GPS provider is
     * off.
     */
    private void checkLocationButtonsAvailability() {
        setImageButtonEnabled((ImageButton) findViewById(R.id.mode_choose_btn), isGPSEnabled());
        setImageButtonEnabled((ImageButton) findViewById(R.id.my_location_image_btn), isGPSEnabled());
    }

    /**
     * Counts unread, visible notifications of the five listed types and shows the number on the
     * log badge, hiding the badge at zero. If the query yields no row the badge is left unchanged,
     * and the finally block closes the cursor on that early return too.
     */
    private void updateMessageCounter() {
        Cursor cursor = DatabaseHelper
                .getInstance(App.getInstance().getApplicationContext())
                .getReadableDatabase()
                .rawQuery("select count(*) from notifications where read = 0 and visible = 1 and type IN ( 'PositionRequest', 'ProposeFriendship', 'Notification', 'Alarm', 'FriendWasRegistered')", null);
        Integer count;
        try {
            if (!cursor.moveToNext()) {
                return;
            }
            count = cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        TextView counterView = (TextView) findViewById(R.id.unread_log_entries_textview);
        if (count == null || count == 0) {
            counterView.setVisibility(View.INVISIBLE);
        } else {
            counterView.setText(count.toString());
            counterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any exception from the location service is treated as GPS off.
     */
    public boolean isGPSEnabled() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean isEnabled = false;
        try {
            isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        return isEnabled;
    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Reads the stored selection before super.onStart and everything below, so it reflects what
     * onCreate, onNewIntent or an earlier session wrote.
     */
    @Override
    protected void onStart() {
        mSelectedVehicleId = AppSettings.getSelectedVehicleId(this);
        super.onStart();

        // The sign-in check repeats on every start, not only in onCreate.
        if (!Account.isSignIn()) {
            AppSettings.signOut(this);
            finish();
            return;
        }

        // Registers the tracking-mode receiver; onStop unregisters it and tolerates it not being
        // registered.
        createCommonReceiver();

        NetworkUtils.getInstance().registerObserver(this);

        myUserVehicleId = Account.getVehicleId();
        // Binding the API service leads to onServiceConnected, which sends the first vehicle,
        // geozone and POI requests and starts the polling loop.
        getApiServiceConnection().bindService();

        // Starts device position updates; each update runs updateCurrentUserVehicle through
        // onLocationUpdated.
        mCurrentUserPositionUpdater.start();
        updateMapData();
        _iconUpdater.bind(this);
        checkStartTracker();
        updateTrackerViewState();

        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(_receiver, new IntentFilter("ru.dalbeza.project1.NOTIFICATION_WRITTEN"));

        applyUIsettings();

        // Shows the general buttons when nothing is selected; otherwise showMapButtons switches to
        // the selected vehicle's rows.
        showMapButtons(mSelectedVehicleId == -1);
    }

    /**
     * Shows or hides button groups and the status line from five settings, each counting as
     * visible when unset. It runs on every start, so changes made in the settings screen appear on
     * return.
     */
    private void applyUIsettings() {
        if (!AppSettings.getBooleanKey("add_buttons_on_map", true)) {
            findViewById(R.id.add_btn).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.add_btn).setVisibility(View.VISIBLE);
        }

        if (!AppSettings.getBooleanKey("user_positions_buttons_on_map", true)) {
            findViewById(R.id.alert_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.mode_choose_btn).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.alert_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.mode_choose_btn).setVisibility(View.VISIBLE);
        }

        if (!AppSettings.getBooleanKey("label_and_poi_buttons_on_map", true)) {
            findViewById(R.id.show_labels_btn).setVisibility(View.INVISIBLE);
            findViewById(R.id.show_pois_btn).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.show_labels_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.show_pois_btn).setVisibility(View.VISIBLE);
        }


        if (!AppSettings.getBooleanKey("obj_request_status", true)) {
            _objectUpdateListStatus.setVisibility(View.INVISIBLE);
        } else {
            _objectUpdateListStatus.setVisibility(View.VISIBLE);
        }

        if (!AppSettings.getBooleanKey("photo_button_on_map", true)) {
            findViewById(R.id.take_picture_btn).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.take_picture_btn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every resume re-queries vehicles through loader 0, refreshes the info window and recounts
     * unread notifications via refreshMap.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshOverlay();
        refreshMap();
    }

    /**
     * Undoes what onStart set up and stops background work: both receivers and the network
     * observer, a running tracker registration task, position updates, the status timer, a running
     * marker task, the API binding and the icon updater.
     */
    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_receiver);
        NetworkUtils.getInstance().unregisterObserver(this);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored here.
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException e) {
        }

        // cancel(false) lets the running task finish its work, but its result is not delivered to
        // onPostExecute.
        if (mRegisterTrackerAsyncTask != null && mRegisterTrackerAsyncTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            mRegisterTrackerAsyncTask.cancel(false);
            mRegisterTrackerAsyncTask = null;
        }

        if (mCurrentUserPositionUpdater != null) {
            mCurrentUserPositionUpdater.stop();
        }

        if (getVehiclesTimer != null) {
            getVehiclesTimer.cancel();
            getVehiclesTimer = null;
        }

        // cancel(true) may interrupt the marker task's thread; the field is cleared so the next
        // updateMarkersAsync starts a new task.
        if (mUpdateMarkersTask != null && mUpdateMarkersTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUpdateMarkersTask.cancel(true);
            mUpdateMarkersTask = null;
        }

        if (mApiServiceConnection != null) {
            getApiServiceConnection().unbindService();
        }
        _iconUpdater.unbind();

        super.onStop();
    }

    /**
     * Called when the map fragment has been created, so map data is pushed as soon as it can be
     * drawn.
     */
    @Override
    public void onFragmentCreated() {
        updateMapData();
    }

    /**
     * Only the stored selection changes here; mSelectedVehicleId picks it up from settings in the
     * next onStart.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.hasExtra("ru.dalbeza.project1.VehicleId")) {
            AppSettings.setSelectedVehicleId(this, intent.getExtras().getInt("ru.dalbeza.project1.VehicleId"));
        }

        if (intent.getExtras() != null && intent.hasExtra("firebase_intent_vehicle_id")) {
            AppSettings.setSelectedVehicleId(this, intent.getExtras().getInt("firebase_intent_vehicle_id"));
        }
    }

    /**
     * Returns null when nothing is selected (-1) or the selected id is not in the current table,
     * for example after a filter removed it.
     */
    @Override
    public Vehicle getSelectedVehicle() {
        return mVehicles.get(mSelectedVehicleId);
    }

    @Override
    public void setSelectedVehicleId(int vehicleId) {
        AppSettings.setSelectedVehicleId(this, vehicleId);
        mSelectedVehicleId = vehicleId;
    }

    /**
     * A marker tap stores the selection both in settings and in memory, then switches to that
     * vehicle's button rows.
     */
    @Override
    public void vehicleMarkerClicked(int vehicleId) {
        AppSettings.setSelectedVehicleId(this, vehicleId);
        mSelectedVehicleId = vehicleId;
        showMapButtons(false);
    }

    /**
     * Switches between the general rows (line1 to lineLie plus the add buttons) and the two
     * selected-vehicle rows. show is forced true when no vehicle is selected or the selected id is
     * missing from mVehicles, so the vehicle rows are never shown without a vehicle. For a vehicle
     * each button is enabled from its rights list: route needs PathAccess, commands need
     * Immobilization or CommandAccess, share needs ShareLinkAccess.
     */
    private void showMapButtons(boolean show) {
        Vehicle v = mVehicles.get(mSelectedVehicleId);
        if (mSelectedVehicleId == -1 || v == null) {
            show = true;
        }

        findViewById(R.id.line1).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.line2).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.line3).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.line7).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.lineLie).setVisibility(show ? View.VISIBLE : View.INVISIBLE);

        showAddButtons(show);

        findViewById(R.id.lineVehicleButtonBottomRow).setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.lineVehicleButtonTopRow).setVisibility(show ? View.INVISIBLE : View.VISIBLE);

        if (show) {
            return;
        }

        if (v == null) {
            return;
        }

        // A null rights list counts as no rights, so every rights-based button is disabled.
        List<String> rights = v.rights != null ? v.rights : new ArrayList<String>();

        setImageButtonEnabled((ImageButton) findViewById(R.id.btn_object_route), rights.contains(EnumerationRightVehicle.PathAccess.toString()));
        boolean commandsAccess = rights.contains(EnumerationRightVehicle.Immobilization.toString()) ||
                rights.contains(EnumerationRightVehicle.CommandAccess.toString());
        setImageButtonEnabled((ImageButton) findViewById(R.id.btn_object_command), commandsAccess);
        setImageButtonEnabled((ImageButton) findViewById(R.id.btn_object_share), rights.contains(EnumerationRightVehicle.ShareLinkAccess.toString()));
        // Notifications depend on a verified email rather than on a vehicle right.
        setImageButtonEnabled((ImageButton) findViewById(R.id.btn_object_notifications), AppSettings.isEmailVerified());

        // Calling and messaging need a phone number and are off for the user's own vehicle.
        boolean phoneAvailable = v.phone != null && !v.isOwnVehicle;
        setImageButtonEnabled((ImageButton) findViewById(R.id.btn_object_call), phoneAvailable);
        setImageButtonEnabled((ImageButton) findViewById(R.id.btn_object_message), phoneAvailable);

        // Refresh follows the vehicle's own permission to be asked for its position.
        setImageButtonEnabled((ImageButton) findViewById(R.id.btn_object_refresh), v.isAllowAskPosition());
    }

    /**
     * The add buttons appear only in the general mode and only once the email is verified, which
     * loader 144 records.
     */
    private void showAddButtons(boolean show) {
        int visibility = (show && AppSettings.isEmailVerified()) ? View.VISIBLE : View.INVISIBLE;
        findViewById(R.id.mapAddButtonsLayout).setVisibility(visibility);
    }

    /**
     * Disables the button and tints both its background and image light grey with SRC_IN, which
     * keeps each drawable's shape in flat grey; enabling removes both tints. Either drawable may
     * be null.
     */
    public void setImageButtonEnabled(ImageButton imageButton, boolean enabled) {
        imageButton.setEnabled(enabled);

        Drawable d1 = imageButton.getBackground();
        Drawable d2 = imageButton.getDrawable();

        if (enabled) {
            if (d1 != null) {
                d1.setColorFilter(null);
            }
            if (d2 != null) {
                d2.setColorFilter(null);
            }
        } else {
            if (d1 != null) {
                d1.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            }
            if (d2 != null) {
                d2.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Prefers the live updater fix, then the current user's vehicle position. If neither exists it
     * returns null. Each call also restarts the address-history loader for the returned point.
     */
    @Override
    public Location getMyLocation() {
        Location location = null;

        if (mCurrentUserPositionUpdater.getLocation() != null) {
            location = mCurrentUserPositionUpdater.getLocation();
        } else {
            if (mCurrentUserVehicle != null && mCurrentUserVehicle.getLocation() != null) {
                location = mCurrentUserVehicle.getLocation();
            }
        }

        if (location != null) {
            Bundle extras = new Bundle();
            extras.putDouble(BUNDLE_LAT, location.getLatitude());
            extras.putDouble(BUNDLE_LNG, location.getLongitude());
            extras.putInt(BUNDLE_PROGRESS, 0);
            // Restarting the same loader id replaces any lookup still pending, so only the result
            // for the latest point is delivered.
            getSupportLoaderManager().restartLoader(162, extras, this);
            return location;
        }

        return null;
    }


    /**
     * Packs the link request into loader 28's bundle; onCreateLoader shows a progress dialog and
     * onLoadFinished passes the reply to handleShareLinkData.
     */
    @Override
    public void getObjectShareLink(int vehicleId, long linkStartDate, long linkEndDate, String vehicleNumber) {
        Bundle extras = new Bundle();
        extras.putInt("vehicleId", vehicleId);
        extras.putLong("linkStartDate", linkStartDate);
        extras.putLong("linkEndDate", linkEndDate);
        extras.putString("name", vehicleNumber);
        getSupportLoaderManager().restartLoader(28, extras, this);
    }

    /**
     * Null and 0 are ignored; 0 is the id that prepareUserVehicle gives the own-position
     * placeholder.
     */
    @Override
    public void startVehicleActivity(Integer vehicleId) {
        if (vehicleId == null || vehicleId == 0) {
            return;
        }

        Intent intent = new Intent(this, VehicleActivity.class);
        intent.putExtra("vehicle_id", vehicleId);
        startActivity(intent);
    }

    /**
     * Without a usable selection the camera falls back to the point saved by setLastMapLocation;
     * otherwise it uses the selected vehicle's position.
     */
    @Override
    public Location getLastMapLocation() {
        if (mSelectedVehicleId == -1 || mVehicles.get(mSelectedVehicleId) == null) {
            Location location =new Location("");
            location.setLatitude(AppSettings.getLocation(this).getLatitude());
            location.setLongitude(AppSettings.getLocation(this).getLongitude());
            return location;
        }
        return mVehicles.get(mSelectedVehicleId).getLocation();
    }

    @Override
    public void setLastMapLocation(Location location) {
        AppSettings.setLocation(this, location);
    }

    @Override
    public float getLastMapZoom() {
        return AppSettings.getZoom(this);
    }

    @Override
    public void setLastMapZoom(float zoom) {
        AppSettings.setZoom(this, zoom);
    }
    /**
     * showGeozoneEditor clears the name and description, so it must run before they are filled
     * from the geozone. The colour gets a transparency code inserted after its first character:
     * for a colour saved by initGeozoneForAdding as #RRGGBB, the code sits between the '#' and the
     * colour digits before Color.parseColor reads it.
     */
    @Override
    public void turnOnGeozoneEditMode(Geozone selectedGeozone) {
        editingGeozone = selectedGeozone;
        showGeozoneEditor(editingGeozone.getType());
        String appendedColor = editingGeozone.getColorAsString().substring(0, 1) + MapUtils.getTransparentCodeAsString(20)
                + editingGeozone.getColorAsString().substring(1);
        circleView.setColor(Color.parseColor(appendedColor));
        showActionMode();
        if (editingGeozone.getName() != null) {
            mGeozoneName.setText(editingGeozone.getName());
        }

        if (editingGeozone.getDescription() != null) {
            mGeozoneDescription.setText(editingGeozone.getDescription());
        }
    }

    /**
     * New geozones start in the circle editor.
     */
    @Override
    public void turnOnGeozoneNewMode() {
        showGeozoneEditor();
        showActionMode();
    }
    /**
     * Returns points enclosing a geozone, or null for an unknown id or any type other than Circle
     * and Polygon. A circle yields four points at 0, 90, 180 and 270 degrees from its centre at
     * the radius divided by 1000, so a radius of 500 gives a distance of 0.5. A polygon yields its
     * vertices in order.
     */
    @Override
    public List<Location> getGeozoneBounds(int geozoneId) {
        Geozone geozone = Geozone.get(getContentResolver(), geozoneId);
        if (geozone == null) {
            return null;
        }

        List<Location> result = null;
        List<Geozone.Point> points = geozone.getPoints();
        if (geozone.getType().equals("Circle")) {
            result = new ArrayList<>(4);
            Location l = points.get(0).getAsLocation();
            double d = points.get(0).getRadius();
            for (int j = 0; j < 360; j += 90) {
                Location rounding = MapUtils.findPointAtDistanceFrom(l, MapUtils.degreesToRadians(j), d / 1000);
                result.add(rounding);
            }
        } else if (geozone.getType().equals("Polygon")) {
            result = new ArrayList<>(points.size());
            for (int i = 0; i < points.size(); i++) {
                result.add(points.get(i).getAsLocation());
            }
        }

        return result;
    }
    /**
     * Tapping the map shows the general buttons; mSelectedVehicleId and the stored selection keep
     * their values.
     */
    @Override
    public void mapClick(double lat, double lng) {
        showMapButtons(true);
    }

    /**
     * Created once and reused, so onStart binds and onStop unbinds the same object. Its callbacks
     * form the polling loop: every finished vehicle request schedules the next one
     * LOAD_VEHICLES_DELAY later, and geozone and POI loads each schedule the next one two minutes
     * later.
     */
    @Override
    public ApiServiceConnection getApiServiceConnection() {
        if (mApiServiceConnection != null) {
            return mApiServiceConnection;
        }
        final DatabaseHelper mHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());


        mApiServiceConnection = new ApiServiceConnection(this) {
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                // Counter 0 makes the status show "requesting" at once while the first loads go
                // out with no delay.
                runObjectLoadingStatusTimer(0);
                loadVehicles(0);
                loadGeozones(0);
                loadPOIs(0);

                if (getMapListener() != null) {
                    getMapListener().updateInfoWindow();
                }

                // Friends are reloaded only when the database helper reports that an update is
                // needed.
                if (mHelper.needUpdateFriends(getBaseContext())) {
                    loadFriends(0);
                }
            }

            @Override
            public void onApiCallFinish(ApiCall call) {
                super.onApiCallFinish(call);

                // After a vehicle request the local table is queried again, the ten-second
                // countdown restarts and the next request is scheduled. A finished PostCommand
                // instead triggers an immediate reload; getClass() matches PostCommand itself and
                // not its subclasses.
                if (call instanceof GetVehicles) {
                    App.getInstance().setStatusBar(_objectUpdateListStatus, getString(R.string.updating_vehicles));
                    refreshMap();
                    runObjectLoadingStatusTimer(10);
                    loadVehicles(LOAD_VEHICLES_DELAY);
                } else if (call.getClass() == PostCommand.class) {
                    loadVehicles(0);
                }
            }

            // A failed connection keeps the loop going by retrying after the same delay.
            @Override
            public void onConnectionFailed(Message msg) {
                runObjectLoadingStatusTimer(10);
                loadVehicles(LOAD_VEHICLES_DELAY);

                if (getMapListener() != null) {
                    getMapListener().updateInfoWindow();
                }
            }

            @Override
            public void onGeozonesLoaded(Message msg) {
                super.onGeozonesLoaded(msg);
                // geozoneSaved is set by handleAddingGeozoneData after a successful save; the
                // toast and the closing of the progress dialog wait for this reload, so the saved
                // geozone is already loaded when they appear.
                if (geozoneSaved != null) {
                    Toast.makeText(MapActivity.this, geozoneSaved, Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                    geozoneSaved = null;
                }

                if (getMapListener() != null && getMapListener().isMapReady()) {
                    getMapListener().updateGeozones();
                }

                // 2 * 60 * 1000 ms is two minutes.
                loadGeozones(2 * 60 * 1000);
            }

            @Override
            public void onPOIsLoaded(Message msg) {
                super.onPOIsLoaded(msg);
                if (getMapListener() != null && getMapListener().isMapReady()) {
                    getMapListener().updatePOIs();
                }

                loadPOIs(2 * 60 * 1000);
            }
        };

        return mApiServiceConnection;
    }

    /**
     * Restarting loader 0 queries the vehicle table again, which runs UpdateMarkersTask again
     * through onLoadFinished.
     */
    private void refreshMap() {
        getSupportLoaderManager().restartLoader(0, null, this);
        if (getMapListener() != null) {
            getMapListener().updateInfoWindow();
        }
        updateMessageCounter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (firstCall) {
            updateTrackerViewState();
            firstCall = false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The positive button opens the schedule list for the account's vehicle; the negative one only
     * closes the dialog.
     */
    private void showTrackedByScheduleDialog() {
        CustomDialog.OnClickListener onClickListener = new CustomDialog.OnClickListener() {
            @Override
            public void onClick(CustomDialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(MapActivity.this, TrackerIntervalListActivity.class);
                        intent.putExtra("vehicle_id", Account.getVehicleId());
                        startActivity(intent);
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        CustomDialog customDialog = UiUtil.createCustomDialog(this);
        customDialog.setPositiveButton(getString(R.string.schedule), onClickListener);
        customDialog.setNegativeButton(getString(R.string.close), onClickListener);
        customDialog.setNegativeButtonVisible(true);
        customDialog.setMessage(getString(R.string.message_tracker_is_turned_on));
        customDialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
    }

    private void showTrackedByManuallyDialog() {
        UiUtil.showSimpleDialog(this,
                getString(R.string.tracker_is_activated_you),
                null,
                R.drawable.icon_location);
    }

    /**
     * Removes any dialog still attached under the same tag before showing a new one, so repeated
     * taps do not stack copies; showStartTrackerDialogFragment follows the same pattern.
     */
    private void showTrackedBySomebodyDialog() {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment dialog = getSupportFragmentManager().findFragmentByTag("tracked_by_somebdy_dialog_fragment");
        if (dialog != null) {
            transaction.remove(dialog);
        }
        transaction.commit();

        TrackedBySomebodyDialog fragment = new TrackedBySomebodyDialog();
        fragment.show(getSupportFragmentManager(), "tracked_by_somebdy_dialog_fragment");
    }

    public void showStartTrackerDialogFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("start_tracker_dialog_fragment");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.commit();

        StartTrackerDialogFragment fragment = new StartTrackerDialogFragment();
        fragment.show(getSupportFragmentManager(), "start_tracker_dialog_fragment");
    }

    /**
     * Maps each numeric id to its loader and returns null for an unknown id. Ids 160, 16 and 28
     * show a progress dialog here; onLoadFinished hides it for 160 and 28, and for 16 only on
     * failure, since a successful save hides it in onGeozonesLoaded.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle extras) {
        Loader loader = null;
        switch (id) {
            // vehicles
            case 0:
                CursorLoader loader1 = new CursorLoader(this, DBContentProvider.VEHICLE_CONTENT_URI, Vehicle.PROJECTION, null, null, null);
                // Redeliveries of the vehicle cursor are limited to one every 2000 ms.
                loader1.setUpdateThrottle(2000);
                loader = loader1;
                break;

            // tracker log
            case 1:
                loader = new CursorLoader(this, DBContentProvider.LOG_CONTENT_URI, TrackerLogEntry.PROJECTION_READ, null, null, null);
                break;

            // address history
            case 162:
                Location location = new Location("");
                location.setLatitude(extras.getDouble(BUNDLE_LAT));
                location.setLongitude(extras.getDouble(BUNDLE_LNG));
                loader = new AddressHistoryLoader(this, location, extras.getInt(BUNDLE_PROGRESS));
                break;

            // current user address
            case 8:
                // Uses the updater's current location, which can still be null.
                loader = new AddressLoader(this, mCurrentUserPositionUpdater.getLocation());
                break;

            // payment
            case 160:
                showProgressDialog();
                loader = new PaymentLoader(this, extras.getFloat("payment"));
                break;

            // adding geozone
            case 16:
                UiUtil.hideKeyboard(this);
                showProgressDialog();
                // Sends mGeozoneCache, which the action-mode accept handler fills just before
                // restarting this loader.
                loader = new GeozoneLoader(this, mGeozoneCache, "actionAdd");
                break;

            // user details
            case 144:
                loader = new UserDetailsLoader(this);
                break;

            // object share link
            case 28:
                showProgressDialog();
                loader = new ObjectShareLinkLoader(this,
                        extras.getInt("vehicleId"),
                        extras.getLong("linkStartDate"),
                        extras.getLong("linkEndDate"),
                        extras.getString("name"));
                break;
        }
        return loader;
    }

    /**
     * A null result is ignored for every id. Results are dispatched by loader id on the main
     * thread; vehicle cursors are handed on to a background task and the others are handled here.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (data == null) {
            return;
        }

        switch (loader.getId()) {
            case 28:
                hideProgressDialog();
                try {
                    // handleShareLinkData reports its own failures with toasts; a JSONException
                    // that escapes it is only printed.
                    handleShareLinkData(data);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case 0:
                updateMarkersAsync((Cursor) data);
                break;

            case 1:
                Cursor c = (Cursor) data;
                // The first delivery only records a baseline; a toast appears when a later
                // delivery starts with a different entry.
                if (c.moveToFirst()) {
                    TrackerLogEntry logEntry = new TrackerLogEntry(c);
                    if (mLastLogEntry != null && !mLastLogEntry.equals(logEntry)) {
                        Toast.makeText(this, logEntry.getKeyTranslation(this), Toast.LENGTH_SHORT).show();
                    }
                    mLastLogEntry = logEntry;
                    updateTrackerViewState();
                }
                break;

            case 162: {
                if (data == null)
                    return;

                AsyncResult rawResult = (AsyncResult) data;
                AddressHistoryLoader.HistoryAddress result = (AddressHistoryLoader.HistoryAddress) rawResult.getData();
                // A failed or empty lookup leaves the stored user address unchanged.
                if (rawResult.getApiException() != null || result == null)
                    break;

                Account.setUserAddress(result.getAddress());
                break;
            }

            case 8:
                handleAddressData(data);
                break;

            case 160:
                hideProgressDialog();
                UiUtil.handlePayment(this, data);
                break;

            case 16:
                handleAddingGeozoneData(data);
                break;

            case 144:
                hideProgressDialog();
                if (tempBoolLoaderStartedFromMapActivity == false) {
                    break;
                } else {
                    tempBoolLoaderStartedFromMapActivity = false;
                }

                AsyncResult asyncResult = (AsyncResult) data;
                // The email counts as verified only if a verified-email contact exists with a
                // non-empty value; a contact whose value is "" stores false.
                if (UiUtil.checkAsyncResultErrors(this, asyncResult) && asyncResult.getData() != null) {
                    UserDetails userDetails = (UserDetails) asyncResult.getData();
                    if (userDetails == null) {
                        break;
                    }

                    UserDetails.Contact verifiedEmail = userDetails.getVerifiedEmail();
                    if (verifiedEmail != null) {
                        boolean verified = verifiedEmail.getValue() != null && !"".equals(verifiedEmail.getValue());
                        AppSettings.setEmailVerified(verified);
                    } else {
                        AppSettings.setEmailVerified(false);
                    }

                    showAddButtons(true);
                    AppSettings.setUserDetails(userDetails);
                }
                // Runs for the first delivery whether or not the request succeeded;
                // showWelcomeDialog applies its own conditions.
                showWelcomeDialog();

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Expects JSON {"result": "Success", "object": link}. The link is copied to the clipboard. Any
     * other result or parse failure shows the parse-error toast; an unknown host shows it too, and
     * any other failure shows the API error's message.
     */
    private void handleShareLinkData(Object data) throws JSONException {

        AsyncResult rawResult = (AsyncResult) data;
        if (rawResult.getData() != null) {
            String result = (String) rawResult.getData();
            try {
                JSONObject objResult = new JSONObject(result);
                String resCode = objResult.getString("result");
                if (resCode.equals("Success")) {
                    String link = objResult.getString("object");
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", link);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(MapActivity.this, getString(R.string.select_share_link_life_time_copied), Toast.LENGTH_SHORT).show();
                    hideProgressDialog();
                } else {
                    Toast.makeText(MapActivity.this, getString(R.string.json_parse_exception), Toast.LENGTH_SHORT).show();

                }
            } catch (Throwable e) {
                Toast.makeText(MapActivity.this, getString(R.string.json_parse_exception), Toast.LENGTH_SHORT).show();
            }

        } else if (rawResult.getApiException() != null && rawResult.getApiException().getCause() instanceof UnknownHostException) {
            Toast.makeText(MapActivity.this, getString(R.string.json_parse_exception), Toast.LENGTH_SHORT).show();
        } else {
            int msgId = (rawResult.getApiException() != null) ? rawResult.getApiException().getMessageResourceId() : R.string.unknown_error;
            Toast.makeText(MapActivity.this, getString(msgId), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the looked-up address on the own vehicle and redraws its marker. An unknown-host
     * failure clears the address and sets needUpdateAddress; any other failure changes nothing
     * except that the flag, reset first, stays false.
     */
    private void handleAddressData(Object data) {
        needUpdateAddress = false;
        AsyncResult result = (AsyncResult) data;
        if (result.getData() != null) {
            String address = (String) result.getData();
            mCurrentUserVehicle.address = address;
            Message.obtain(mInternalHandler, MSG_UPDATE_MARKER, mCurrentUserVehicle).sendToTarget();
        } else if (result.getApiException() != null && result.getApiException().getCause() instanceof UnknownHostException) {
            needUpdateAddress = true;
            mCurrentUserVehicle.address = null;
            Message.obtain(mInternalHandler, MSG_UPDATE_MARKER, mCurrentUserVehicle).sendToTarget();
        }
    }

    /**
     * On "Success" it prepares the toast text for onGeozonesLoaded, reloads geozones at once,
     * closes the action mode and records an analytics event with the geozone's name, colour, type
     * and id. Any other result code, or an API error, hides the progress dialog and shows the code
     * or the error's message.
     */
    private void handleAddingGeozoneData(Object data) {
        AsyncResult result = (AsyncResult) data;
        if (result.getData() != null) {
            String resultCode = (String) result.getData();
            if (resultCode.equals("Success")) {
                geozoneSaved = String.format(getString(R.string.geozone_saved_frmt), mGeozoneCache.getDisplayName());
                mApiServiceConnection.loadGeozones(0);
                actionMode.finish();
                // onDestroyActionMode reads geozoneSent, skips restoring the stored geozones and
                // camera when it is true, and then resets it.
                geozoneSent = true;

                Map<String, Object> eventParams = new HashMap<>();
                if (mGeozoneCache != null) {
                    eventParams.put("Geozone name", mGeozoneCache.getName());
                    eventParams.put("Geozone color", mGeozoneCache.getColorAsString());
                    eventParams.put("Geozone type", mGeozoneCache.getType());
                    eventParams.put("Geozone id", mGeozoneCache.getId());
                }
                YandexMetricaEvents.sendEvent("Geozone add", null, eventParams);
            } else {
                hideProgressDialog();
                Toast.makeText(this,
                        getString(R.string.unknown_error_code) + " " + resultCode,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (result.getApiException() != null) {
            hideProgressDialog();
            Toast.makeText(this,
                    getString(result.getApiException().getMessageResourceId()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The record indicator's frame animation runs only while the window has focus; a drawable that
     * is not an AnimationDrawable is left alone.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mRecordImage == null) {
            return;
        }
        Drawable drawable = mRecordImage.getDrawable();
        if (!(drawable instanceof AnimationDrawable)) {
            return;
        }

        AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
        if (hasFocus) {
            frameAnimation.start();
        } else {
            frameAnimation.stop();
        }
    }

    /**
     * Applies the saved map type, merges the device location into the own vehicle and, once the
     * map is ready, centres on the stored selection and redraws the info window and geozones.
     */
    private void updateMapData() {
        setMapSource(AppSettings.getMapType(this));
        updateCurrentUserVehicle();

        if (getMapListener() != null && getMapListener().isMapReady()) {
            getMapListener().showVehicle(AppSettings.getSelectedVehicleId(this));
            getMapListener().updateInfoWindow();
            getMapListener().updateGeozones();
        }
    }

    /**
     * Keeps mCurrentUserVehicle in step with the device location; refreshMyVehicle creates the
     * id-0 placeholder on the first location. When the account's vehicle (id above 0) is in
     * mVehicles, it becomes the own vehicle and gets the device location too, and if the
     * placeholder is also in the table its marker (id 0) is deleted so one own marker remains.
     */
    private void updateCurrentUserVehicle() {
        refreshMyVehicle();



        if (myUserVehicleId > 0) {
            for (Vehicle v : mVehicles.values()) {
                if (v.id != null && v.id == myUserVehicleId) {
                    mCurrentUserVehicle = v;
                    refreshMyVehicle();
                    break;
                }
            }

            if (mVehicles != null && mVehicles.containsKey(0) && mVehicles.containsKey(myUserVehicleId)) {
                Set<Integer> delIds = new HashSet<>();
                delIds.add(0); // user marker
                Message.obtain(mInternalHandler, MSG_DELETE_MARKERS, delIds).sendToTarget();
            }

            _iconUpdater.updateVehicle(mCurrentUserVehicle);
        }

        if (getMapListener() != null && getMapListener().isMapReady()) {
            getMapListener().updateMarker(mCurrentUserVehicle, true);
        }

    }

    /**
     * Does nothing until the updater has a location. The first one creates the placeholder; later
     * ones copy time, latitude, longitude and accuracy into whichever vehicle is current, with
     * accuracy cut to an int, so 12.8 becomes 12.
     */
    private void refreshMyVehicle() {
        if (      mCurrentUserPositionUpdater   == null ||
                  mCurrentUserPositionUpdater.getLocation() == null)
              return;

        if(mCurrentUserVehicle==null) {
            prepareUserVehicle();
            return;
        }
        mCurrentUserVehicle.posDate= new Date(mCurrentUserPositionUpdater.getLocation().getTime());
        mCurrentUserVehicle.lat= mCurrentUserPositionUpdater.getLocation().getLatitude();
        mCurrentUserVehicle.lng= mCurrentUserPositionUpdater.getLocation().getLongitude();
        mCurrentUserVehicle.radius = (int) mCurrentUserPositionUpdater.getLocation().getAccuracy();
    }

    /**
     * Builds the placeholder under id 0, marked online and named from the my_location string, and
     * puts it in mVehicles so the map draws it like any vehicle. The caller has already checked
     * that a location exists.
     */
    private void prepareUserVehicle() {
        mCurrentUserVehicle = new Vehicle();
        mCurrentUserVehicle.id = 0;
        mCurrentUserVehicle.onlineStatus = Vehicle.OnlineStatus.Online;
        mCurrentUserVehicle.name = getString(R.string.my_location);

        mVehicles.put(mCurrentUserVehicle.id, mCurrentUserVehicle);


        mCurrentUserVehicle.posDate= new Date(    mCurrentUserPositionUpdater.getLocation().getTime());
        mCurrentUserVehicle.lat    =              mCurrentUserPositionUpdater.getLocation().getLatitude();
        mCurrentUserVehicle.lng    =              mCurrentUserPositionUpdater.getLocation().getLongitude();
        mCurrentUserVehicle.radius = (int)        mCurrentUserPositionUpdater.getLocation().getAccuracy();

    }
    /**
     * Ties each position update from the updater to updateCurrentUserVehicle.
     */
    private void createUserPositionUpdater() {
        mCurrentUserPositionUpdater = new CurrentUserPositionUpdater(this) {
            @Override
            protected void onLocationUpdated() {
                updateCurrentUserVehicle();
            }
        };
    }

    /**
     * One handler for every map, geozone-colour and selected-vehicle button, chosen by view id;
     * the selected-vehicle actions return early while mSelectedVehicleId is -1.
     */
    @Override
    public void onClick(View view) {
        Resources resorces=MapActivity.this.getResources();
        switch (view.getId()) {

            case R.id.add_tracker:
                Intent intent = new Intent(this, NewVehicleActivity.class);
                // A stored id other than -1 is passed to the new-vehicle screen as vehicle_id.
                int vehicleRequiresSetupId = AppSettings.getVehicleRequiresSetupId();
                if (vehicleRequiresSetupId != -1) {
                    intent.putExtra("vehicle_id", vehicleRequiresSetupId);
                }
                startActivity(intent);
                hideAddingButtons();
                break;

            case R.id.add_circle:
                turnOnGeozoneNewMode();
                hideAddingButtons();
                break;

            case R.id.add_btn:
                if (_addingButtonsVisible) {
                    hideAddingButtons();
                } else {
                    showAddingButtons();
                }
                break;
            case R.id.my_location_image_btn:
                // With no location yet a toast says it is updating and the camera does not move.
                if (getMyLocation() == null) {
                    Toast.makeText(this, getString(R.string.updating_location), Toast.LENGTH_LONG).show();
                    return;
                }

                if (mCurrentUserVehicle == null) {
                    return;
                }

                if (getMapListener() != null) {
                    getMapListener().showMyLocation();
                    showMapButtons(false);
                }
                break;
            case R.id.show_labels_btn:
                // Flips the label setting (on when unset) and redraws every marker so the change
                // shows at once.
                AppSettings.setBooleanKey("show_object_labals", !AppSettings.getBooleanKey("show_object_labals", true));
                updateObjectIcons();
                updateBtnIcons();
                break;

            case R.id.show_pois_btn:
                AppSettings.setBooleanKey("show_pois", !AppSettings.getBooleanKey("show_pois", true));
                updateBtnIcons();
                if (getMapListener() != null && getMapListener().isMapReady()) {
                    getMapListener().updatePOIs();
                }
                break;

            case R.id.alert_btn:
                startActivity(new Intent(this, AlarmActivity.class));
                break;

            case R.id.recordImage:
                showDialogAboutTrackingInformation();
                break;
            case R.id.take_picture_btn:
                takePicture();
                break;

            case R.id.btn_object_share:
                if (mSelectedVehicleId == -1) {
                    return;
                }

                UiUtil.showObjectShareLinkDialog(this);
                break;

            case R.id.btn_object_command:
                if (mSelectedVehicleId == -1) {
                    return;
                }

                Vehicle v = mVehicles.get(mSelectedVehicleId);



                // For the user's own vehicle an unverified email opens settings with the email
                // dialog, and an inactive tariff opens the balance dialog; neither returns, so the
                // command list or alert dialog below also opens.
                if (v.isOwnVehicle) {
                    if (!AppSettings.isEmailVerified()) {
                        Intent intent1 = new Intent(this, SettingsActivity.class);
                        intent1.putExtra(SettingsActivity.BUNDLE_SHOW_EMAIL_DIALOG, true);
                        intent1.putExtra(SettingsActivity.BUNDLE_FOCUS_EMAIL_FIELD, false);
                        startActivity(intent1);
                    }
                    if (!v.isVehicleTariffActive()) {
                        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        UiUtil.createBalanceDialog(false, true, 0, this, this, layoutInflater);
                    }
                }

                if (v.isAddonCommands()) {
                    Intent intent1 = new Intent(this, CommandListActivity.class);
                    intent1.putExtra("vehicle_id", v.id);
                    startActivity(intent1);
                } else {
                    layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    App.getInstance().createAlertDialog(this, v, layoutInflater);

                }
                break;

            case R.id.btn_object_notifications:
                if (mSelectedVehicleId == -1) {
                    return;
                }

                Intent intent1 = new Intent(this, RuleListActivity.class);
                intent1.putExtra("vehicle_id", mSelectedVehicleId);
                startActivity(intent1);
                break;
            case R.id.btn_object_route:
                if (mSelectedVehicleId == -1) {
                    return;
                }

                Intent intent2 = new Intent(this, PathActivity.class);
                intent2.putExtra("vehicle_id", mSelectedVehicleId);
                startActivity(intent2);
                break;

            case R.id.btn_object_properties:
                if (mSelectedVehicleId == -1) {
                    return;
                }

                Intent intent4 = new Intent(this, VehicleActivity.class);
                intent4.putExtra("vehicle_id", mSelectedVehicleId);
                startActivity(intent4);
                break;

            case R.id.btn_object_navigate:
                if (mSelectedVehicleId == -1) {
                    return;
                }

                Vehicle vehicle = mVehicles.get(mSelectedVehicleId);

                App.getInstance().navigateToVehicle(getApplicationContext(), vehicle);
                break;

            case R.id.btn_object_refresh:
                break;

            case R.id.btn_object_message:
                if (mSelectedVehicleId == -1) {
                    return;
                }
                sendMessageToObject(mVehicles.get(mSelectedVehicleId));
                break;
            case R.id.btn_object_call:
                if (mSelectedVehicleId == -1) {
                    return;
                }
                makeACallToObject(mVehicles.get(mSelectedVehicleId));
                break;
            case R.id.color_black:
                // Each colour button sets the circle preview to the transparent shade and gives
                // the polygon editor both the solid and the transparent shade;
                // initGeozoneForAdding later saves the preview colour without its alpha.
                circleView.setColor(resorces.getColor(R.color.geozone_black_transparent));
                getMapListener().setPolygonGeozoneColor(resorces.getColor(R.color.geozone_black), resorces.getColor(R.color.geozone_black_transparent));
                break;
            case R.id.color_red:
                circleView.setColor(getResources().getColor(R.color.geozone_red_transparent));
                getMapListener().setPolygonGeozoneColor(resorces.getColor(R.color.geozone_red), resorces.getColor(R.color.geozone_red_transparent));
                break;
            case R.id.color_yellow:
                circleView.setColor(getResources().getColor(R.color.geozone_yellow_transparent));
                getMapListener().setPolygonGeozoneColor(resorces.getColor(R.color.geozone_yellow), resorces.getColor(R.color.geozone_yellow_transparent));
                break;
            case R.id.color_blue:
                circleView.setColor(getResources().getColor(R.color.geozone_blue_transparent));
                getMapListener().setPolygonGeozoneColor(resorces.getColor(R.color.geozone_blue), resorces.getColor(R.color.geozone_blue_transparent));
                break;
            case R.id.color_green:
                circleView.setColor(getResources().getColor(R.color.geozone_green_transparent));
                getMapListener().setPolygonGeozoneColor(resorces.getColor(R.color.geozone_green), resorces.getColor(R.color.geozone_green_transparent));
                break;
            default:
                break;
        }
    }

    /**
     * Request codes for the camera and gallery results handled in onActivityResult.
     */
    private final int TAKE_PICTURE_REQUEST = 777;
    private final int ACTIVITY_SELECT_IMAGE = 999;

    /**
     * Returns when the camera permission check fails. The chosen option is matched by its label
     * text, and a missing camera app is ignored without a message.
     */
    public void takePicture() {
        if (!UiUtil.checkCameraPermission(this))
            return;

        final CharSequence[] options = {getString(R.string.take_photo), getString(R.string.choose_from_gallery), getString(R.string.cancel)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_location_photo));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals(getString(R.string.take_photo))) {
                    try {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, TAKE_PICTURE_REQUEST);
                    } catch (ActivityNotFoundException anfe) {
                    }
                } else if (options[item].equals(getString(R.string.choose_from_gallery))) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, ACTIVITY_SELECT_IMAGE);
                } else if (options[item].equals(getString(R.string.cancel))) {
                    dialog.dismiss();
                }
            }


        });

        builder.create();
        builder.show();
    }

    private final int PIC_CROP = 888;

    /**
     * Turns a camera or gallery result into a Base64 string, stores it as a Photo message in the
     * tracker database and enqueues the upload worker. A result other than RESULT_OK is ignored;
     * an unreadable image, a failed conversion or a null string shows the photo_incorrect toast
     * and stores nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        Bitmap thumbnail = null;
        if (requestCode == TAKE_PICTURE_REQUEST) {
            // Without EXTRA_OUTPUT the camera app returns only a small bitmap in the "data" extra.
            thumbnail = (Bitmap) data.getExtras().get("data");

        } else if (requestCode == ACTIVITY_SELECT_IMAGE) {
            Uri selectedImage = data.getData();
            try {
                // Gallery images go through UiUtil's sampling and rotation helper before encoding.
                thumbnail = UiUtil.handleSamplingAndRotationBitmap(getContentResolver(), selectedImage);
            } catch (IOException e) {
                Toast.makeText(this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (thumbnail == null) {
            Toast.makeText(this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
            return;
        }

        String result = null;
        try {
            result = UiUtil.convertBitmapToBase64(thumbnail);
        } catch (Exception e) {
            Toast.makeText(this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }

        if (result == null) {
            Toast.makeText(this, R.string.photo_incorrect, Toast.LENGTH_LONG).show();
            return;
        }

        TrackerDatabaseHelper helper = TrackerDatabaseHelper.getInstance(this);
        helper.insert(new ApiMessages.Photo(result));
        Toast.makeText(this, getString(R.string.photo_saved), Toast.LENGTH_SHORT).show();

        sendTaskForWorkmanager();
    }

    /**
     * Enqueues a one-time TrackerServiceNew worker to process the stored photo; a failure to
     * enqueue is only logged.
     */
    private void sendTaskForWorkmanager() {
        try {
            OneTimeWorkRequest uploadWorkRequest =
                    new OneTimeWorkRequest.Builder(TrackerServiceNew.class)
                            .build();
            WorkManager.getInstance().enqueue(uploadWorkRequest);
        } catch (Exception e) {
            Log.e("WorkManager", e.getMessage());
        }
    }

    /**
     * Plain trackers get a direct SMS intent to their number. Smartphones other than the user's
     * own get a chooser, or a toast when none can be built; the user's own smartphone gets
     * nothing.
     */
    private void sendMessageToObject(Vehicle o) {
        if (!o.isSmartPhone()) {
            startActivity(App.getInstance().getSmsIntent(o.phone));
        } else {
            if (!o.isOwnVehicle) {
                Intent chooser = App.getInstance().getMakeSMSChooser(this, o.phone);
                if (chooser != null) {
                    startActivity(chooser);
                } else {
                    Toast.makeText(this, getString(R.string.need_sms_permission_and_msgs), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Plain trackers are called directly and need CALL_PHONE first; smartphones other than the
     * user's own get a chooser built from the number normalised by PhoneHelper, or a toast when
     * none can be built.
     */
    private void makeACallToObject(Vehicle o) {
        final String phone = PhoneHelper.getPhoneForIntent(o.phone);
        List<String> phones = new ArrayList<>();
        if (!o.isSmartPhone()) {
            if (!UiUtil.checkPermission(this, Manifest.permission.CALL_PHONE, R.string.need_phone_call_permission)) {
                return;
            }
            startActivity(App.getInstance().getCallIntent(o.phone));
        } else {
            if (!o.isOwnVehicle) {
                Intent chooser = App.getInstance().getMakeCallChooser(this, phone);
                if (chooser != null) {
                    startActivity(chooser);
                } else {
                    Toast.makeText(this, getString(R.string.need_phone_call_permission_and_msgs), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private String geozoneSaved = null;
    private boolean geozoneSent = false;

    /**
     * Copies the form and the map editor's state into a geozone. The colour keeps only its low 24
     * bits and is written as #RRGGBB, so a preview colour of 0x33FF8800 becomes "#FF8800". Points
     * and type come from the map fragment's editor.
     */
    private Geozone initGeozoneForAdding() {
        Geozone geozone = editingGeozone != null ? editingGeozone : new Geozone();
        geozone.setName(mGeozoneName.getText().toString());
        geozone.setDescription(mGeozoneDescription.getText().toString());
        geozone.setColor(String.format("#%06X", (0xFFFFFF & circleView.getCircleColor())));
        geozone.setPoints(getMapListener().getGeozonePoints());
        geozone.setType(getMapListener().getSelectedGeozoneType());
        return geozone;
    }

    /**
     * A running marker task is cancelled before a new one starts reading the fresh cursor.
     */
    public void updateMarkersAsync(Cursor cursor) {
        if (mUpdateMarkersTask != null && mUpdateMarkersTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUpdateMarkersTask.cancel(true);
        }

        mUpdateMarkersTask = new UpdateMarkersTask();
        mUpdateMarkersTask.execute(cursor);
    }

    /**
     * Each filter setting counts as on when unset, so a missing key shows that age band.
     */
    private boolean getFilter(String key) {
        return AppSettings.getBooleanKey(key, true);
    }

    @Override
    public void internetStatusChanged() {
        NetworkUtils.getInstance().isInternetAvailable();
    }

    /**
     * Routed through mInternalHandler so the map changes on the handler's thread; the vehicle id
     * travels in arg2 and the bitmap in obj.
     */
    @Override
    public void setSpecificMarkerIcon(Vehicle vehicle, Bitmap img) {
        Message msg = mInternalHandler.obtainMessage(MSG_UPDATE_SPECIFIC_ICON, 0, vehicle.id, img);
        mInternalHandler.sendMessage(msg);
    }

    @Override
    public void setDefaultMarkerIcon(Vehicle vehicle) {
        Message msg = mInternalHandler.obtainMessage(MSG_UPDATE_DEFAULT_ICON, 0, vehicle.id);
        mInternalHandler.sendMessage(msg);
    }

    /**
     * Built with the no-argument Handler constructor while the activity is constructed, so it uses
     * the main thread's looper; background code posts marker work here. Each map call checks that
     * the map fragment is attached, and the own-vehicle refresh checks inside
     * updateCurrentUserVehicle.
     */
    public Handler mInternalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_MARKER: {
                    Vehicle vehicle = (Vehicle) msg.obj;
                    if (vehicle == null) {
                        break;
                    }
                    if (getMapListener() != null) {
                        getMapListener().updateMarker(vehicle, true);
                    }
                    break;
                }
                case MSG_UPDATE_CURRENT_USER_VEHICLE:
                    updateCurrentUserVehicle();
                    break;

                case MSG_DELETE_MARKERS:
                    if (getMapListener() != null) {
                        getMapListener().deleteMarkers((Set<Integer>) msg.obj);
                    }
                    break;

                case MSG_UPDATE_SPECIFIC_ICON:
                    if (getMapListener() != null) {
                        getMapListener().setSpecificMarkerIcon(msg.arg2, (Bitmap) msg.obj);
                    }
                    break;
                case MSG_UPDATE_DEFAULT_ICON:
                    if (getMapListener() != null) {
                        getMapListener().setDefaultMarkerIcon(msg.arg2);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Rebuilds mVehicles from a vehicle cursor off the main thread and sends marker changes to
     * mInternalHandler. Each row falls into one age band by its last position time (up to 15 min,
     * 60 min, 180 min or a year) and is kept only if that band's filter is on. A position 40
     * minutes old gives x = 25 min and y = -20 min, so it lands in the 60-minute band and shows
     * when filter_60min_on is true. A vehicle with no position date gets the current time as its
     * age and falls outside every band.
     */
    private class UpdateMarkersTask extends AsyncTask<Cursor, Void, Void> {
        @Override
        protected Void doInBackground(Cursor... params) {
            // The filter settings are read once per run.
            boolean filter15min = getFilter("filter_15min_on");
            boolean filter60min = getFilter("filter_60min_on");
            boolean filter180min = getFilter("filter_180min_on");
            boolean filterLongAgo = getFilter("filter_longago_on");
            boolean filterNoData = getFilter("filter_nodata_on");

            for (Cursor cursor : params) {
                Set<Integer> updatedIds = new HashSet<>();
                Set<Integer> deletedIds = new HashSet<>();

                // The loader may deliver the same cursor again (onStart), so it is read from the start.
                if (!cursor.isClosed()) {
                    cursor.moveToPosition(-1);
                }
                try {
                    while (!cursor.isClosed() && cursor.moveToNext()) {
                        Vehicle vehicle = Vehicle.create(cursor);
                        long interval = System.currentTimeMillis() - (vehicle.posDate != null ? vehicle.posDate.getTime() : 0);

                        final long fifteen_mins = 15 * 60 * 1000, sixty_mins = 3600 * 1000;
                        final long three_hours = 10800 * 1000, year = 365L * 24 * 3600 * 1000;

                        long x = interval - fifteen_mins;
                        long y = interval - sixty_mins;
                        long z = interval - three_hours;
                        long k = interval - year;

                        boolean boolX = x <= 0 && filter15min;                         /* < 15 min */
                        boolean boolY = !boolX && y <= 0 && x > 0 && filter60min;      /* < 60 min */
                        boolean boolZ = !boolY && z <= 0 && y > 0 && filter180min;     /* < 180 min */
                        boolean boolH = !boolZ && k <= 0 && z > 0 && filterLongAgo;    /* < 1 year */
                        boolean boolG = !boolH && false && filterNoData;               /* No data */

                        //Фильтруем
                        if (boolX || boolY || boolZ || boolH || boolG) {
                            updatedIds.add(vehicle.id);
                            // Only a vehicle whose data differs from the stored copy is replaced,
                            // redrawn and passed to the icon updater.
                            if (!vehicle.equals(mVehicles.get(vehicle.id))) {
                                mVehicles.put(vehicle.id, vehicle);
                                Message.obtain(mInternalHandler, MSG_UPDATE_MARKER, vehicle).sendToTarget();
                                _iconUpdater.updateVehicle(vehicle);
                            }
                        } else {
                            // A vehicle that fails the filters leaves the table, and its id joins
                            // one batched delete message.
                            deletedIds.add(vehicle.id);
                            mVehicles.remove(vehicle.id);
                        }
                    }
                } finally {
                    // The cursor belongs to the loader, which closes it.
                }

                updatedIds = new HashSet<>();
                updatedIds.removeAll(deletedIds);
                if (deletedIds.size() > 0) {
                    Message.obtain(mInternalHandler, MSG_DELETE_MARKERS, deletedIds).sendToTarget();
                }
            }

            // After the pass the own vehicle is merged again on the main thread, since the table
            // may now hold the account's vehicle.
            Message.obtain(mInternalHandler, MSG_UPDATE_CURRENT_USER_VEHICLE).sendToTarget();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Registers a receiver for two actions and keeps it in receiver so onStop can unregister it.
     * "tracking_type_changed" refreshes the tracker views; GET_TRACKING_MODE parses the
     * TrackerMode extra with TrackingModeHelper, hands it to the tracking-mode controller and
     * redraws the own marker icon.
     */
    private void createCommonReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("tracking_type_changed");
        filter.addAction("ru.dalbeza.project1.GET_TRACKING_MODE");
        registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("tracking_type_changed".equals(action)) {
                    updateTrackerViewState();
                }

                else if ("ru.dalbeza.project1.GET_TRACKING_MODE".equals(action)) {
                    String trackingMode = intent.getStringExtra("TrackerMode");
                    _trackingModeController.onTrackingModeChanged(TrackingModeHelper.fromString(trackingMode));
                    if (getMapListener() != null) {
                        getMapListener().updateMyMarkerIcon();
                    }
                }
            }
        }, filter);
    }

    /**
     * Shows one dialog for the first active tracking type in the order somebody, schedule,
     * manually; with none active it shows nothing.
     */
    public void showDialogAboutTrackingInformation() {
        boolean argTracked_by_somebody = TrackerSettings.getTrackingType(this, "tracked_by_somebody");
        boolean argTracked_by_schedule = TrackerSettings.getTrackingType(this, "tracked_by_schedule");
        boolean argTracked_by_manualy = TrackerSettings.getTrackingType(this, "tracked_by_manually");

        if (argTracked_by_somebody) {
            showTrackedBySomebodyDialog();
            return;
        }

        if (argTracked_by_schedule) {
            showTrackedByScheduleDialog();
            return;
        }

        if (argTracked_by_manualy) {
            showTrackedByManuallyDialog();
            return;
        }
    }

    /**
     * True when tracking was started by somebody else or by a schedule; manual tracking does not
     * count.
     */
    public boolean isTrackerRunningAutomatically() {
        boolean argTracked_by_somebody = TrackerSettings.getTrackingType(this, "tracked_by_somebody");
        boolean argTracked_by_schedule = TrackerSettings.getTrackingType(this, "tracked_by_schedule");
        return argTracked_by_somebody || argTracked_by_schedule;
    }

    /**
     * Asks TrackerService for the current tracking mode only when fine location is granted.
     */
    private void checkStartTracker() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        TrackerService.requestTrackingMode(this);
    }

    /**
     * Refreshes the mode chooser icon; while tracking by alarm the alarm button is disabled with
     * dark grey text, otherwise it is enabled in red. The record indicator is then hidden with
     * GONE.
     */
    private void updateTrackerViewState() {
        _trackingModeController.updateChooserIcon();

        boolean trackingByAlarm = TrackerSettings.getTrackingType(getApplicationContext(), "tracked_by_alarm");
        findViewById(R.id.alert_btn).setEnabled(!trackingByAlarm);
        ((Button) findViewById(R.id.alert_btn)).setTextColor(trackingByAlarm
                ? getResources().getColor(R.color.gray_dark)
                : getResources().getColor(R.color.battery_red));
        mRecordImage.setVisibility(View.GONE);
    }

//add geozone
    private void showGeozoneEditor(String type) {

        // Opens the geozone form for the given type: the circle preview only for Circle, and the
        // map editor switched to that type. General map buttons, add buttons, the status line and
        // the tracking-mode UI are hidden, and the name and description are cleared.
        if (type.equals("Circle")) {
            findViewById(R.id.circle_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.circle_container).setVisibility(View.GONE);
        }
        getMapListener().setSelectedGeozoneType(type);
        findViewById(R.id.geozone_info).setVisibility(View.VISIBLE);

        hideAddingButtons();
        super.hideMapButtons();
        showObjectUpdateListStatus(false);
        mGeozoneName.setText("");
        mGeozoneDescription.setText("");
        _trackingModeController.hideUI();
    }

    /**
     * Acts only while the status setting is on, so a status line turned off in settings stays
     * hidden after editing.
     */
    private void showObjectUpdateListStatus(boolean b) {
        if (AppSettings.getBooleanKey("obj_request_status", true)) {
            if (b) {
                _objectUpdateListStatus.setVisibility(View.VISIBLE);
            } else {
                _objectUpdateListStatus.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Does nothing when the add buttons are turned off in settings; otherwise rotates add_btn by
     * 45 degrees and shows the sub-buttons, both of which hideAddingButtons reverses.
     */
    private void showAddingButtons() {
        // if no buttons on screen
        if (!AppSettings.getBooleanKey("add_buttons_on_map", true)) {
            return;
        }

        _addingButtonsVisible = true;
        findViewById(R.id.add_btn).setRotation(45);
        for (Integer id : _addingButtonIds) {
            findViewById(id).setVisibility(View.VISIBLE);
        }
    }

    private void hideAddingButtons() {
        _addingButtonsVisible = false;
        findViewById(R.id.add_btn).setRotation(0);
        for (Integer id : _addingButtonIds) {
            findViewById(id).setVisibility(View.INVISIBLE);
        }
    }
    //CIRCLE type editing
    private void showGeozoneEditor() {
        showGeozoneEditor("Circle");
    }

    /**
     * Reverses showGeozoneEditor: the map editor type becomes "none" and the general buttons,
     * tracking-mode UI and status line return.
     */
    private void hideGeozoneEditor() {
        findViewById(R.id.circle_container).setVisibility(View.GONE);
        getMapListener().setSelectedGeozoneType("none");
        findViewById(R.id.geozone_info).setVisibility(View.GONE);
        super.showMapButtons();
        _trackingModeController.showUI();
        showObjectUpdateListStatus(true);
    }

    /**
     * Back released while the geozone action mode is open closes that mode and is consumed, so the
     * activity stays open.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (actionMode != null && (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)) {
            hideActionMode();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private ActionMode.Callback _actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.geozone_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Polygons need at least three points; otherwise a toast explains and the mode stays
            // open. An accepted geozone is stored in mGeozoneCache and loader 16 sends it.
            if (item.getItemId() == R.id.actionGeozoneAccept) {
                if (getMapListener().getSelectedGeozoneType().equals("Polygon") && getMapListener().getGeozonePoints().size() < 3) {
                    Toast.makeText(MapActivity.this, getString(R.string.geozone_must_contains_three_points), Toast.LENGTH_SHORT).show();
                    return false;
                }
                mGeozoneCache = initGeozoneForAdding();
                getSupportLoaderManager().restartLoader(16, null, MapActivity.this);
            }
            // The action mode stays open after an accept; it closes when handleAddingGeozoneData
            // finishes it or the user leaves it.
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends. Unless geozoneSent is set, the map redraws the stored
            // geozones and moves the camera, dropping the unsaved shape; all edit state is then
            // reset and the keyboard hidden for both fields.
            hideGeozoneEditor();
            if (!geozoneSent) {
                getMapListener().updateGeozones();
                getMapListener().moveCameraToLastPoint();
            }
            geozoneSent = false;
            actionMode = null;
            editingGeozone = null;
            UiUtil.hideKeyboard(MapActivity.this, mGeozoneName);
            UiUtil.hideKeyboard(MapActivity.this, mGeozoneDescription);
        }
    };

    /**
     * Only one geozone action mode may exist, so an active one is kept and refreshed instead of
     * starting another.
     */
    private void showActionMode() {
        // Starting a support action mode calls _actionModeCallback.onCreateActionMode, which
        // inflates the accept menu.
        if (actionMode == null) {
            actionMode = startSupportActionMode(_actionModeCallback);
        } else {
            actionMode.invalidate();
        }
    }

    private void hideActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Shown only when fine location and READ_SMS are both granted, the "show next time" setting is
     * on, Google Play services are available and the launch intent carries no
     * firebase_intent_vehicle_id extra.
     */
    public void showWelcomeDialog() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (!AppSettings.getBooleanKey("welcome_dialog_show_next_time", true)) {
            return;

        } else if (!UiUtil.isGooglePlayServicesAvailable()) {
            return;

        } else if (getIntent().getExtras() != null && getIntent().hasExtra("firebase_intent_vehicle_id")) {
            return;
        }

        UiUtil.showWelcomeDialog(MapActivity.this);

    }

    /**
     * Results for the two local request codes need no handling here; any other code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case READ_CONTACTS_PERMISSIONS_REQUEST:
            case LOCATION_PERMISSIONS_REQUEST:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public Vehicle getMyVehicle() {
        return mCurrentUserVehicle;
    }

    @Override
    public int getSelectedVehicleId() {
        return mSelectedVehicleId;
    }

    @Override
    public int getUserVehicleId() {
        return myUserVehicleId;
    }

    /**
     * Returns the live table itself, so callers see later changes made by UpdateMarkersTask.
     */
    @Override
    public Map<Integer, Vehicle> getVehicles() {
        return mVehicles;
    }

    /**
     * Replaces the own vehicle without touching mVehicles.
     */
    @Override
    public void setMyVehicle(Vehicle mCurrentUserVehicle) {
        this.mCurrentUserVehicle = mCurrentUserVehicle;
    }
}
