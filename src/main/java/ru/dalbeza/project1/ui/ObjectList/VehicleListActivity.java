/*
 * Drives the home screen: the map fragment is added once to ll_container and kept, while the
 * vehicle and geozone lists are swapped into fragment_container over it; setMapMode picks the
 * visible one and stores the choice in AppSettings. Vehicles arrive from a CursorLoader and are
 * diffed into mVehicles, and each change becomes a marker update on the map listener. History,
 * video and the geozone editor are modes held in static flags and fields, and all of them end when
 * the lists are shown. Each loader id selects both the loader built and its result's handler, so
 * the fields a loader reads are set before it is restarted.
 */
package ru.dalbeza.project1.ui.ObjectList;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.CurrentUserPositionUpdater;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.loader.GeozoneLoader;
import ru.dalbeza.project1.controller.loader.LastRoughDailyRunsLoader;
import ru.dalbeza.project1.controller.loader.ObjectShareLinkLoader;
import ru.dalbeza.project1.controller.loader.PathLoader;
import ru.dalbeza.project1.controller.loader.PaymentLoader;
import ru.dalbeza.project1.controller.loader.UserDetailsLoader;
import ru.dalbeza.project1.controller.loader.VehicleAttributesLoader;
import ru.dalbeza.project1.database.DBContentProvider;
import ru.dalbeza.project1.database.DatabaseHelper;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Attribute;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.TrackingMode;
import ru.dalbeza.project1.models.UserDetails;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.history.HistoryArray;
import ru.dalbeza.project1.models.history.HistoryDayTotal;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;
import ru.dalbeza.project1.models.history.HistoryTrip;
import ru.dalbeza.project1.tracker.TrackerSettings;
import ru.dalbeza.project1.ui.BaseMapActivity;
import ru.dalbeza.project1.ui.FragmentCreatedListener;
import ru.dalbeza.project1.ui.UIConstantsVariables;
import ru.dalbeza.project1.ui.account.NotificationActivity;
import ru.dalbeza.project1.ui.account.SettingsActivity;
import ru.dalbeza.project1.ui.account.SignUpActivity;
import ru.dalbeza.project1.ui.controls.DayWithRunPicker;
import ru.dalbeza.project1.ui.dialogs.CustomDialog;
import ru.dalbeza.project1.ui.dialogs.TrackedBySomebodyDialog;
import ru.dalbeza.project1.ui.dialogs.WelcomeDialog;
import ru.dalbeza.project1.ui.geozone.GeozoneListFragment;
import ru.dalbeza.project1.ui.map.GoogleMapFragmentVL;
import ru.dalbeza.project1.ui.map.MapDataListener;
import ru.dalbeza.project1.ui.map.MapUtils;
import ru.dalbeza.project1.ui.object.TariffActivity;
import ru.dalbeza.project1.ui.object.VehicleActivity;
import ru.dalbeza.project1.ui.object.cmsv6.archive.ArchiveView;
import ru.dalbeza.project1.ui.object.cmsv6.online.OnlineView;
import ru.dalbeza.project1.ui.object.history.DrawViewGraphicsBase;
import ru.dalbeza.project1.ui.object.history.DrawViewGraphicsFactory;
import ru.dalbeza.project1.ui.object.newtracker.NewVehicleActivity;
import ru.dalbeza.project1.ui.softtracker.AlarmActivity;
import ru.dalbeza.project1.ui.softtracker.TrackerIntervalListActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;

/**
 * Home screen. The map with the vehicles, geozones and points of interest, and under it the
 * vehicle and geozone lists on two tabs; the central bottom button switches between the map and
 * the lists. On the map a selected vehicle offers its history (day strip, track, trips and
 * charts), commands and DVR video, and geozones are drawn and edited.
 */
public class VehicleListActivity extends BaseMapActivity implements MapDataListener,
        LoaderManager.LoaderCallbacks, View.OnClickListener, FragmentCreatedListener,
        ActionBar.TabListener, DrawViewGraphicsBase.HistoryProgressSet,
        DayWithRunPicker.DateWithRunPickerListener {

    /**
     * Loader ids, as the older map and path screens numbered them.
     */
    private static final int LOADER_VEHICLES = 0;
    /**
     * The numbers only need to differ from each other; onCreateLoader and onLoadFinished switch on
     * them, and the vehicle list's own loader 52 is restarted in this activity's LoaderManager as
     * well.
     */
    private static final int LOADER_ATTRIBUTES = 2;
    private static final int LOADER_ADD_GEOZONE = 16;
    private static final int LOADER_SHARE_LINK = 28;
    private static final int LOADER_USER_DETAILS = 144;
    private static final int LOADER_HISTORY = 151;
    private static final int LOADER_PAYMENT = 160;
    private static final int LOADER_DAY_RUNS = 164;
    /**
     * 2 × 60 × 1000 = 120 000 ms. Each geozone or POI answer schedules the next load with this
     * delay, so both lists reload every two minutes after the first immediate load.
     */
    private static final int LOAD_GEOZONES_DELAY = 2 * 60 * 1000;
    /**
     * Tag under which onCreate looks for a map fragment restored with the activity, so that a
     * second map is never added on re-creation.
     */
    private static final String MAP_FRAGMENT_TAG = "osm_and_google_map_fragment_vl";

    /**
     * Being static, these flags outlive one instance of the screen, which is why onCreate clears
     * all three; showVehicleButtons, onLoadFinished and exitVideo read them to know which mode is
     * active.
     */
    public static boolean historyMode;
    public static boolean videoOnlineMode;
    public static boolean videoArchiveMode;

    /**
     * Display size in pixels, read once in onCreate; addGraphic uses the width for every chart and
     * drawGraphics divides the height to size them.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Action bar height from the theme plus the status bar height when that dimension exists;
     * paddingForRoute is 50 dp in pixels.
     */
    public int sysToolbarHeight;
    public int paddingForRoute;
    /**
     * Built by handleHistory from a non-empty answer and set back to null by clearHistory;
     * showTrip, setHistoryProgress and onDateSelected do nothing with it while it is null.
     */
    public HistoryArray historyMainArray;
    /**
     * The period of the history asked for; null while no history is shown.
     */
    public Calendar requestedFromServerCalendarStart;
    /**
     * End of the requested period; loadHistory cuts it to the current time, so it never lies in
     * the future.
     */
    public Calendar requestedFromServerCalendarStop;
    /**
     * Replaced by a new instance at every archive start, so recordings of an earlier start are not
     * kept.
     */
    public ArchiveView mVideoArchiveView;
    /**
     * Set by the vehicle list's "history" item: the next switch to the map opens the history of
     * the selected vehicle.
     */
    public boolean showPathForVehicleFromObjectListContextMenu;

    /**
     * Last version of each vehicle drawn on the map, keyed by vehicle id. updateMarkers compares
     * new rows with it, and getVehicles hands out this same map, so a concurrent map lets it be
     * read while it is updated.
     */
    private final Map<Integer, Vehicle> mVehicles = new ConcurrentHashMap<>();
    /**
     * -1 means no vehicle is selected. It mirrors the id in AppSettings and is read from there
     * again in onStart and updateMapData.
     */
    private int mSelectedVehicleId = -1;
    /**
     * The vehicle whose id equals Account.getVehicleId(); null until updateMarkers meets that row
     * or setMyVehicle sets it.
     */
    private Vehicle mCurrentUserVehicle;
    /**
     * Started in onStart and stopped in onStop; its fixes move the user's own marker.
     */
    private CurrentUserPositionUpdater mCurrentUserPositionUpdater;
    /**
     * Created on first use by getApiServiceConnection and reused for every bind and unbind.
     */
    private ApiServiceConnection mApiServiceConnection;
    private BroadcastReceiver mReceiver;
    /**
     * True while the lists are hidden and the map is in front; setMapMode is the only method that
     * changes it.
     */
    private boolean mMapShown;
    /**
     * Set when the user details loader is restarted in onCreate and cleared by the first result
     * handled, so the email flag and welcome dialog are handled once per creation.
     */
    private boolean mUserDetailsRequested;
    private OnlineView mVideoOnlineView;

    /**
     * Non-null exactly while the geozone editor's action mode is open; onDestroyActionMode sets it
     * back to null.
     */
    private ActionMode mActionMode;
    /**
     * The geozone being edited; null while a new one is drawn.
     */
    private Geozone mEditingGeozone;
    /**
     * The geozone sent by LOADER_ADD_GEOZONE; handleAddingGeozoneData also reads its display name
     * for the saved message.
     */
    private Geozone mGeozoneCache;
    /**
     * Opaque ARGB colour chosen in the editor; initGeozoneForAdding writes it as text into the
     * geozone.
     */
    private int mGeozoneColor;
    /**
     * Saved message waiting until the reloaded geozones arrive; onGeozonesLoaded shows it and sets
     * it back to null.
     */
    private String mGeozoneSaved;
    /**
     * True after a successful save, so onDestroyActionMode skips redrawing the old geozones; reset
     * there for the next editor.
     */
    private boolean mGeozoneSent;

    /**
     * Vehicle whose history or video archive is shown. The attribute, history and day-run loaders
     * read its id, so it is set before any of them is restarted.
     */
    private Vehicle mHistoryVehicle;
    /**
     * Null until the attribute loader answers; handleHistory uses an empty map in its place.
     */
    private Map<String, Attribute> mAttributes;
    private DayWithRunPicker mHistoryPicker;
    private LinearLayout mGraphsContainer;
    /**
     * Holds the same charts as mGraphsContainer, in the same order, so every chart can be moved
     * together.
     */
    private final List<DrawViewGraphicsBase> mGraphs = new ArrayList<>();
    /**
     * -1 before any trip is stepped to, so the first step of either direction lands on trip 0.
     */
    private int mSelectedTrip = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new screen starts outside every mode, whatever an earlier instance left in the static
        // flags.
        historyMode = false;
        videoOnlineMode = false;
        videoArchiveMode = false;
        setContentView(R.layout.a_vehicle_list);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Padding kept around a drawn route, 50 dp converted to pixels for this display.
        paddingForRoute = (int) UiUtil.convertDpToPixel(50, this);
        TypedValue actionBarSize = new TypedValue();
        // When the theme has no action bar size the height stays 0 and only the status bar is
        // added.
        if (getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, actionBarSize, true)) {
            sysToolbarHeight = TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics());
        }
        // getIdentifier returns 0 when the platform has no such dimension, so the height is then
        // left as it is.
        int statusBar = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBar > 0) sysToolbarHeight += getResources().getDimensionPixelSize(statusBar);

        // Every id here is dispatched by onClick; each must exist in a_vehicle_list because
        // findViewById is used without a null check.
        int[] buttons = {R.id.btn_object_list, R.id.btn_map_sat_or_scheme, R.id.btn_map_traffic,
                R.id.btn_map_show_obj_names, R.id.btn_map_show_poi, R.id.btn_map_settings, R.id.btn_notifications,
                R.id.btn_user_tracking_mode, R.id.btn_sos, R.id.btn_object_route, R.id.btn_object_command,
                R.id.btn_object_properties, R.id.btn_video_online, R.id.btn_video_arch, R.id.btn_edit,
                R.id.btn_exit_history, R.id.btn_choose_time_mode, R.id.btn_obj_prev, R.id.btn_obj_next,
                R.id.btn_graphs_trips, R.id.geozone_type, R.id.color_black, R.id.color_red, R.id.color_yellow,
                R.id.color_blue, R.id.color_green};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
        mHistoryPicker = findViewById(R.id.history_date_picker_with_runs_new);
        mGraphsContainer = findViewById(R.id.ll_block_sensors);
        // Both video views get the activity's private preferences.
        mVideoOnlineView = new OnlineView(this, getPreferences(MODE_PRIVATE));
        mVideoArchiveView = new ArchiveView(this, getPreferences(MODE_PRIVATE));

        // Each new phone fix redraws the user's own vehicle marker; nothing happens until that
        // vehicle is known and the map listener exists.
        mCurrentUserPositionUpdater = new CurrentUserPositionUpdater(this) {
            @Override
            protected void onLocationUpdated() {
                if (mCurrentUserVehicle != null && getMapListener() != null) {
                    getMapListener().updateMarker(mCurrentUserVehicle, true);
                }
            }
        };

        // The map fragment lives in ll_container for the whole life of the screen; the lists
        // cover it when shown.
        FragmentManager fm = getSupportFragmentManager();
        // After re-creation the fragment manager restores the map under its tag, so it is added
        // only when absent.
        if (fm.findFragmentByTag(MAP_FRAGMENT_TAG) == null) {
            fm.beginTransaction().add(R.id.ll_container, new GoogleMapFragmentVL(), MAP_FRAGMENT_TAG).commit();
        }

        // The stored screen is read before the tabs store theirs.
        int lastScreen = AppSettings.getCurrentVehicleListFragment(this);
        // Adding a tab with selected true calls onTabSelected at once; mMapShown is still false
        // here, so that call writes the list tab into the settings and puts its fragment into
        // fragment_container.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // A stored map screen counts as the vehicle tab, since only the geozone list selects the
        // second tab.
        boolean geozones = lastScreen == AppSettings.VL_GEOZONE_LIST_FRAGMENT;
        actionBar.addTab(actionBar.newTab().setText(R.string.vehicles).setTabListener(this), !geozones);
        actionBar.addTab(actionBar.newTab().setText(R.string.geozones).setTabListener(this), geozones);

        // Read before setMapMode, so a vehicle named by a notification forces the map.
        readVehicleExtra(getIntent());
        // A selected vehicle is shown on the map; otherwise the screen opens where it was left.
        setMapMode(lastScreen == AppSettings.VL_MAP_FRAGMENT || AppSettings.getSelectedVehicleId(this) != -1);

        // An account signed in without a login has to confirm its phone first.
        if (Account.isSignIn() && !Account.isFullSignIn()) {
            // finish and return skip the permission check and the loaders of this screen.
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("need_confirm_phone", true);
            startActivity(intent);
            finish();
            return;
        }
        UiUtil.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.need_location_permission, true, false);
        // initLoader keeps the data of a loader already running, while the user details are always
        // loaded anew by restartLoader.
        LoaderManager.getInstance(this).initLoader(LOADER_VEHICLES, null, this);
        // The user details decide whether the email is verified; the welcome dialog follows them
        // once per start of the screen.
        mUserDetailsRequested = true;
        LoaderManager.getInstance(this).restartLoader(LOADER_USER_DETAILS, null, this);
    }

    /**
     * A notification names its vehicle in the extra; that vehicle becomes the selected one.
     */
    private void readVehicleExtra(Intent intent) {
        // Only an intent carrying the extra changes the selection; getIntExtra's -1 default clears
        // it.
        if (intent.hasExtra("firebase_intent_vehicle_id")) {
            AppSettings.setSelectedVehicleId(this, intent.getIntExtra("firebase_intent_vehicle_id", -1));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which showWelcomeDialog reads for the
        // same extra.
        setIntent(intent);
        readVehicleExtra(intent);
        // Without a selected vehicle the screen stays as it is.
        if (AppSettings.getSelectedVehicleId(this) == -1) return;
        // On the map the selection is redrawn at once; on the lists the central button's path
        // switches to the map and redraws it there.
        if (mMapShown) updateMapData();
        else centralNavBarBottomButtonClick();
    }

    @Override
    protected void onStart() {
        // Read before super.onStart, so the id is already current when the attached fragments
        // start.
        mSelectedVehicleId = AppSettings.getSelectedVehicleId(this);
        super.onStart();
        // Binding triggers onServiceConnected, which loads the geozones and POIs at once.
        getApiServiceConnection().bindService();
        mCurrentUserPositionUpdater.start();
        // A new receiver at every start, paired with the unregister in onStop; either broadcast
        // action refreshes the mode icons and the unread counter.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBtnIcons();
                updateMessageCounter();
            }
        };
        IntentFilter filter = new IntentFilter("ru.dalbeza.project1.NOTIFICATION_WRITTEN");
        filter.addAction("tracker_mode_changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        // Refreshed now because broadcasts sent while the screen was stopped were not received.
        updateMessageCounter();
        applyUIsettings();
    }

    @Override
    protected void onStop() {
        // Undoes onStart in reverse order.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mCurrentUserPositionUpdater.stop();
        getApiServiceConnection().unbindService();
        super.onStop();
    }

    //********************************************************************************************* MAP AND LISTS

    /**
     * The central bottom button: switches from the lists to the map and back. On the way to the
     * map the selected vehicle and any geozone request stored by the lists are shown.
     */
    public void centralNavBarBottomButtonClick() {
        // Toggles the screen; the selected vehicle and geozones are shown only on the way to the
        // map.
        setMapMode(!mMapShown);
        if (!mMapShown) return;
        updateMapData();
        // The flag is consumed once, so a later switch to the map does not reopen the history.
        if (showPathForVehicleFromObjectListContextMenu) {
            showPathForVehicleFromObjectListContextMenu = false;
            startHistoryMode();
        }
    }

    private void setMapMode(boolean map) {
        // The lists live in fragment_container over the map, so hiding that container shows the
        // map.
        mMapShown = map;
        findViewById(R.id.fragment_container).setVisibility(map ? View.GONE : View.VISIBLE);
        ((ImageView) findViewById(R.id.btn_object_list)).setImageResource(map ? R.drawable.btn_objects : R.drawable.btn_map_new);
        if (map) {
            // The tabs belong only to the lists, so the action bar is hidden on the map.
            getSupportActionBar().hide();
            AppSettings.setCurrentVehicleListFragment(this, AppSettings.VL_MAP_FRAGMENT);
            return;
        }
        getSupportActionBar().show();
        // Finishing the action mode runs onDestroyActionMode, which closes the geozone editor.
        if (mActionMode != null) mActionMode.finish();
        // Leaving the map ends history and video, so the map never keeps a mode the user cannot
        // see.
        exitHistoryMode();
        exitVideo();
        // Tab index 1 is stored as the geozone list; any other index as the vehicle list.
        AppSettings.setCurrentVehicleListFragment(this, getSupportActionBar().getSelectedNavigationIndex() == 1
                ? AppSettings.VL_GEOZONE_LIST_FRAGMENT : AppSettings.VL_VEHICLE_LIST_FRAGMENT);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Position 1 is the geozone tab, matching the order the tabs are added in onCreate.
        boolean geozones = tab.getPosition() == 1;
        // On the map the stored screen stays the map; the tab is only remembered for the lists.
        if (!mMapShown) {
            AppSettings.setCurrentVehicleListFragment(this, geozones
                    ? AppSettings.VL_GEOZONE_LIST_FRAGMENT : AppSettings.VL_VEHICLE_LIST_FRAGMENT);
        }
        // A new fragment each time; the transaction is committed by the action bar after this
        // callback returns.
        fragmentTransaction.replace(R.id.fragment_container, geozones ? new GeozoneListFragment() : new VehicleListFragment());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * "Add" of the vehicle list (which also forwards it here) creates a group or adds a tracker,
     * opening the one that waits for its setup if there is one. The geozone list handles its own
     * "add".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the vehicle tab's "add" is handled here; the geozone tab's item and every other
        // item go to the superclass.
        if (item.getItemId() == R.id.action_add && getSupportActionBar().getSelectedNavigationIndex() == 0) {
            CustomDialog dialog = UiUtil.createCustomDialog(this);
            // The positive button creates a group; the negative one adds a tracker.
            dialog.setPositiveButton(getString(R.string.create_group), (cd, id) -> {
                cd.dismiss();
                createNewGroupDialog();
            });
            dialog.setNegativeButton(getString(R.string.create_tracker), (cd, id) -> {
                // The listener acts only when called for the negative button.
                if (id != CustomDialog.BUTTON_NEGATIVE) return;
                cd.dismiss();
                Intent intent = new Intent(this, NewVehicleActivity.class);
                // -1 means no vehicle waits for its setup; otherwise its id is passed so
                // NewVehicleActivity continues with that vehicle.
                int vehicleRequiresSetupId = AppSettings.getVehicleRequiresSetupId();
                if (vehicleRequiresSetupId != -1) {
                    intent.putExtra("vehicle_id", vehicleRequiresSetupId);
                }
                startActivity(intent);
            });
            // The second button is made visible explicitly, so both choices are offered.
            dialog.setNegativeButtonVisible(true);
            dialog.setMessage(getString(R.string.create));
            dialog.show(getSupportFragmentManager(), "custom_dialog_fragment");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The vehicle list creates the group with the name typed (its loader 52) and shows it when
     * the vehicles are next loaded.
     */
    private void createNewGroupDialog() {
        final EditText input = new EditText(this);
        LinearLayout layout = new LinearLayout(this);
        // 6 dp above and 20 dp on both sides, no padding below, around the name field.
        int vPadding = (int) UiUtil.convertDpToPixel(6, this);
        int hPadding = (int) UiUtil.convertDpToPixel(20, this);
        layout.setPadding(hPadding, vPadding, hPadding, 0);
        layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.enter_group_name)
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create, (d, which) -> {
                    String name = input.getText().toString();
                    // An empty name, or lists that do not show the vehicle list, create nothing.
                    if ("".equals(name) || !(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof VehicleListFragment)) return;
                    VehicleListFragment list = (VehicleListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    Bundle bundle = new Bundle();
                    bundle.putString("group_name", name);
                    // The fragment is passed as the callbacks, so it builds and handles loader 52
                    // itself with the name under "group_name".
                    LoaderManager.getInstance(this).restartLoader(52, bundle, list);
                })
                .show();
    }

    private void updateMapData() {
        // The map source follows the type stored in the settings.
        setMapSource(AppSettings.getMapType(this));
        mSelectedVehicleId = AppSettings.getSelectedVehicleId(this);
        // Until the map is ready only the vehicle buttons are refreshed.
        if (getMapListener() != null && getMapListener().isMapReady()) {
            getMapListener().showVehicle(mSelectedVehicleId);
            getMapListener().updateGeozones();
            getMapListener().updatePOIs();
        }
        showVehicleButtons();
    }

    @Override
    public void onFragmentCreated() {
        // The markers are drawn anew on the new map.
        mVehicles.clear();
        // After the cache is cleared every row differs from it, so the restarted loader draws a
        // marker for every vehicle on the new map.
        LoaderManager.getInstance(this).restartLoader(LOADER_VEHICLES, null, this);
        updateMapData();
    }

    /**
     * Adds or moves the marker of every vehicle that changed and removes those that are gone.
     */
    private void updateMarkers(Cursor cursor) {
        // Starts with every known id; each id met in the cursor is removed, so what remains are
        // vehicles that are gone. Cache {1, 2, 3} and rows {2, 3, 4} leave {1} to delete and add
        // 4.
        Set<Integer> deletedIds = new HashSet<>(mVehicles.keySet());
        // The same cursor can be delivered again after it was read to the end, so it is rewound
        // first.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Vehicle vehicle = Vehicle.create(cursor);
            deletedIds.remove(vehicle.id);
            // The user's own vehicle is refreshed even when unchanged, since the check below skips
            // unchanged rows.
            if (vehicle.id == Account.getVehicleId()) mCurrentUserVehicle = vehicle;
            // A row equal to the cached vehicle needs no new marker.
            if (vehicle.equals(mVehicles.get(vehicle.id))) continue;
            mVehicles.put(vehicle.id, vehicle);
            if (getMapListener() != null) getMapListener().updateMarker(vehicle, true);
        }
        // Markers go first, then the cache, so both lose the same ids.
        if (getMapListener() != null) getMapListener().deleteMarkers(deletedIds);
        mVehicles.keySet().removeAll(deletedIds);
        showVehicleButtons();
    }

    /**
     * The selected vehicle's buttons show what its rights allow; during video they stay to end it.
     */
    private void showVehicleButtons() {
        Vehicle v = getSelectedVehicle();
        // During video the row stays shown even with no vehicle; otherwise it needs a selected
        // vehicle outside history mode.
        boolean show = videoOnlineMode || videoArchiveMode || (v != null && !historyMode);
        findViewById(R.id.lineVehicleButtonBottomRow).setVisibility(show ? View.VISIBLE : View.GONE);
        // With no vehicle the right-dependent buttons keep whatever visibility they last had.
        if (v == null) return;
        setVisible(R.id.btn_object_route, v.userCanGetRoute());
        setVisible(R.id.btn_object_command, v.userCanSendCommands());
        setVisible(R.id.btn_video_online, v.userCanWatchOnlineVideo());
        setVisible(R.id.btn_video_arch, v.userCanGetVideoArch());
    }

    private void setVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setImage(int id, boolean on, int onRes, int offRes) {
        ((ImageView) findViewById(id)).setImageResource(on ? onRes : offRes);
    }

    private void updateBtnIcons() {
        // The boolean keys default to true, so a setting never written shows its layer as on.
        setImage(R.id.btn_map_sat_or_scheme, AppSettings.getMapType(this) == GOOGLE_TYPE_SATELLITES,
                R.drawable.btn_satellite_on_bg, R.drawable.btn_satellite_off_bg);
        setImage(R.id.btn_map_traffic, AppSettings.getBooleanKey("show_traffic_on_map", true),
                R.drawable.btn_traffic_on_bg, R.drawable.btn_traffic_off_bg);
        setImage(R.id.btn_map_show_obj_names, AppSettings.getBooleanKey("show_object_labals", true),
                R.drawable.btn_object_names_on, R.drawable.btn_object_names_off);
        setImage(R.id.btn_map_show_poi, AppSettings.getBooleanKey("show_pois", true),
                R.drawable.btn_poi_on_bg, R.drawable.btn_poi_off_bg);
        // Icons in the order of the TrackingMode constants.
        int[] modeIcons = {R.drawable.user_soft_tracker_hard_mode_bg, R.drawable.user_soft_tracker_safe_mode_bg,
                R.drawable.user_soft_tracker_invisible_bg, R.drawable.user_soft_tracker_sos_mode_bg,
                R.drawable.user_soft_tracker_scheduled_mode_bg};
        ((ImageView) findViewById(R.id.btn_user_tracking_mode)).setImageResource(modeIcons[TrackerSettings.getTrackingMode(this).ordinal()]);
        // While the alarm is on, it cannot be raised again.
        findViewById(R.id.btn_sos).setEnabled(!TrackerSettings.getTrackingType(this, "tracked_by_alarm"));
    }

    /**
     * Counts the unread, visible notifications of the listed types; 0 hides the badge.
     */
    private void updateMessageCounter() {
        // Counts in the app's local database; only the five listed types take part in the badge.
        Cursor cursor = DatabaseHelper
                .getInstance(App.getInstance().getApplicationContext())
                .getReadableDatabase()
                .rawQuery("select count(*) from notifications where read = 0 and visible = 1 and type IN ( 'PositionRequest', 'ProposeFriendship', 'Notification', 'Alarm', 'FriendWasRegistered')", null);
        int count;
        try {
            // With no row the badge stays as it is; the finally block still closes the cursor.
            if (!cursor.moveToNext()) return;
            count = cursor.getInt(0);
        } finally {
            cursor.close();
        }
        TextView counterView = findViewById(R.id.unread_message_text_view);
        counterView.setText(String.valueOf(count));
        // INVISIBLE keeps the badge's space in the layout when the count is 0.
        counterView.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Resolved once for every case and may be null when nothing is selected.
        Vehicle vehicle = getSelectedVehicle();
        switch (view.getId()) {
            case R.id.btn_object_list:
                centralNavBarBottomButtonClick();
                break;
            case R.id.btn_map_sat_or_scheme:
                // Toggles satellite and normal; any other stored type becomes satellite.
                AppSettings.setMapType(AppSettings.getMapType(this) == GOOGLE_TYPE_SATELLITES
                        ? GOOGLE_TYPE_NORMAL : GOOGLE_TYPE_SATELLITES, this);
                refreshOverlayVL();
                updateBtnIcons();
                break;
            case R.id.btn_map_traffic:
                // Each layer key is flipped from its current value, which defaults to true.
                AppSettings.setBooleanKey("show_traffic_on_map", !AppSettings.getBooleanKey("show_traffic_on_map", true));
                refreshOverlayVL();
                updateBtnIcons();
                break;
            case R.id.btn_map_show_obj_names:
                AppSettings.setBooleanKey("show_object_labals", !AppSettings.getBooleanKey("show_object_labals", true));
                // Every cached marker is redrawn so the labels appear or vanish at once.
                for (Vehicle v : mVehicles.values()) {
                    if (getMapListener() != null) getMapListener().updateMarker(v, true);
                }
                updateBtnIcons();
                break;
            case R.id.btn_map_show_poi:
                AppSettings.setBooleanKey("show_pois", !AppSettings.getBooleanKey("show_pois", true));
                if (getMapListener() != null && getMapListener().isMapReady()) getMapListener().updatePOIs();
                updateBtnIcons();
                break;
            case R.id.btn_map_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.btn_notifications:
                startActivity(new Intent(this, NotificationActivity.class));
                break;
            case R.id.btn_sos:
                startActivity(new Intent(this, AlarmActivity.class));
                break;
            case R.id.btn_user_tracking_mode:
                chooseTrackingMode();
                break;
            case R.id.btn_object_route:
                // Any video is ended before the history opens.
                exitVideo();
                startHistoryMode();
                break;
            case R.id.btn_object_command:
                if (vehicle != null) UiUtil.openCommandSendActivity(this, vehicle);
                break;
            case R.id.btn_object_properties:
                // startVehicleActivity ignores ids of 0 or less, so a press with no selection does
                // nothing.
                startVehicleActivity(mSelectedVehicleId);
                break;
            case R.id.btn_video_online:
                // The flag as it was before exitVideo decides: true means the press only ends the
                // online video; false starts it for the selected vehicle.
                boolean online = videoOnlineMode;
                exitVideo();
                if (!online && vehicle != null) {
                    videoOnlineMode = true;
                    mVideoOnlineView.setVehicle(vehicle);
                    mVideoOnlineView.startVideoOnlineRoutine();
                }
                showVehicleButtons();
                break;
            case R.id.btn_video_arch:
                boolean archive = videoArchiveMode;
                exitVideo();
                if (!archive && vehicle != null) {
                    // Set before the day-run loader starts, because onLoadFinished sends day runs
                    // to the archive only while this flag is true.
                    videoArchiveMode = true;
                    // The day-run loader reads this vehicle's id.
                    mHistoryVehicle = vehicle;
                    // A new archive per start: no recordings of an earlier start or another vehicle.
                    // Its day strip reads the search day before the routine sets it.
                    mVideoArchiveView = new ArchiveView(this, getPreferences(MODE_PRIVATE));
                    mVideoArchiveView.searchCalendar = Calendar.getInstance();
                    LoaderManager.getInstance(this).restartLoader(LOADER_DAY_RUNS, null, this);
                    mVideoArchiveView.startVideoArchiveRoutine(vehicle);
                }
                showVehicleButtons();
                break;
            case R.id.btn_edit:
                // The geozone shown in read mode is reopened in the editor.
                AppSettings.setEditableGeozoneId(getSelectedGeozoneId(), this);
                AppSettings.setGeozoneMode(this, AppSettings.GeozoneMode.Edit);
                if (getMapListener() != null) getMapListener().updateGeozones();
                break;
            case R.id.btn_exit_history:
                exitHistoryMode();
                break;
            case R.id.btn_choose_time_mode:
                choosePeriod();
                break;
            case R.id.btn_obj_prev:
                // Steps back one trip; showTrip keeps the index within the loaded trips.
                showTrip(-1);
                break;
            case R.id.btn_obj_next:
                showTrip(1);
                break;
            case R.id.btn_graphs_trips:
                // Toggles the chart block between shown and gone.
                mGraphsContainer.setVisibility(mGraphsContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.geozone_type:
                // Circle becomes polygon; polygon or any other type becomes circle.
                setGeozoneType(Geozone.TYPE_CYRCLE.equals(getMapListener().getSelectedGeozoneType())
                        ? Geozone.TYPE_POLYGON : Geozone.TYPE_CYRCLE);
                break;
            case R.id.color_black:
                // Each colour button passes its solid colour and the transparent fill used for the
                // circle and polygon.
                setGeozoneColor(R.color.geozone_black, R.color.geozone_black_transparent);
                break;
            case R.id.color_red:
                setGeozoneColor(R.color.geozone_red, R.color.geozone_red_transparent);
                break;
            case R.id.color_yellow:
                setGeozoneColor(R.color.geozone_yellow, R.color.geozone_yellow_transparent);
                break;
            case R.id.color_blue:
                setGeozoneColor(R.color.geozone_blue, R.color.geozone_blue_transparent);
                break;
            case R.id.color_green:
                setGeozoneColor(R.color.geozone_green, R.color.geozone_green_transparent);
                break;
        }
    }

    /**
     * Shows who turned tracking on when somebody did; otherwise the user picks the mode. Tracking
     * by schedule is set up on the schedule screen, whose intervals switch the mode.
     */
    private void chooseTrackingMode() {
        // While somebody else's tracking is on, the dialog explains it and the mode cannot be
        // chosen here.
        if (TrackerSettings.getTrackingType(this, "tracked_by_somebody")) {
            new TrackedBySomebodyDialog().show(getSupportFragmentManager(), "tracked_by_somebdy_dialog_fragment");
            return;
        }
        // The modes and names are parallel arrays, so the picked index serves both; SOS is not one
        // of the choices.
        final TrackingMode[] modes = {TrackingMode.HardMode, TrackingMode.SafeMode, TrackingMode.Invisible, TrackingMode.Scheduled};
        String[] names = {getString(R.string.bm_tracking), getString(R.string.bm_soft_tracking),
                getString(R.string.bm_invisible), getString(R.string.bm_scheduled)};
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.user_location_settings)
                .setItems(names, (dialog, which) -> {
                    // Scheduled does not change the mode here; the schedule screen for the user's
                    // own vehicle is opened instead.
                    if (modes[which] == TrackingMode.Scheduled) {
                        Intent intent = new Intent(this, TrackerIntervalListActivity.class);
                        intent.putExtra("vehicle_id", Account.getVehicleId());
                        startActivity(intent);
                        return;
                    }
                    // The new mode is stored first, then announced through the App instance before
                    // the service is handled.
                    TrackerSettings.setTrackingMode(this, modes[which]);
                    App.getInstance().sentIntentTrackerSettingsChanged(this);
                    // A running service takes a new mode's interval only when started anew;
                    // Invisible stops it.
                    if (modes[which] == TrackingMode.Invisible) {
                        App.getInstance().sendTaskForWorkmanager();
                    } else {
                        App.getInstance().restartUserLocationForegroundService();
                    }
                    // The mode icon shows the mode just stored.
                    updateBtnIcons();
                })
                .show();
    }

    /**
     * The inactive tariff of a vehicle is paid from the balance; the dialog asks for the sum.
     */
    public void getPayment() {
        // LOADER_PAYMENT, which reads the sum as the "payment" float argument, is handled by this
        // screen's loader callbacks.
        UiUtil.createBalanceDialog(false, true, 0, this, this, getLayoutInflater());
    }

    /**
     * Needs location and SMS permissions, the user's "show next time" setting and Play services,
     * and is skipped when the screen was opened from a notification about a vehicle.
     */
    private void showWelcomeDialog() {
        // Any one failing condition skips the dialog.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                || !AppSettings.getBooleanKey("welcome_dialog_show_next_time", true)
                || !UiUtil.isGooglePlayServicesAvailable()
                || getIntent().hasExtra("firebase_intent_vehicle_id")) {
            return;
        }
        new WelcomeDialog().show(getSupportFragmentManager(), "welcome_dialog_fragment");
    }

    //********************************************************************************************* MapDataListener

    @Override
    public Vehicle getSelectedVehicle() {
        // -1 means nothing is selected.
        if (mSelectedVehicleId == -1) return null;
        Vehicle vehicle = mVehicles.get(mSelectedVehicleId);
        // A vehicle not yet in the cache, before the first cursor arrives for instance, is read
        // from the content provider.
        return vehicle != null ? vehicle : Vehicle.get(getContentResolver(), mSelectedVehicleId);
    }

    @Override
    public int getSelectedVehicleId() {
        return mSelectedVehicleId;
    }

    @Override
    public void setSelectedVehicleId(int id) {
        // The settings and the field are kept equal, since onStart and updateMapData read the id
        // back from the settings.
        AppSettings.setSelectedVehicleId(this, id);
        mSelectedVehicleId = id;
    }

    @Override
    public void setMyVehicle(Vehicle myVehicle) {
        mCurrentUserVehicle = myVehicle;
    }

    @Override
    public Vehicle getMyVehicle() {
        return mCurrentUserVehicle;
    }

    @Override
    public Map<Integer, Vehicle> getVehicles() {
        // The live map itself is returned, not a copy.
        return mVehicles;
    }

    /**
     * The selected vehicle's position, else the camera position saved last.
     */
    @Override
    public Location getLastMapLocation() {
        // Only the cache is asked here, with no content provider fallback; a vehicle without a
        // position falls back to the saved camera location.
        Vehicle vehicle = mVehicles.get(mSelectedVehicleId);
        if (vehicle != null && vehicle.getLocation() != null) return vehicle.getLocation();
        return AppSettings.getLocation(this);
    }

    @Override
    public void setLastMapLocation(Location l) {
        AppSettings.setLocation(this, l);
    }

    @Override
    public float getLastMapZoom() {
        return AppSettings.getZoom(this);
    }

    @Override
    public void setLastMapZoom(float zoom) {
        AppSettings.setZoom(this, zoom);
    }

    @Override
    public void vehicleMarkerClicked(int index) {
        // The marker's index is used as the vehicle id.
        setSelectedVehicleId(index);
        showVehicleButtons();
    }

    @Override
    public void mapClick(double latitude, double longitude) {
        showVehicleButtons();
        // Geozone buttons need a selected geozone and are hidden during history.
        showGeozoneButtons(getSelectedGeozoneId() != -1 && !historyMode);
    }

    /**
     * Shows the map buttons the settings allow; accounts with limited functionality get no
     * tracking, alarm, label or POI buttons.
     */
    @Override
    public void applyUIsettings() {
        // Limited accounts hide both button pairs whatever the settings say.
        boolean limited = Account.hasLimitedFunctionality();
        boolean userButtons = !limited && AppSettings.getBooleanKey("user_positions_buttons_on_map", true);
        setVisible(R.id.btn_sos, userButtons);
        setVisible(R.id.btn_user_tracking_mode, userButtons);
        boolean labelButtons = !limited && AppSettings.getBooleanKey("label_and_poi_buttons_on_map", true);
        setVisible(R.id.btn_map_show_obj_names, labelButtons);
        setVisible(R.id.btn_map_show_poi, labelButtons);
        updateBtnIcons();
    }

    /**
     * The phone's own fix, else the position of the user's vehicle.
     */
    @Override
    public Location getMyLocation() {
        // The phone fix wins; without it the user's vehicle position, or null when that vehicle is
        // unknown.
        if (mCurrentUserPositionUpdater.getLocation() != null) return mCurrentUserPositionUpdater.getLocation();
        return mCurrentUserVehicle != null ? mCurrentUserVehicle.getLocation() : null;
    }

    @Override
    public int getUserVehicleId() {
        return Account.getVehicleId();
    }

    /**
     * Loads the geozones and points of interest when bound and again every two minutes; a saved
     * geozone is announced once the reloaded geozones arrive.
     */
    @Override
    public ApiServiceConnection getApiServiceConnection() {
        // Built once per screen instance; onStart and onStop bind and unbind the same object.
        if (mApiServiceConnection != null) return mApiServiceConnection;
        mApiServiceConnection = new ApiServiceConnection(this) {
            @Override
            public void onServiceConnected() {
                super.onServiceConnected();
                // A delay of 0 loads both lists as soon as the service is bound.
                loadGeozones(0);
                loadPOIs(0);
            }

            @Override
            public void onGeozonesLoaded(Message msg) {
                super.onGeozonesLoaded(msg);
                // The saved message waits for this answer, so the progress dialog shown for the
                // save is hidden here.
                if (mGeozoneSaved != null) {
                    hideProgressDialog();
                    Toast.makeText(VehicleListActivity.this, mGeozoneSaved, Toast.LENGTH_SHORT).show();
                    mGeozoneSaved = null;
                }
                if (getMapListener() != null && getMapListener().isMapReady()) getMapListener().updateGeozones();
                // Each answer schedules the next load, giving the two-minute cycle.
                loadGeozones(LOAD_GEOZONES_DELAY);
            }

            @Override
            public void onPOIsLoaded(Message msg) {
                super.onPOIsLoaded(msg);
                if (getMapListener() != null && getMapListener().isMapReady()) getMapListener().updatePOIs();
                loadPOIs(LOAD_GEOZONES_DELAY);
            }
        };
        return mApiServiceConnection;
    }

    @Override
    public void startVehicleActivity(Integer vehicleId) {
        // Null, 0 and negative ids open nothing.
        if (vehicleId == null || vehicleId <= 0) return;
        Intent intent = new Intent(this, VehicleActivity.class);
        intent.putExtra("vehicle_id", vehicleId);
        startActivity(intent);
    }

    @Override
    public int getSelectedGeozoneId() {
        // The selected geozone lives only in the settings; this screen keeps no field for it.
        return AppSettings.getSelectedGeozoneId(this);
    }

    @Override
    public void setSelectedGeozoneId(int geozoneId) {
        AppSettings.setSelectedGeozoneId(this, geozoneId);
    }

    @Override
    public void turnOnGeozoneNewMode() {
        showGeozoneEditor(null);
    }

    @Override
    public void turnOnGeozoneEditMode(Geozone gz) {
        showGeozoneEditor(gz);
    }

    @Override
    public void showGeozoneButtons(boolean v) {
        setVisible(R.id.lineGeozoneButtonBottomRow, v);
    }

    /**
     * A circle gives the four points at its radius to the north, east, south and west; a polygon
     * its corners.
     */
    @Override
    public List<Location> getGeozoneBounds(int geozoneId) {
        // An unknown id gives null; a type that is neither circle nor polygon gives an empty list.
        Geozone geozone = Geozone.get(getContentResolver(), geozoneId);
        if (geozone == null) return null;
        List<Location> result = new ArrayList<>();
        List<Geozone.Point> points = geozone.getPoints();
        // The circle's first point holds its centre and radius; the radius is divided by 1000, so
        // 500 is passed as 0.5, at bearings 0, 90, 180 and 270 for four points.
        if (geozone.getType().equals(Geozone.TYPE_CYRCLE)) {
            Location center = points.get(0).getAsLocation();
            for (int j = 0; j < 360; j += 90) {
                result.add(MapUtils.findPointAtDistanceFrom(center, MapUtils.degreesToRadians(j), points.get(0).getRadius() / 1000.0));
            }
        } else if (geozone.getType().equals(Geozone.TYPE_POLYGON)) {
            for (Geozone.Point point : points) {
                result.add(point.getAsLocation());
            }
        }
        return result;
    }

    @Override
    public void getObjectShareLink(int vehicleId, long dateFrom, long dateTill, String docName) {
        // The keys are read back by onCreateLoader for LOADER_SHARE_LINK.
        Bundle extras = new Bundle();
        extras.putInt("vehicleId", vehicleId);
        extras.putLong("linkStartDate", dateFrom);
        extras.putLong("linkEndDate", dateTill);
        extras.putString("name", docName);
        LoaderManager.getInstance(this).restartLoader(LOADER_SHARE_LINK, extras, this);
    }

    //********************************************************************************************* GEOZONE EDITOR

    /**
     * A new geozone starts as a green circle; an edited one keeps its type, name and colour. The
     * action mode's accept item saves it.
     */
    private void showGeozoneEditor(Geozone geozone) {
        // The editor works on the map, so the map is shown first.
        setMapMode(true);
        mEditingGeozone = geozone;
        setGeozoneType(geozone == null ? Geozone.TYPE_CYRCLE : geozone.getType());
        // The type button appears only for a new geozone; an edited one keeps its type.
        setVisible(R.id.geozone_type, geozone == null);
        ((EditText) findViewById(R.id.geozone_name)).setText(geozone == null || geozone.getName() == null ? "" : geozone.getName());
        ((EditText) findViewById(R.id.geozone_description)).setText(geozone == null || geozone.getDescription() == null ? "" : geozone.getDescription());
        // A new geozone gets the green colour; an edited one keeps its colour string, which
        // Color.parseColor must be able to read or it throws.
        if (geozone == null) {
            setGeozoneColor(R.color.geozone_green, R.color.geozone_green_transparent);
        } else {
            mGeozoneColor = Color.parseColor(geozone.getColorAsString());
        }
        setVisible(R.id.geozone_info, true);
        setVisible(R.id.upperButtonSection, false);
        showGeozoneButtons(false);
        // An editor already open takes the new geozone.
        if (mActionMode == null) mActionMode = startSupportActionMode(mGeozoneActionModeCallback);
    }

    /**
     * The circle is the map's centre area, so its size follows what getSelectedGeozoneRadius
     * measures: two thirds of the map's shorter side.
     */
    private void setGeozoneType(String type) {
        // The map listener is told the type first; the icon and the circle overlay follow it.
        getMapListener().setSelectedGeozoneType(type);
        ((ImageView) findViewById(R.id.geozone_type)).setImageResource(Geozone.TYPE_POLYGON.equals(type)
                ? R.drawable.icon_geozone_polygon : R.drawable.icon_geozone_circle);
        View map = findViewById(R.id.ll_container);
        View circle = findViewById(R.id.circle_container);
        // Before the first layout the size from the layout file stays.
        if (map.getWidth() > 0) {
            // Two thirds of the shorter side: a 1080 × 1500 map gives a 720-pixel circle.
            circle.getLayoutParams().width = circle.getLayoutParams().height = Math.min(map.getWidth(), map.getHeight()) * 2 / 3;
            circle.requestLayout();
        }
        // The circle overlay shows only for circles; polygons are drawn by the map itself.
        circle.setVisibility(Geozone.TYPE_CYRCLE.equals(type) ? View.VISIBLE : View.GONE);
    }

    private void setGeozoneColor(int colorRes, int transparentColorRes) {
        // The solid colour is kept for saving; the transparent one fills the circle overlay and
        // the polygon.
        mGeozoneColor = ContextCompat.getColor(this, colorRes);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(this, transparentColorRes));
        findViewById(R.id.circle_container).setBackground(circle);
        getMapListener().setPolygonGeozoneColor(mGeozoneColor, ContextCompat.getColor(this, transparentColorRes));
    }

    private int[] getMapCenter() {
        View map = findViewById(R.id.ll_container);
        // The pixel centre of the map container, 1080 × 1500 giving (540, 750), from which the map
        // listener works out the geozone's points.
        return new int[]{map.getWidth() / 2, map.getHeight() / 2};
    }

    /**
     * An edited geozone keeps its id; the colour is stored as "#RRGGBB".
     */
    private Geozone initGeozoneForAdding() {
        // Reusing mEditingGeozone keeps its id, so the loader saves the edited geozone and does
        // not add a second one.
        Geozone geozone = mEditingGeozone != null ? mEditingGeozone : new Geozone();
        geozone.setName(((EditText) findViewById(R.id.geozone_name)).getText().toString());
        geozone.setDescription(((EditText) findViewById(R.id.geozone_description)).getText().toString());
        // The mask drops the alpha byte and %06X pads to six upper-case hex digits: 0xFF00FF00
        // becomes "#00FF00".
        geozone.setColor(String.format("#%06X", 0xFFFFFF & mGeozoneColor));
        // Points and type come from the map, so the geozone matches what is drawn at the time of
        // saving.
        geozone.setPoints(getMapListener().getGeozonePoints(getMapCenter()));
        geozone.setType(getMapListener().getSelectedGeozoneType());
        return geozone;
    }

    private final ActionMode.Callback mGeozoneActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu holds the accept item handled below.
            mode.getMenuInflater().inflate(R.menu.geozone_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Only the accept item is handled; other items are left to the system.
            if (item.getItemId() != R.id.actionGeozoneAccept) return false;
            // A polygon needs at least three corners.
            if (Geozone.TYPE_POLYGON.equals(getMapListener().getSelectedGeozoneType())
                    && getMapListener().getGeozonePoints(getMapCenter()).size() < 3) {
                // The toast explains the refusal and the editor stays open.
                Toast.makeText(VehicleListActivity.this, R.string.geozone_must_contains_three_points, Toast.LENGTH_SHORT).show();
                return false;
            }
            // The loader reads the cache when it is created.
            mGeozoneCache = initGeozoneForAdding();
            // A restart builds a new GeozoneLoader even when an earlier save finished, so it
            // always sends the current cache.
            LoaderManager.getInstance(VehicleListActivity.this).restartLoader(LOADER_ADD_GEOZONE, null, VehicleListActivity.this);
            // The editor stays open; a successful save finishes it in handleAddingGeozoneData.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs on every end of the editor: the back action, a save, or setMapMode leaving the
            // map.
            setVisible(R.id.geozone_info, false);
            setVisible(R.id.circle_container, false);
            setVisible(R.id.upperButtonSection, true);
            UiUtil.hideKeyboard(VehicleListActivity.this, findViewById(R.id.geozone_name));
            // TYPE_NONE tells the map that no geozone is being drawn.
            getMapListener().setSelectedGeozoneType(Geozone.TYPE_NONE);
            // An unsaved geozone is drawn again as it was.
            if (!mGeozoneSent) {
                getMapListener().updateGeozones();
                getMapListener().moveCameraToLastPoint();
            }
            // Reset so the next editor starts as unsaved.
            mGeozoneSent = false;
            mEditingGeozone = null;
            mActionMode = null;
        }
    };

    /**
     * On success the progress stays until the reloaded geozones arrive and the saved message is
     * shown; otherwise the error is shown here.
     */
    private void handleAddingGeozoneData(AsyncResult result) {
        // Only the exact answer "Success" counts as saved.
        if (result.getData() != null && result.getData().equals("Success")) {
            mGeozoneSaved = String.format(getString(R.string.geozone_saved_frmt), mGeozoneCache.getDisplayName());
            mGeozoneSent = true;
            // The reload's answer hides the progress dialog and shows mGeozoneSaved.
            getApiServiceConnection().loadGeozones(0);
            // mGeozoneSent is set before this finish, so onDestroyActionMode does not redraw the
            // old geozones.
            if (mActionMode != null) mActionMode.finish();
            return;
        }
        // Any other answer ends the progress here; a text answer is shown with the unknown error
        // prefix, otherwise the error check shows it.
        hideProgressDialog();
        if (result.getData() != null) {
            Toast.makeText(this, getString(R.string.unknown_error_code) + " " + result.getData(), Toast.LENGTH_SHORT).show();
        } else {
            UiUtil.checkAsyncResultErrors(this, result);
        }
    }

    //********************************************************************************************* HISTORY

    /**
     * Opens the history of the selected vehicle on today; the day strip shows the days with runs.
     */
    private void startHistoryMode() {
        Vehicle vehicle = getSelectedVehicle();
        // No vehicle, or no right to the route, leaves the screen unchanged.
        if (vehicle == null || !vehicle.userCanGetRoute()) return;
        historyMode = true;
        mHistoryVehicle = vehicle;
        // Cleared so the earlier vehicle's attributes are never used; if the history arrives
        // before them, handleHistory uses an empty map.
        mAttributes = null;
        setVisible(R.id.ll_block_slide, true);
        setVisible(R.id.upperButtonSection, false);
        showVehicleButtons();
        // The strip is set up for this vehicle before the loaders answer.
        mHistoryPicker.setContext(this);
        mHistoryPicker.setListener(this);
        mHistoryPicker.prepare(vehicle);
        // Attributes and history load side by side; the history is drawn with whatever attributes
        // have arrived by then.
        LoaderManager.getInstance(this).restartLoader(LOADER_ATTRIBUTES, null, this);
        // The day strip's runs are loaded only when the strip is turned on in the settings.
        if (AppSettings.getBooleanKey("history_date_selection_control", true)) {
            LoaderManager.getInstance(this).restartLoader(LOADER_DAY_RUNS, null, this);
        }
        // Today's midnight to the next midnight; loadHistory then cuts the stop to the current
        // time.
        Calendar stop = UiUtil.getTodayMidnight();
        stop.add(Calendar.DATE, 1);
        loadHistory(UiUtil.getTodayMidnight(), stop);
    }

    private void exitHistoryMode() {
        // Outside history this is a no-op, so setMapMode can call it every time.
        if (!historyMode) return;
        historyMode = false;
        // Destroying the loader drops a history answer still on its way.
        LoaderManager.getInstance(this).destroyLoader(LOADER_HISTORY);
        clearHistory();
        // Null periods mark that no history is shown.
        requestedFromServerCalendarStart = null;
        requestedFromServerCalendarStop = null;
        setVisible(R.id.ll_block_slide, false);
        setVisible(R.id.upperButtonSection, true);
        showVehicleButtons();
    }

    private void clearHistory() {
        historyMainArray = null;
        mSelectedTrip = -1;
        // The list and the container are emptied together, keeping them parallel.
        mGraphs.clear();
        mGraphsContainer.removeAllViews();
        ((TextView) findViewById(R.id.info)).setText("");
        ((TextView) findViewById(R.id.address)).setText("");
        // The map listener must be a GoogleMapFragmentVL for the route to be removed.
        if (getMapListener() != null) ((GoogleMapFragmentVL) getMapListener()).deleteRouteFromMap();
    }

    /**
     * A day of the strip already received is shown from the loaded history; any other is loaded.
     */
    @Override
    public void onDateSelected(Date date, boolean isDateReceived) {
        Calendar start = Calendar.getInstance();
        start.setTime(date);
        // A day already inside the loaded history only moves the strip and shows that day's
        // totals, with no new request.
        if (isDateReceived && historyMainArray != null) {
            mHistoryPicker.setDayRunsRecyclerViewToSelectedDate(date);
            ((GoogleMapFragmentVL) getMapListener()).showSelectedDayTotal(historyMainArray.getDateTotalForDate(start));
            showDayTotal(start);
            return;
        }
        // Any other day is loaded from its midnight to the next one.
        Calendar stop = (Calendar) start.clone();
        stop.add(Calendar.DATE, 1);
        loadHistory(start, stop);
    }

    private void choosePeriod() {
        // The first picker opens on today; setting year, month and day keeps the time at midnight.
        final Calendar start = UiUtil.getTodayMidnight();
        DatePickerDialog from = new DatePickerDialog(this, (view, year, month, day) -> {
            start.set(year, month, day);
            final Calendar stop = (Calendar) start.clone();
            DatePickerDialog to = new DatePickerDialog(this, (view2, year2, month2, day2) -> {
                // The second picker opens on the chosen start day; one day is added so the end day
                // is included: days 3 to 5 give day 3 00:00 up to day 6 00:00.
                stop.set(year2, month2, day2);
                stop.add(Calendar.DATE, 1);
                // An end day before the start is refused by loadHistory.
                loadHistory(start, stop);
            }, year, month, day);
            to.setTitle(R.string.to);
            to.show();
        }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        from.setTitle(R.string.from);
        from.show();
    }

    /**
     * A start older than the vehicle's tariff allows is not loaded: the user confirms the email,
     * pays an inactive tariff, or is offered a tariff with a deeper history.
     */
    private void loadHistory(Calendar start, Calendar stop) {
        // The earliest allowed start is midnight minus the tariff's history days; with 30 days,
        // any start before midnight 30 days ago is refused.
        Calendar allowed = UiUtil.getTodayMidnight();
        allowed.add(Calendar.DATE, -mHistoryVehicle.getAddonHistoryDays());
        if (start.before(allowed)) {
            // The branches go in order: unverified email first, then an inactive tariff, then a
            // tariff with too short a history.
            if (!AppSettings.isEmailVerified()) {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra(SettingsActivity.BUNDLE_SHOW_EMAIL_DIALOG, true);
                intent.putExtra(SettingsActivity.BUNDLE_FOCUS_EMAIL_FIELD, false);
                startActivity(intent);
            } else if (!mHistoryVehicle.isVehicleTariffActive()) {
                getPayment();
            } else {
                showNoHistoryAddonDialog(DateHelper.formatShortDate(allowed.getTime()));
            }
            return;
        }
        // A stop before the start is refused with a toast and nothing is loaded.
        if (stop.before(start)) {
            Toast.makeText(this, R.string.time_period_incorrect, Toast.LENGTH_LONG).show();
            return;
        }
        // A stop in the future is cut to now.
        requestedFromServerCalendarStart = start;
        requestedFromServerCalendarStop = Calendar.getInstance().before(stop) ? Calendar.getInstance() : stop;
        mHistoryPicker.setHodlaDateRequested();
        // onCreateLoader reads the two period fields, so they are set before the restart.
        LoaderManager.getInstance(this).restartLoader(LOADER_HISTORY, null, this);
    }

    /**
     * Shows the vehicle, its history addon and the earliest allowed date; the positive button
     * opens the tariff screen for this vehicle.
     */
    private void showNoHistoryAddonDialog(String preferredDate) {
        View view = getLayoutInflater().inflate(R.layout.d_no_history_addon, null, false);
        ((TextView) view.findViewById(R.id.tv_vehicle_name)).setText(mHistoryVehicle.getName(""));
        ((TextView) view.findViewById(R.id.tv_addon_name)).setText(mHistoryVehicle.getAddonHistoryString());
        ((TextView) view.findViewById(R.id.tv_date)).setText(preferredDate);
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(String.format("%s \"%s\"", getString(R.string.tariff), mHistoryVehicle.getTariffName()))
                .setView(view)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.tariffs_change, (dialog, id) -> {
                    Intent intent = new Intent(this, TariffActivity.class);
                    intent.putExtra("vehicle_id", mHistoryVehicle.id);
                    startActivity(intent);
                })
                .show();
    }

    private void handleHistory(AsyncResult<HistoryMovingVehicleV2> result) {
        // The old route and charts go first, so a failed or empty answer leaves nothing of them.
        clearHistory();
        HistoryMovingVehicleV2 history = UiUtil.checkAsyncResultErrors(this, result) ? result.getData() : null;
        // Empty means no answer, no logs or no positions at all.
        boolean empty = history == null || history.logs == null || history.logs.positions == null || history.logs.positions.isEmpty();
        // The strip is told whether the requested period had data.
        mHistoryPicker.setHodlaDateReceived(!empty);
        // The strip's new adapter starts at its far end: it is moved back to the day asked for, as the archive's strip is.
        mHistoryPicker.setDayRunsRecyclerViewToRightEdge();
        if (empty) {
            // The "no history" toast appears only when the answer had no API exception.
            if (result.getApiException() == null) Toast.makeText(this, R.string.no_history, Toast.LENGTH_LONG).show();
            return;
        }
        historyMainArray = new HistoryArray(this, history, mAttributes != null ? mAttributes : new HashMap<>());
        ((GoogleMapFragmentVL) getMapListener()).drawHistoricalPathOnMap(historyMainArray.trips, historyMainArray.geoList);
        drawGraphics(history);
        showDayTotal(requestedFromServerCalendarStart);
        // Progress 0 marks the first point on the map and the charts.
        setHistoryProgress(0);
    }

    private void showDayTotal(Calendar day) {
        HistoryDayTotal total = historyMainArray.getDateTotalForDate(day);
        // A day with no total leaves the info line empty, as clearHistory set it; otherwise it
        // reads mileage, movement time and the maximum speed cut to whole km/h.
        if (total == null) return;
        ((TextView) findViewById(R.id.info)).setText(String.format("%s: %s, %s: %s, %s: %d %s",
                getString(R.string.mileage), Utils.getStringDistanceFromCm(total.mileage),
                getString(R.string.movement), DateHelper.getHistoryLocalizedInterval(total.durationMove),
                getString(R.string.speed), (int) total.maxSpeed, getString(R.string.kmph)));
    }

    /**
     * Speed and satellites first, then one chart a sensor; analog sensors get the speed chart's
     * height, the others a smaller one.
     */
    private void drawGraphics(HistoryMovingVehicleV2 history) {
        // Every chart shows the same requested period as text.
        String from = DateHelper.formatLongDate(requestedFromServerCalendarStart.getTime());
        String to = DateHelper.formatLongDate(requestedFromServerCalendarStop.getTime());
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        // A global read by the charts, set before they are built: 1 on a tablet, 0 on a phone.
        UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = tablet ? 1 : 0;
        // A 2000-pixel-high phone screen gives 571 pixels; a tablet gives 625.
        int height = (int) (screenHeight / (tablet ? 3.2 : 3.5));
        addGraphic(DrawViewGraphicsFactory.getGraphic(this, DrawViewGraphicsFactory.VIEW_GRAPHIC_SPEED, history, null, from, to, this, true), height);
        addGraphic(DrawViewGraphicsFactory.getGraphic(this, DrawViewGraphicsFactory.VIEW_GRAPHIC_SATTELITES, history, null, from, to, this, false), height);
        // Without sensors only the speed and satellite charts are shown.
        if (history.logs.sensors == null) return;
        int i = 0;
        for (HistoryMovingVehicleV2.SensorsLogMovingVehicleV2 sensor : history.logs.sensors.values()) {
            // The last flag alternates from one sensor to the next, starting with true; non-analog
            // sensors get screenHeight / 8.75, so 228 pixels on a 2000-pixel phone screen.
            addGraphic(DrawViewGraphicsFactory.getGraphic(this, DrawViewGraphicsFactory.VIEW_GRAPHIC_SENSOR, history, sensor, from, to, this, i++ % 2 == 0),
                    "Analog".equals(sensor.getType()) ? height : (int) (screenHeight / (tablet ? 4.8 : 8.75)));
        }
    }

    private void addGraphic(DrawViewGraphicsBase graphic, int height) {
        mGraphs.add(graphic);
        // Each chart spans the full screen width inside the container.
        mGraphsContainer.addView(graphic, new LinearLayout.LayoutParams(screenWidth, height));
    }

    /**
     * Steps to the previous or next trip of the loaded history and marks it on the map and charts.
     */
    private void showTrip(int step) {
        if (historyMainArray == null || historyMainArray.trips.isEmpty()) return;
        // Clamped to the loaded trips: with 5 trips, -1 plus 1 gives 0 and 4 plus 1 stays 4.
        mSelectedTrip = Math.max(0, Math.min(historyMainArray.trips.size() - 1, mSelectedTrip + step));
        HistoryTrip trip = historyMainArray.trips.get(mSelectedTrip);
        GoogleMapFragmentVL map = (GoogleMapFragmentVL) getMapListener();
        map.showSelectedTrip(trip);
        map.centerOnSelectedTrip();
        // A trip without points is shown on the map, but the charts keep their selection.
        if (trip.geoPoints.isEmpty()) return;
        for (DrawViewGraphicsBase graphic : mGraphs) {
            // The charts are told the trip id and the first point's id of the trip.
            graphic.setSelectedTrip(trip.geoPoints.get(0).getTripId());
            graphic.setStepLine(trip.geoPoints.get(0).getPointId());
        }
    }

    /**
     * A point chosen on a chart: the map marks it and every chart moves its cursor there.
     */
    @Override
    public void setHistoryProgress(int progress) {
        // The progress is an index into geoList; an index at or past its end is ignored.
        if (historyMainArray == null || progress >= historyMainArray.geoList.size()) return;
        HistoryMovingVehicleV2.GeoLogMovingVehicleV2 point = historyMainArray.geoList.get(progress);
        ((GoogleMapFragmentVL) getMapListener()).showSelectedRouteMarker(point, progress);
        for (DrawViewGraphicsBase graphic : mGraphs) {
            graphic.setStepLine(progress);
        }
        // The address can be missing, and then only the time and speed are shown.
        String address = historyMainArray.getAddressByLogTime(point.getLogTime());
        ((TextView) findViewById(R.id.address)).setText(point.getLogTimeString() + ", " + point.getSpeedString()
                + (address != null ? ", " + address : ""));
    }

    @Override
    public void setTimePoint(String time) {
        // The point line is written by setHistoryProgress, as on the older path screen.
    }

    /**
     * Dragging one chart scrolls all of them by the same offset.
     */
    @Override
    public void setMovingGraphics(float mx, float sx) {
        // Every chart moves and is redrawn, the dragged one included.
        for (DrawViewGraphicsBase graphic : mGraphs) {
            graphic.moveGraphics(mx, sx);
            graphic.invalidate();
        }
    }

    //********************************************************************************************* VIDEO

    private void exitVideo() {
        // Each routine is ended only while its flag shows it running.
        if (videoOnlineMode) mVideoOnlineView.exitVideoOnlineRoutine();
        if (videoArchiveMode) mVideoArchiveView.exitVideoArchiveRoutine();
    }

    //********************************************************************************************* LOADERS

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_VEHICLES:
                CursorLoader loader = new CursorLoader(this, DBContentProvider.VEHICLE_CONTENT_URI, Vehicle.PROJECTION, null, null, null);
                // Content changes reach onLoadFinished at most once every 2000 ms.
                loader.setUpdateThrottle(2000);
                return loader;
            case LOADER_ATTRIBUTES:
                // mHistoryVehicle must be set before this loader is restarted.
                return new VehicleAttributesLoader(this, mHistoryVehicle.id);
            case LOADER_ADD_GEOZONE:
                // The progress shown here ends on a failed save, or on the reloaded geozones after
                // a success.
                UiUtil.hideKeyboard(this);
                showProgressDialog();
                return new GeozoneLoader(this, mGeozoneCache, GeozoneLoader.ACTION_ADD);
            case LOADER_SHARE_LINK:
                showProgressDialog();
                return new ObjectShareLinkLoader(this, args.getInt("vehicleId"), args.getLong("linkStartDate"),
                        args.getLong("linkEndDate"), args.getString("name"));
            case LOADER_USER_DETAILS:
                return new UserDetailsLoader(this);
            case LOADER_HISTORY:
                showProgressDialog(getString(R.string.getting_history_from_server));
                // Uses the period fields as loadHistory left them.
                return new PathLoader(this, mHistoryVehicle.id, requestedFromServerCalendarStart.getTime(),
                        requestedFromServerCalendarStop.getTime());
            case LOADER_PAYMENT:
                showProgressDialog();
                // Needs a bundle carrying the sum as the "payment" float.
                return new PaymentLoader(this, args.getFloat("payment"));
            case LOADER_DAY_RUNS:
                // Runs of the history or archive vehicle, whichever set mHistoryVehicle last.
                return new LastRoughDailyRunsLoader(this, mHistoryVehicle.id);
        }
        // An unknown id gives no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // A null result from any loader is dropped.
        if (data == null) return;
        switch (loader.getId()) {
            case LOADER_VEHICLES:
                // The vehicle cursor drives all marker updates.
                updateMarkers((Cursor) data);
                break;
            case LOADER_ATTRIBUTES:
                // The attributes stay until the next startHistoryMode clears them.
                mAttributes = (Map<String, Attribute>) ((AsyncResult) data).getData();
                break;
            case LOADER_ADD_GEOZONE:
                handleAddingGeozoneData((AsyncResult) data);
                break;
            case LOADER_SHARE_LINK:
                // The progress ends before the link is read, whether or not it succeeds.
                hideProgressDialog();
                handleShareLinkData((AsyncResult<String>) data);
                break;
            case LOADER_USER_DETAILS:
                // Later deliveries of the same result are not handled again.
                if (!mUserDetailsRequested) break;
                mUserDetailsRequested = false;
                AsyncResult result = (AsyncResult) data;
                if (UiUtil.checkAsyncResultErrors(this, result) && result.getData() != null) {
                    UserDetails userDetails = (UserDetails) result.getData();
                    UserDetails.Contact email = userDetails.getVerifiedEmail();
                    // The email counts as verified only when a verified contact with a non-empty
                    // value exists.
                    AppSettings.setEmailVerified(email != null && email.getValue() != null && !"".equals(email.getValue()));
                    AppSettings.setUserDetails(userDetails);
                }
                // The dialog is considered even when the details failed to load.
                showWelcomeDialog();
                break;
            case LOADER_HISTORY:
                hideProgressDialog();
                // Outside history mode the answer is dropped, but the progress dialog still
                // closes.
                if (historyMode) handleHistory((AsyncResult<HistoryMovingVehicleV2>) data);
                break;
            case LOADER_PAYMENT:
                hideProgressDialog();
                UiUtil.handlePayment(this, data);
                break;
            case LOADER_DAY_RUNS:
                // The archive takes precedence: with both flags set, the runs go to the archive's
                // strip.
                if (videoArchiveMode) {
                    mVideoArchiveView.fillDateRunSelectEl(data);
                } else if (historyMode) {
                    mHistoryPicker.fillDateArrayWithRuns(data);
                    mHistoryPicker.setHistoryDateRunsAdapterToDateSelectEl();
                    // The strip is filled with the runs, gets its adapter, then scrolls to its far
                    // end.
                    mHistoryPicker.setDayRunsRecyclerViewToRightEdge();
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * Expects {"result": "Success", "object": link}; the link is copied to the clipboard.
     */
    private void handleShareLinkData(AsyncResult<String> result) {
        // Null data, broken JSON or a missing key fall through to the error toast, as any answer
        // other than "Success" does.
        try {
            JSONObject json = new JSONObject(result.getData());
            if (json.getString("result").equals("Success")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip gets an empty label; only the link text matters.
                clipboard.setPrimaryClip(ClipData.newPlainText("", json.getString("object")));
                Toast.makeText(this, R.string.select_share_link_life_time_copied, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Throwable e) {
            // Shown below, as any other answer.
        }
        Toast.makeText(this, R.string.json_parse_exception, Toast.LENGTH_SHORT).show();
    }
}
