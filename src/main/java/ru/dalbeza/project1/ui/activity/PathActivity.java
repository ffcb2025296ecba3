/*
 * Shows one vehicle's recorded movement history on a Google map for either a whole day or an exact
 * time range. A seek bar steps through every logged point, and a sliding bottom panel holds the
 * trip list and the sensor graphs. Once the map has loaded, loader 151 fetches the history.
 * handleHistory then numbers each geo point, ties refuels, drains and events to their nearest
 * points in time, groups the points into Trip objects, and draws polylines and markers in a list
 * indexed like geoList. Slider drags, marker taps, step and trip buttons, trip rows and graph
 * touches all end in the seek bar's progress listener, which fills the info rows, highlights the
 * marker, pans the camera and moves every graph's step line. Point addresses come from loader 162,
 * the daily-run strip from loader 164, and geozones are redrawn from the content resolver after
 * each history load.
 */
package ru.dalbeza.project1.ui.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.loader.AddressHistoryLoader;
import ru.dalbeza.project1.controller.loader.LastRoughDailyRunsLoader;
import ru.dalbeza.project1.controller.loader.PathLoader;
import ru.dalbeza.project1.controller.loader.PaymentLoader;
import ru.dalbeza.project1.models.AsyncResult;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.HistoryMovingVehicle;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.VehicleDayRun;
import ru.dalbeza.project1.ui.UIConstantsVariables;
import ru.dalbeza.project1.ui.fragments.MapUtils;
import ru.dalbeza.project1.ui.view.adapter.VehicleDayRunsAdapter;
import ru.dalbeza.project1.ui.view.history.DrawViewGraphicsBase;
import ru.dalbeza.project1.ui.view.history.DrawViewGraphicsFactory;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.UiUtil;
import ru.dalbeza.project1.util.Utils;
import ru.dalbeza.project1.util.YandexMetricaEvents;

/**
 * Serves as the loader callback for four ids (151 history, 162 address, 160 payment, 164 daily
 * runs). It also receives the map's ready and click callbacks, and acts as HistoryProgressSet so
 * the graph views can drive the slider. Because raw Loader and LoaderCallbacks types are used,
 * every result arrives as Object and is cast by loader id in onLoadFinished. Most state is rebuilt
 * per history load, and clearAndBlockViews runs first whenever loader 151 is created.
 */
public class PathActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, OnMapReadyCallback, View.OnClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnPolylineClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnCircleClickListener, GoogleMap.OnPolygonClickListener,
        DrawViewGraphicsBase.HistoryProgressSet {
    /**
     * Bundle keys for loader 162: the point's coordinates and its slider position. onLoadFinished
     * compares the returned position with chooseMarker, so an answer for a point the slider has
     * already left is dropped.
     */
    private static final String BUNDLE_LAT = "bundle_lat";
    private static final String BUNDLE_LNG = "bundle_lng";
    private static final String BUNDLE_PROGRESS = "bundle_progress";

    /**
     * Tag values for the single-point case. drawHistoricalPathOnMap tags the only marker with
     * MARKER_START, while markers of a multi-point path are tagged with their geoList index
     * instead.
     */
    public static final int MARKER_START = 1;
    public static final int MARKER_FINISH = 2;
    public static final int MARKER_CURRENT = 3;

    /**
     * Sentinel for selectedTrip meaning no trip has been picked by a trip row or trip button. It
     * is the reset value on every history load and never equals a geo point's tripId, which is -1
     * or a group index, so no point counts as part of the selected trip.
     */
    public static final int TRIP_NOT_SELECTED = -99;

    /**
     * Null until onMapReady and again after onDestroy. The first history load, which draws on it,
     * is started from the map's loaded callback.
     */
    private GoogleMap gMap;
    private Vehicle mVehicle;
    private int mVehicleId = -1;
    private Marker geozoneMarker;
    /**
     * markers is rebuilt on each load so that position i holds the marker of geoList point i. The
     * slider listener, selectedTripDisplay and the highlight logic index it directly by point id.
     * markerPOIs holds whatever MapUtils.addPOIs returned and is handed back to it on the next
     * load.
     */
    private ArrayList<Marker> markers, markerPOIs;
    /**
     * The first builder collects every point drawn by drawTrip and fits the camera to the whole
     * path. The second covers only the selected trip, is rebuilt by selectedTripDisplay, and is
     * used when a trip row is tapped.
     */
    private LatLngBounds.Builder customZoomBuilder;
    private LatLngBounds.Builder customZoomBuilderSelectedTrip;

    /**
     * historyVehicle is the last successful server response, and geoList is its log.geo list.
     * handleHistory and the Trip constructor annotate those elements in place with point, trip,
     * refuel, drain and event ids and display strings.
     */
    private HistoryMovingVehicle historyVehicle = null;
    private ArrayList<HistoryMovingVehicle.GeoLogMovingVehicle> geoList = null;
    /**
     * Per-load lists, cleared by clearAndBlockViews. A geo point's refuelId, drainId and eventId
     * index into refuels, drains and events, and its tripId is the group position that
     * handleHistory passed to Trip.
     */
    private ArrayList<Trip> trips = null;
    private ArrayList<RefuelDrain> refuels = null;
    private ArrayList<RefuelDrain> drains = null;
    private ArrayList<Event> events = null;
    /**
     * Last trip shown in the trip row by the slider listener. The row's texts and colours are
     * rewritten only when the slider crosses into a different trip, so scrubbing inside one trip
     * does not retrigger the change flash on those views.
     */
    private Trip currentTrip;

    /**
     * selectedTrip indexes trips or holds TRIP_NOT_SELECTED. The sizes and offsets are pixel
     * values converted from dp in onCreate; on a screen with density 3, for example, 25 dp becomes
     * 75 px.
     */
    private int selectedTrip, markerSize, pointMarkerSize, bottomScreenPanelTopOffset, bottomScreenPanelBottomOffset,
            handleMargin, vehicleInfoOffset, reserveOffset;
    private TextView addressView;
    private Polyline selectedTripPolyline;

    // Time Views
    private Calendar calendarStart, calendarStop, calendarStartDay, calendarStopDay, calendarStartExactly, calendarStopExactly;
    private CalendarView calendarView;

    // Bottom panel
    private View mainContainer;
    /**
     * Checking the switch shows the exact date and time fields in place of the calendar. It only
     * changes which picker is visible; chooseModeExactly separately records which range
     * loadHistory should use.
     */
    private Switch switchChooseExactly;
    private LinearLayout llChoose, sensorsContainer, tripContainer, llPathNavigator;
    private LinearLayout llChooseExactly;
    private TextView intervalName, tvExactlyFirstDate, tvExactlyFirstTime, tvExactlySecondDate, tvExactlySecondTime, tvSensorsTime;
    private ImageView ivBtnMore, ivBtnLess, ivBtnNextTrip, ivBtnPrevTrip;
    /**
     * bottomPanelInitialized guards the one-time touch and size setup in initBottomPanel.
     * bottomPanelOpen tracks whether the panel sits at its open top or its hidden position, so a
     * tap on the already active tab can toggle between the two.
     */
    private boolean bottomPanelInitialized = false, chooseModeExactly, bottomPanelOpen = false;
    /**
     * Receives every touch on the two tab handles. SingleTapConfirm makes it report single taps,
     * which the handle listener treats as tab selection rather than as the start of a drag.
     */
    private GestureDetector gestureDetector;
    private LayoutInflater layoutInflater;
    private RelativeLayout bottomPanel, handleBottomPanel, handleSensors, handleLog;
    private SeekBar sliderControl;
    private TextView routeLength, routeSpeed, routeTime;
    private TextView tripInterval, tripTime, tripLength, tripTitle;
    private RelativeLayout tripRowView, eventRow, refuelRow, drainRow;
    private LinearLayout tripRow, pointRow, routeCenterElement, routeRightElement, tripCenterElement, tripRightElement, pointCenterElement,
            pointRightElement, refuelCenterElement, refuelRightElement, drainCenterElement, drainRightElement;
    private TextView pointTime, pointSpeed, pointRun, refuelTime, refuelDuration, refuelValue, drainTime, drainDuration, drainValue,
            eventTime, eventText;
    private ImageView tripType, pointMarker;
    private TripAdapter tripAdapter;
    private DrawViewGraphicsBase drawViewGraphicsBaseSpeed, drawViewGraphicsSatellites;
    /**
     * Holds one graph per sensor in the response, built by drawGraphics. These graphs, together
     * with the speed and satellite graphs, all receive the slider position, the selected trip and
     * the pan offsets.
     */
    private ArrayList<DrawViewGraphicsBase> listDrawGraphics;
    private int bottomPanelActive; // 0 - trip view, 1 - sensors view
    /**
     * BOTTOM_PANEL_ACTIVE_LOG and BOTTOM_PANEL_ACTIVE_SENSORS are the two values bottomPanelActive
     * takes. yEvent keeps the handle-relative y of the last ACTION_DOWN, used to compute drag
     * deltas.
     */
    private int BOTTOM_PANEL_ACTIVE_LOG = 0, BOTTOM_PANEL_ACTIVE_SENSORS = 1, yEvent = 0; // two states
    /**
     * Panel y positions in pixels. The open top comes from recalculateBottomPanelMaximumTop and
     * the hidden one from initBottomPanel. Drags are clamped between these two values.
     */
    private int yCoordinateBottomPanelOpenedToTop, yCoordinateBottomPanelHidden;

    /**
     * Set by drawPathOnMap when the history has exactly one drawn marker. In that case
     * onMarkerClick disables the slider and the step buttons instead of jumping to a point.
     */
    private boolean ifOneMarker = false;
    /**
     * chooseMarker is the geoList index the slider currently shows, and beforeMarker is the one
     * highlighted before it. Both are -1 until the first highlight, and drawPathOnMap resets
     * beforeMarker because the old markers no longer exist.
     */
    int chooseMarker = -1;
    int beforeMarker = -1;
    /**
     * Screen size in pixels, set by setBottomScreenPanelDimensions. screenWidth is what the graphs
     * centre their step line against.
     */
    private int screenWidth, screenHeight;
    /**
     * Set by setHistoryProgress when a graph moves the slider, so that one update skips recentring
     * the graphs the user is touching. The slider listener clears it at the end of each valid
     * update.
     */
    private boolean noCenter = false;


    /**
     * Maps a geozone id to the Circle or Polygon drawn for it. mGeozonesCache keeps the Geozone
     * data under the same id for MapUtils when a map tap lands inside a zone.
     */
    private Map<Integer, Object> mPolygons;
    private Map<Integer, Geozone> mGeozonesCache;
    /**
     * Visibility the highlighted marker had before it was forced visible. It is restored when the
     * slider moves on, so step-skipped markers disappear again.
     */
    private boolean prevMarkerVisibility = true;
    /**
     * Passed unchanged to MapUtils.updateGeozoneMarker on each map tap that hits a geozone.
     */
    private int touchedGeozoneId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVehicleId = getIntent().getIntExtra("vehicle_id", -1);
        mVehicle = Vehicle.get(getContentResolver(), mVehicleId);
        // When Vehicle.get finds no vehicle for the intent's id, the activity ends before any view
        // is set up. Everything below can therefore use mVehicle without null checks.
        if (mVehicle == null) {finish(); return;}
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The default range is today from local midnight to the next midnight. Opened at 14:30 on
        // any day, it covers that day's 00:00 to the following day's 00:00.
        calendarStartDay = Calendar.getInstance();
        calendarStartDay.set(Calendar.HOUR_OF_DAY, 0);
        calendarStartDay.set(Calendar.MINUTE, 0);
        calendarStartDay.set(Calendar.SECOND, 0);

        calendarStopDay = Calendar.getInstance();
        calendarStopDay.set(Calendar.HOUR_OF_DAY , 0);
        calendarStopDay.set(Calendar.MINUTE, 0);
        calendarStopDay.set(Calendar.SECOND, 0);
        calendarStopDay.add(Calendar.DATE, 1);

        // Both modes start out sharing the same Calendar objects. The date and time dialogs always
        // build new Calendars instead of changing these, so a change made in one mode never leaks
        // into the other.
        calendarStart = calendarStartDay;
        calendarStop = calendarStopDay;

        calendarStartExactly = calendarStart;
        calendarStopExactly = calendarStop;
        chooseModeExactly = false;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        setContentView(R.layout.a_path);
        listDrawGraphics = new ArrayList<>();
        trips = new ArrayList<>();
        selectedTrip = TRIP_NOT_SELECTED;
        refuels = new ArrayList<>();
        drains = new ArrayList<>();
        events = new ArrayList<>();
        // Map marker icons are scaled to markerSize and the point-row icon to pointMarkerSize,
        // both in pixels.
        markerSize = (int) UiUtil.convertDpToPixel(25, this);
        pointMarkerSize = (int) UiUtil.convertDpToPixel(20, this);

        // The open panel top starts at the 50 dp floor and is recalculated once the panel content
        // is measured after a load.
        bottomScreenPanelTopOffset = (int) UiUtil.convertDpToPixel(50, this);
        yCoordinateBottomPanelOpenedToTop = bottomScreenPanelTopOffset;
        bottomScreenPanelBottomOffset = (int) UiUtil.convertDpToPixel(6, this);
        handleMargin = (int) UiUtil.convertDpToPixel(10, this);
        vehicleInfoOffset = (int) UiUtil.convertDpToPixel(50, this);
        reserveOffset = (int) UiUtil.convertDpToPixel(10, this);

        RelativeLayout rlRoute = (RelativeLayout) findViewById(R.id.rl_route);
        rlRoute.setVisibility(View.GONE);
        String vehicle_name = mVehicle.getName("");
        // An empty vehicle name falls back to the platform's unknown-name string.
        if ("".equals(vehicle_name))
            vehicle_name = getString(android.R.string.unknownName);
        ((TextView) findViewById(R.id.tv_vehicle_name)).setText(vehicle_name);
        // MapUtils renders the header icon for the vehicle, turned to its current course.
        Bitmap iconBitmap = MapUtils.getMarkerIconAsBitmap(this, mVehicle, mVehicle.getCourse());
        ((ImageView) findViewById(R.id.iv_vehicle_image)).setImageBitmap(iconBitmap);
        intervalName = (TextView) findViewById(R.id.tv_interval_name);
        intervalName.setText(DateHelper.formatTitleIntervalDate(calendarStart, calendarStop));

        routeSpeed = (TextView) findViewById(R.id.tv_route_speed);
        routeSpeed.setText(R.string.route_default_speed);
        routeTime = (TextView) findViewById(R.id.tv_route_time);
        routeTime.setText(R.string.route_default_time);
        routeLength = (TextView) findViewById(R.id.tv_route_length);
        routeLength.setText(R.string.route_default_length);
        rlRoute.setVisibility(View.VISIBLE);

        // The trip, point, refuel and drain rows start hidden. The slider listener shows each one
        // when the current point has matching data.
        tripRow = (LinearLayout) findViewById(R.id.ll_trip);
        tripRow.setVisibility(View.GONE);
        tripRowView = (RelativeLayout) findViewById(R.id.iv_trip_view);
        tripTitle = (TextView) findViewById(R.id.tv_trip_title);
        tripType = (ImageView) findViewById(R.id.iv_trip_type);
        tripInterval = (TextView) findViewById(R.id.tv_trip_interval);
        tripTime = (TextView) findViewById(R.id.tv_trip_time);
        tripLength = (TextView) findViewById(R.id.tv_trip_length);

        pointRow = (LinearLayout) findViewById(R.id.ll_point);
        pointRow.setVisibility(View.GONE);
        pointMarker = (ImageView) findViewById(R.id.iv_point_marker);
        pointTime = (TextView) findViewById(R.id.tv_point_time);
        pointSpeed = (TextView) findViewById(R.id.tv_point_speed);
        pointRun = (TextView) findViewById(R.id.tv_point_run);
        addressView = (TextView) findViewById(R.id.tv_address);

        // Each of these text views flashes a yellow background for half a second whenever its text
        // changes, which marks the values that changed as the slider moves.
        addChangeTextListenerToTextView(tripInterval);
        addChangeTextListenerToTextView(pointSpeed);
        addChangeTextListenerToTextView(pointRun);
        addChangeTextListenerToTextView(pointTime);
        addChangeTextListenerToTextView(tripTime);
        addChangeTextListenerToTextView(tripLength);
        addChangeTextListenerToTextView(addressView);

        addressView.setVisibility(View.GONE);

        refuelRow = (RelativeLayout) findViewById(R.id.rl_refuel_row);
        refuelRow.setVisibility(View.GONE);
        refuelTime = (TextView) findViewById(R.id.tv_refuel_time);
        refuelDuration = (TextView) findViewById(R.id.tv_refuel_duration);
        refuelValue = (TextView) findViewById(R.id.tv_refuel_value);

        drainRow = (RelativeLayout) findViewById(R.id.rl_drain_row);
        drainRow.setVisibility(View.GONE);
        drainTime = (TextView) findViewById(R.id.tv_drain_time);
        drainDuration = (TextView) findViewById(R.id.tv_drain_duration);
        drainValue = (TextView) findViewById(R.id.tv_drain_value);

        eventRow = (RelativeLayout) findViewById(R.id.rl_event_row);
        eventTime = (TextView) findViewById(R.id.tv_event_time);
        eventText = (TextView) findViewById(R.id.tv_event_text);

        routeCenterElement = (LinearLayout) findViewById(R.id.ll_route_center_element);
        routeRightElement = (LinearLayout) findViewById(R.id.ll_route_right_element);
        tripCenterElement = (LinearLayout) findViewById(R.id.ll_trip_center_element);
        tripRightElement = (LinearLayout) findViewById(R.id.ll_trip_right_element);
        pointCenterElement = (LinearLayout) findViewById(R.id.ll_point_center_element);
        pointRightElement = (LinearLayout) findViewById(R.id.ll_point_right_element);
        refuelCenterElement = (LinearLayout) findViewById(R.id.ll_refuel_center_element);
        refuelRightElement = (LinearLayout) findViewById(R.id.ll_refuel_right_element);
        drainCenterElement = (LinearLayout) findViewById(R.id.ll_drain_center_element);
        drainRightElement = (LinearLayout) findViewById(R.id.ll_drain_right_element);

        // Header, picker, step, trip and zoom buttons all route to onClick, which switches on the
        // view id.
        findViewById(R.id.btn_map).setOnClickListener(this);
        findViewById(R.id.btn_choose).setOnClickListener(this);
        llChoose = (LinearLayout) findViewById(R.id.ll_choose);
        llChoose.setVisibility(View.GONE);
        findViewById(R.id.iv_btn_close).setOnClickListener(this);
        switchChooseExactly = (Switch) findViewById(R.id.choose_switch);
        // The switch only swaps which picker is visible. The range itself is applied later, either
        // by a calendar tap or by the refresh button.
        switchChooseExactly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                calendarView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                llChooseExactly.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        switchChooseExactly.setChecked(false);
        findViewById(R.id.choose_tv_day).setOnClickListener(this);
        findViewById(R.id.choose_tv_exactly).setOnClickListener(this);
        calendarView = (CalendarView) findViewById(R.id.choose_calendar);
        // Picking a day builds fresh start and stop calendars covering that whole day. It then
        // switches to day mode, closes the picker and loads at once. The month arrives zero-based,
        // as Calendar expects, so the values pass straight through.
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                    calendarStartDay = Calendar.getInstance();
                    calendarStartDay.set(Calendar.YEAR, year);
                    calendarStartDay.set(Calendar.MONTH, month);
                    calendarStartDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    calendarStartDay.set(Calendar.HOUR_OF_DAY, 0);
                    calendarStartDay.set(Calendar.MINUTE, 0);
                    calendarStartDay.set(Calendar.SECOND, 0);

                    calendarStopDay = Calendar.getInstance();
                    calendarStopDay.set(Calendar.YEAR, year);
                    calendarStopDay.set(Calendar.MONTH, month);
                    calendarStopDay.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    calendarStopDay.set(Calendar.HOUR_OF_DAY, 0);
                    calendarStopDay.set(Calendar.MINUTE, 0);
                    calendarStopDay.set(Calendar.SECOND, 0);
                    calendarStopDay.add(Calendar.DATE, 1);

                    chooseModeExactly = false;

                    llChoose.setVisibility(View.GONE);
                    loadHistory();
                }
            });
        // The exact fields start out showing the default day bounds, 00:00 today and 00:00
        // tomorrow, until a dialog changes them.
        llChooseExactly = (LinearLayout) findViewById(R.id.ll_choose_exactly);
        llChooseExactly.setVisibility(View.GONE);

        tvExactlyFirstDate = (TextView) findViewById(R.id.tv_exactly_first_date);
        tvExactlyFirstDate.setOnClickListener(this);
        tvExactlyFirstDate.setText(DateHelper.formatShortDateOnly(calendarStart));
        tvExactlyFirstTime = (TextView) findViewById(R.id.tv_exactly_first_time);
        tvExactlyFirstTime.setText(DateHelper.formatShortTimeOnly(calendarStart));
        tvExactlyFirstTime.setOnClickListener(this);
        tvExactlySecondDate = (TextView) findViewById(R.id.tv_exactly_second_date);
        tvExactlySecondDate.setOnClickListener(this);
        tvExactlySecondDate.setText(DateHelper.formatShortDateOnly(calendarStop));
        tvExactlySecondTime = (TextView) findViewById(R.id.tv_exactly_second_time);
        tvExactlySecondTime.setOnClickListener(this);
        tvExactlySecondTime.setText(DateHelper.formatShortTimeOnly(calendarStop));
        findViewById(R.id.iv_btn_refresh).setOnClickListener(this);

        findViewById(R.id.zoom_in).setOnClickListener(this);
        findViewById(R.id.zoom_out).setOnClickListener(this);

        // Separates taps on the tab handles from drags inside the touch listener set up in
        // initBottomPanel.
        gestureDetector = new GestureDetector(this, new SingleTapConfirm());
        bottomPanel = (RelativeLayout) findViewById(R.id.bottom_screen_panel);
        bottomPanel.setVisibility(View.GONE);
        handleBottomPanel = (RelativeLayout) findViewById(R.id.rl_block_handle);
        handleLog = (RelativeLayout) findViewById(R.id.handle_log);
        mainContainer = (View)findViewById(R.id.main_container);
        tripContainer = (LinearLayout) findViewById(R.id.ll_block_log);
        handleSensors = (RelativeLayout) findViewById(R.id.handle_sensors);
        // The graph container is looked up inside bottomPanel. drawGraphics adds the graph views
        // to it, and clearAndBlockViews removes them again.
        sensorsContainer = (LinearLayout) bottomPanel.findViewById(R.id.ll_block_sensors);

        // A list of trip rows with day headers. TripAdapter.setData refills it after each
        // successful load.
        RecyclerView tripsContainerView = (RecyclerView) findViewById(R.id.rv_trips);
        LinearLayoutManager tripsContainerLayoutManager = new LinearLayoutManager(this);
        tripsContainerView.setLayoutManager(tripsContainerLayoutManager);
        tripsContainerView.setHasFixedSize(true);
        tripAdapter = new TripAdapter(this);
        tripsContainerView.setAdapter(tripAdapter);

        tvSensorsTime = (TextView) findViewById(R.id.tv_sensors_time);
        tvSensorsTime.setVisibility(View.GONE);
        ivBtnMore = (ImageView) findViewById(R.id.iv_more);
        ivBtnLess = (ImageView) findViewById(R.id.iv_less);
        ivBtnMore.setOnClickListener(this);
        ivBtnLess.setOnClickListener(this);
        ivBtnPrevTrip = (ImageView) findViewById(R.id.iv_left_trip);
        ivBtnNextTrip = (ImageView) findViewById(R.id.iv_right_trip);
        ivBtnPrevTrip.setOnClickListener(this);
        ivBtnNextTrip.setOnClickListener(this);
        llPathNavigator = (LinearLayout)findViewById(R.id.ll_block_slide);

        // The thumb starts as the no-icon image. On every valid progress change it is replaced by
        // the current point's icon, turned to its course.
        sliderControl = (SeekBar) findViewById(R.id.sb_control);
        sliderControl.setThumb(getSeekThumbBitmap(null, 0));
        sliderControl.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.app_color),
                PorterDuff.Mode.SRC_IN
        );
        // The single update path: every way of choosing a point ends in setProgress, which lands
        // here with that point's geoList index.
        sliderControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress must index both geoList and markers. Before the first load both lists
                // are null, so the else branch hides the rows and resets the thumb instead.
                if (geoList != null && markers != null && progress >= 0 && progress < geoList.size() && progress < markers.size()) {
                    chooseMarker = progress;
                    Marker marker = markers.get(progress);
                    final HistoryMovingVehicle.GeoLogMovingVehicle geo = geoList.get(progress);
                    int poiRotation = getMarkerRotation(geo);

                    // A point with tripId -1 lies outside every group's time span. Any other
                    // tripId indexes trips.
                    if (geo.getTripId() != -1) {
                        Trip trip = trips.get(geo.getTripId());
                        // The trip row is rewritten only when the point belongs to a different
                        // trip than the one last shown, so sliding within a trip does not flash
                        // the row's texts.
                        if (trip != currentTrip) {
                            currentTrip = trip;

                            tripTitle.setText(getString(trip.getTitleRes()));
                            tripType.setBackgroundResource(trip.getDrawableIdWithCanvas());
                            // In exact mode the range may span several days, so the interval shows
                            // dates as well. In day mode the times alone are enough.
                            tripInterval.setText(chooseModeExactly ? trip.getDateTimeIntervalString() : trip.getTimeIntervalString());
                            tripTime.setText(trip.getDurString());
                            tripLength.setText(trip.getRunString());

                            // Motion trips carry a palette colour and get a filled row with white
                            // text. Other trips use the plain row with app-coloured text.
                            if (trip.tripColor != -1) {
                                int bgResource = getColorForElementByColor(trip.tripColor);

                                tripRowView.setBackgroundResource(bgResource);
                                tripInterval.setTextColor(Color.WHITE);
                                tripTime.setTextColor(Color.WHITE);
                                tripLength.setTextColor(Color.WHITE);
                            }
                            else {
                                tripRowView.setBackgroundResource(R.drawable.bg_path_info_row);

                                tripInterval.setTextColor(getResources().getColor(R.color.app_color));
                                tripTime.setTextColor(getResources().getColor(R.color.app_color));
                                tripLength.setTextColor(getResources().getColor(R.color.app_color));
                            }
                            tripRow.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        tripRow.setVisibility(View.GONE);
                    }

                    // The point-row icon comes from the canvas drawables, chosen only by speed and
                    // trip kind.
                    pointMarker.setBackground(getPointThumbBitmap(geo, poiRotation));

                    pointTime.setText(geo.getLogTimeString());
                    pointSpeed.setText(geo.getSpeedString());
                    String runDistance = geo.getRunString();
                    pointRun.setText(runDistance);
                    String address = geo.getAddress();
                    // A point without a cached address asks loader 162 after one second, and only
                    // if the slider still sits on that point at that moment. Fast scrubbing
                    // therefore starts at most one lookup per resting point rather than one per
                    // step. The address view stays hidden until setAddress fills it.
                    if (address == null || "".equals(address)) {
                        Handler addressHandler = new Handler();
                        addressHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (progress == chooseMarker) {
                                    Bundle bundle = new Bundle();
                                    bundle.putDouble(BUNDLE_LAT, geo.getLat());
                                    bundle.putDouble(BUNDLE_LNG, geo.getLng());
                                    bundle.putInt(BUNDLE_PROGRESS, progress);
                                    // address lookup loader
                                    getSupportLoaderManager().restartLoader(162, bundle, PathActivity.this);
                                }
                            }
                        }, 1000);
                        addressView.setVisibility(View.GONE);
                    }
                    else {
                        addressView.setText(address);
                        addressView.setVisibility(View.VISIBLE);
                    }

                    // The refuel, drain and event rows appear only on the one point that
                    // handleHistory matched each record to.
                    if (geo.getRefuelId() != -1) {
                        RefuelDrain refuelDrain = refuels.get(geo.getRefuelId());
                        refuelTime.setText(refuelDrain.getTimeString());
                        refuelDuration.setText(refuelDrain.getDurString());
                        refuelValue.setText(refuelDrain.getValueString());
                        refuelRow.setVisibility(View.VISIBLE);
                    }
                    else {
                        refuelRow.setVisibility(View.GONE);
                    }

                    if (geo.getDrainId() != -1) {
                        RefuelDrain drainEvent = drains.get(geo.getDrainId());
                        drainTime.setText(drainEvent.getTimeString());
                        drainDuration.setText(drainEvent.getDurString());
                        drainValue.setText(drainEvent.getValueString());

                        drainRow.setVisibility(View.VISIBLE);
                    }
                    else {
                        drainRow.setVisibility(View.GONE);
                    }

                    if (geo.getEventId() != -1) {
                        Event event = events.get(geo.getEventId());
                        eventTime.setText(event.getTimeString());
                        eventText.setText(event.getText());

                        eventRow.setVisibility(View.VISIBLE);
                    }
                    else {
                        eventRow.setVisibility(View.GONE);
                    }

                    pointRow.setVisibility(View.VISIBLE);

                    // Saves the marker's own visibility before it is forced visible for
                    // highlighting, because step-skipped markers are hidden on the map.
                    boolean markerVisibility = marker.isVisible();
                    marker.setVisible(true);

                    // The current marker gets its highlighted icon and z-index 101, which draws it
                    // above every other history marker, since those have z 0 or 1.
                    updateMarker(geo, marker, markerSize, poiRotation, true, 101);

                    // The previous marker goes back to its plain icon, to z 1 if it is the first
                    // or last point and 0 otherwise (matching createMarkerOptions), and to the
                    // visibility it had before.
                    if (beforeMarker >= 0) {
                        updateMarker(geoList.get(beforeMarker), markers.get(beforeMarker), markerSize,
                                getMarkerRotation(geoList.get(beforeMarker)), false,
                                (beforeMarker == 0 || beforeMarker == markers.size() - 1) ? 1 : 0);
                        markers.get(beforeMarker).setVisible(prevMarkerVisibility);
                    }

                    prevMarkerVisibility = markerVisibility;
                    beforeMarker = progress;

                    // The thumb shows the same icon family as the marker, turned by
                    // getMarkerRotation.
                    sliderControl.setThumb(getSeekThumbBitmap(geo, poiRotation));

                    // The camera pans to the point without changing the zoom.
                    moveCamera(marker);

                    if (listDrawGraphics != null && listDrawGraphics.size() > 0) {
                        for (int i = 0; i < listDrawGraphics.size(); i++) {
                            DrawViewGraphicsBase drawViewGraphics = listDrawGraphics.get(i);
                            drawViewGraphics.setStepLine(progress);
                            // Each graph recentres on the new step unless the change came from a
                            // touch on a graph, which noCenter flags.
                            if(!noCenter) {
                                drawViewGraphics.centerGraphic(screenWidth);
                            }
                            drawViewGraphics.invalidate();
                        }
                    }
                    if (drawViewGraphicsBaseSpeed != null) {
                        drawViewGraphicsBaseSpeed.setStepLine(progress);
                        if(!noCenter) {
                            drawViewGraphicsBaseSpeed.centerGraphic(screenWidth);
                        }
                        drawViewGraphicsBaseSpeed.invalidate();
                    }
                    if (drawViewGraphicsSatellites != null) {
                        drawViewGraphicsSatellites.setStepLine(progress);
                        if(!noCenter) {
                            drawViewGraphicsSatellites.centerGraphic(screenWidth);
                        }
                        drawViewGraphicsSatellites.invalidate();
                    }
                    // The sensors tab's time label follows the current point's log time.
                    tvSensorsTime.setText(DateHelper.formatTimeElapsedHistory(DateHelper.longToDate(geo.getLogTime())));
                    // noCenter applies to a single update only.
                    noCenter = false;
                }
                else {
                    tripRow.setVisibility(View.GONE);
                    pointRow.setVisibility(View.GONE);
                    sliderControl.setThumb(getSeekThumbBitmap(null, 0));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {}
        });
        // MapView needs its lifecycle calls forwarded. Here it gets onCreate; onResume, onPause and
        // onDestroy come from the activity's own. getMapAsync later delivers onMapReady.
        MapView map = (MapView) findViewById(R.id.map_container);
        map.onCreate(savedInstanceState);
        map.getMapAsync(this);

        // Maps for geozone shapes and their data. They are cleared together in
        // removeGeozonesFromMap and refilled together in the two draw methods.
        mPolygons = new ConcurrentHashMap<>();
        mGeozonesCache = new ConcurrentHashMap<>();

        // With the history_date_selection_control setting on, which is the default, the daily-runs
        // list replaces the choose button. loadVehicleDayRuns checks the same key before starting
        // loader 164.
        boolean flag = AppSettings.getBooleanKey("history_date_selection_control", true);
        findViewById(R.id.history_date_picker_with_runs).setVisibility(flag ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_choose).setVisibility(flag ? View.GONE : View.VISIBLE);
    }


    /**
     * Redraws every geozone from the content resolver. It runs after each history load, which has
     * just cleared the map. Zones whose type is neither Circle nor Polygon are skipped, and a null
     * or empty list leaves the map without zones after the old ones are removed.
     */
    public void updateGeozones() {
        removeGeozonesFromMap();
        final List<Geozone> list = Geozone.getGeozonesAsList(getContentResolver());
        if(list == null || list.size() == 0) return;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getType().equals("Circle")) {
                drawCircleGeozone(list.get(i));
            }
            if (list.get(i).getType().equals("Polygon")) {
                drawPolygonGeozone(list.get(i));
            }
        }
    }

    /**
     * Removes each stored shape from the map, whether Circle or Polygon, then empties both maps so
     * the draw methods start from nothing.
     */
    private void removeGeozonesFromMap() {
        if(mPolygons == null || mPolygons.size() == 0) return;
        Object object;
        for (Object polygon : mPolygons.values()) {
            object = polygon;
            if(object != null && object instanceof Polygon) {
                ((Polygon) object).remove();
            } else if(object != null && object instanceof Circle){
                ((Circle) object).remove();
            }
        }
        mPolygons.clear();
        mGeozonesCache.clear();
    }

    /**
     * Adds the circle for a zone id, or updates the one already drawn, so the map holds one shape
     * per id. If the id is currently held by a polygon, that polygon is removed and replaced.
     * Nothing happens before the map is ready.
     */
    private void drawCircleGeozone(final Geozone foundedGeozones) {

        if (gMap == null) {
            return;
        }
        Circle circle;
        // Within updateGeozones, which clears the map first, this branch runs only when the list
        // repeats an id.
        if (mPolygons.containsKey(foundedGeozones.getId())) {
            if (mPolygons.get(foundedGeozones.getId()) instanceof Circle) {
                circle = (Circle) mPolygons.get(foundedGeozones.getId());
                // The radius is cut to whole metres by intValue (150.7 becomes 150), and the
                // centre is the zone's first point.
                circle.setRadius(foundedGeozones.getPoints().get(0).getRadius().intValue());
                circle.setCenter(getPointsAsLatLng(foundedGeozones.getPoints()).get(0));
            } else {
                ((Polygon) mPolygons.get(foundedGeozones.getId())).remove();
                CircleOptions options = new CircleOptions();
                options.center(getPointsAsLatLng(foundedGeozones.getPoints()).get(0));
                options.radius(foundedGeozones.getPoints().get(0).getRadius().intValue());
                circle = gMap.addCircle(options);
                mPolygons.put(foundedGeozones.getId(), circle);
            }
        } else {
            CircleOptions options = new CircleOptions();
            options.center(getPointsAsLatLng(foundedGeozones.getPoints()).get(0));
            options.radius(foundedGeozones.getPoints().get(0).getRadius().intValue());
            circle = gMap.addCircle(options);
            mPolygons.put(foundedGeozones.getId(), circle);
        }

        // The fill colour is the stroke colour string with an alpha code from MapUtils inserted
        // after its first character. A value of the form #RRGGBB therefore becomes # + code +
        // RRGGBB, which Color.parseColor reads as ARGB. Circles use code 20 and polygons 15, and
        // the stroke is 1 dp wide.
        mGeozonesCache.put(foundedGeozones.getId(), foundedGeozones);
        String transparentColor = foundedGeozones.getColorAsString().substring(0,1)
                +MapUtils.getTransparentCodeAsString(20)
                +foundedGeozones.getColorAsString().substring(1);
        circle.setStrokeColor(Color.parseColor(foundedGeozones.getColorAsString()));
        circle.setFillColor(Color.parseColor(transparentColor));
        circle.setStrokeWidth(UiUtil.convertDpToPixel(1, this));
    }

    /**
     * Polygon counterpart of drawCircleGeozone. It replaces the points of an existing polygon for
     * the id, swaps out a circle held under the same id, or adds a new polygon, then applies the
     * same stroke and translucent fill scheme.
     */
    private void drawPolygonGeozone(final Geozone foundedGeozones) {
        if (gMap == null) {
            return;
        }
        Polygon polygon;
        if (mPolygons.containsKey(foundedGeozones.getId())) {
            if (mPolygons.get(foundedGeozones.getId()) instanceof Polygon) {
                polygon = (Polygon)mPolygons.get(foundedGeozones.getId());
                polygon.setPoints(getPointsAsLatLng(foundedGeozones.getPoints()));
            } else {
                ((Circle) mPolygons.get(foundedGeozones.getId())).remove();
                PolygonOptions options = new PolygonOptions();
                options.addAll(getPointsAsLatLng(foundedGeozones.getPoints()));
                polygon = gMap.addPolygon(options);
                mPolygons.put(foundedGeozones.getId(), polygon);
            }
        } else {
            PolygonOptions options = new PolygonOptions();
            options.addAll(getPointsAsLatLng(foundedGeozones.getPoints()));
            polygon = gMap.addPolygon(options);
            mPolygons.put(foundedGeozones.getId(), polygon);
        }
        mGeozonesCache.put(foundedGeozones.getId(), foundedGeozones);
        String transparentColor = foundedGeozones.getColorAsString().substring(0,1)
                +MapUtils.getTransparentCodeAsString(15)
                +foundedGeozones.getColorAsString().substring(1);
        polygon.setStrokeColor(Color.parseColor(foundedGeozones.getColorAsString()));
        polygon.setFillColor(Color.parseColor(transparentColor));
        polygon.setStrokeWidth(UiUtil.convertDpToPixel(1, this));
    }

    /**
     * Parses the zone's string coordinates with Double.parseDouble, so a malformed value throws
     * NumberFormatException. The output keeps the input order, which is the polygon's vertex
     * order.
     */
    private List<LatLng> getPointsAsLatLng(List<Geozone.Point> points){
        List<LatLng> resultPoints = new ArrayList<>(points.size());
        LatLng latLng;
        for (int i = 0; i < points.size(); i++) {
            double lat = Double.parseDouble(points.get(i).getLat());
            double lng = Double.parseDouble(points.get(i).getLng());
            latLng = new LatLng(lat, lng);
            resultPoints.add(latLng);
        }
        return resultPoints;
    }

    /**
     * On each text change, sets a yellow rounded background at alpha 75 of 255 and posts a reset
     * to a transparent background 500 ms later. Each change posts its own reset, so with several
     * quick changes the first reset already clears the highlight.
     */
    private void addChangeTextListenerToTextView(final TextView textView) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textView.setBackgroundResource(R.drawable.bg_rounded_small_yellow);
                textView.getBackground().setAlpha(75);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        textView.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                }, 500);
            }
        });
    }

    /**
     * Only plain moving points are turned. A point with an event, drain or refuel, or with zero
     * speed, keeps rotation 0. Otherwise the course minus 180 is used, so course 90 gives -90 and
     * course 0 gives -180.
     */
    private int getMarkerRotation(HistoryMovingVehicle.GeoLogMovingVehicle geo) {
        int poiRotation = 0;
        if (geo.getEventId() == -1 && geo.getDrainId() == -1 && geo.getRefuelId() == -1 && geo.getSpeed() > 0) {
            poiRotation = geo.getCourse() - 180;
        }
        return poiRotation;
    }

    /**
     * Picks the icon for the seek thumb (isScreen false) or the point row (isScreen true). Screen
     * icons depend only on speed and trip kind. Thumb icons follow the precedence event, drain,
     * refuel, moving, then parking or stoppage, each in a selected-trip variant when the point's
     * tripId equals selectedTrip. A point with no trip, or in a Stand group (parking title),
     * counts as parking; any other stationary point counts as stoppage.
     */
    private int getPointDrawableId (HistoryMovingVehicle.GeoLogMovingVehicle geo, boolean best,
                                    boolean isScreen) {
        if(geo == null) return R.drawable.ab_icon_history_object_no_icon;
        boolean isSelectedTrip = geo.getTripId() == selectedTrip;
        Trip trip = null;
        // A tripId of -1 or one out of range leaves trip null, which the branches below treat as
        // parking.
        if(geo.getTripId() >= 0 && geo.getTripId() < trips.size()) trip = trips.get(geo.getTripId());
        if(isScreen) {
            if (geo.getSpeed() > 0) {
                return R.drawable.icon_history_object_moving_with_canvas;
            } else if (trip == null) {
                return R.drawable.icon_history_object_parking_with_canvas;
            } else if (trip.getTitleRes() == R.string.history_parking) {
                return R.drawable.icon_history_object_parking_with_canvas;
            } else {
                return R.drawable.icon_history_object_stoppage_with_canvas;
            }
        }
        else {
            if (geo.getEventId() != -1) {
                return isSelectedTrip ? R.drawable.ab_icon_history_object_alert_trip_selected : R.drawable.ab_icon_history_object_alert;
            } else if (geo.getDrainId() != -1) {
                return isSelectedTrip ? R.drawable.ab_icon_history_object_drain_trip_selected : R.drawable.ab_icon_history_object_drain;
            } else if (geo.getRefuelId() != -1) {
                return isSelectedTrip ? R.drawable.ab_icon_history_object_refuel_trip_selected : R.drawable.ab_icon_history_object_refuel;
            } else if (geo.getSpeed() > 0) {
                return isSelectedTrip ? R.drawable.ab_icon_history_object_moving_trip_selected : R.drawable.ab_icon_history_object_moving;
            } else if (trip == null) {
                return isSelectedTrip ? R.drawable.ab_icon_history_object_parking_trip_selected : R.drawable.ab_icon_history_object_parking;
            } else if (trip.getTitleRes() == R.string.history_parking) {
                return isSelectedTrip ? R.drawable.ab_icon_history_object_parking_trip_selected : R.drawable.ab_icon_history_object_parking;
            } else {
                return isSelectedTrip ? R.drawable.ab_icon_history_object_stoppage_trip_selected : R.drawable.ab_icon_history_object_stoppage;
            }
        }
    }

    /**
     * Picks the map marker icon with the same precedence as getPointDrawableId, and adds a third
     * choice: best selects the highlighted variant used for the slider's current point. A moving
     * point of the selected trip under the slider gets
     * icon_history_object_moving_selected_trip_selected. Once the slider leaves it, the point gets
     * icon_history_object_moving_selected_trip.
     */
    private int getMarkerDrawableId(HistoryMovingVehicle.GeoLogMovingVehicle geo, boolean best, boolean isScreen) {
        if(geo == null) return R.drawable.icon_history_object_no_icon;
        boolean isSelectedTrip = geo.getTripId() == selectedTrip;
        Trip trip = null;
        if(geo.getTripId() >= 0 && geo.getTripId() < trips.size()) trip = trips.get(geo.getTripId());
        if(isScreen) {
            if (geo.getSpeed() > 0) {
                return R.drawable.icon_history_object_moving_with_canvas;
            } else if (trip.getTitleRes() == R.string.history_parking) {
                return R.drawable.icon_history_object_parking_with_canvas;
            } else {
                return R.drawable.icon_history_object_stoppage_with_canvas;
            }
        }
        else {
            if (geo.getEventId() != -1) {
                if (isSelectedTrip) {
                    if (best) {
                        return R.drawable.icon_history_object_alert_selected_trip_selected;
                    } else {
                        return R.drawable.icon_history_object_alert_selected_trip;
                    }
                } else {
                    if (best) {
                        return R.drawable.icon_history_object_alert_selected;
                    } else {
                        return R.drawable.icon_history_object_alert;
                    }
                }
            } else if (geo.getDrainId() != -1) {
                if (isSelectedTrip) {
                    if (best) {
                        return R.drawable.icon_history_object_drain_selected_trip_selected;
                    } else {
                        return R.drawable.icon_history_object_drain_selected_trip;
                    }
                } else {
                    if (best) {
                        return R.drawable.icon_history_object_drain_selected;
                    } else {
                        return R.drawable.icon_history_object_drain;
                    }
                }
            } else if (geo.getRefuelId() != -1) {
                if (isSelectedTrip) {
                    if (best) {
                        return R.drawable.icon_history_object_refuel_selected_trip_selected;
                    } else {
                        return R.drawable.icon_history_object_refuel_selected_trip;
                    }
                } else {
                    if (best) {
                        return R.drawable.icon_history_object_refuel_selected;
                    } else {
                        return R.drawable.icon_history_object_refuel;
                    }
                }
            } else if (geo.getSpeed() > 0) {
                if (isSelectedTrip) {
                    if (best) {
                        return R.drawable.icon_history_object_moving_selected_trip_selected;
                    } else {
                        return R.drawable.icon_history_object_moving_selected_trip;
                    }
                } else {
                    if (best) {
                        return R.drawable.icon_history_object_moving_selected;
                    } else {
                        return R.drawable.icon_history_object_moving;
                    }
                }
            } else if (trip == null) {
                if (isSelectedTrip) {
                    if (best) {
                        return R.drawable.icon_history_object_parking_selected_trip_selected;
                    } else {
                        return R.drawable.icon_history_object_parking_selected_trip;
                    }
                } else {
                    if (best) {
                        return R.drawable.icon_history_object_parking_selected;
                    } else {
                        return R.drawable.icon_history_object_parking;
                    }
                }
            } else {
                if (trip.getTitleRes() == R.string.history_parking) {
                    if (isSelectedTrip) {
                        if (best) {
                            return R.drawable.icon_history_object_parking_selected_trip_selected;
                        } else {
                            return R.drawable.icon_history_object_parking_selected_trip;
                        }
                    } else {
                        if (best) {
                            return R.drawable.icon_history_object_parking_selected;
                        } else {
                            return R.drawable.icon_history_object_parking;
                        }
                    }
                } else {
                    if (isSelectedTrip) {
                        if (best) {
                            return R.drawable.icon_history_object_stoppage_selected_trip_selected;
                        } else {
                            return R.drawable.icon_history_object_stoppage_selected_trip;
                        }
                    } else {
                        if (best) {
                            return R.drawable.icon_history_object_stoppage_selected;
                        } else {
                            return R.drawable.icon_history_object_stoppage;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a trip's palette colour resource to the row background in the same palette slot.
     * Arrays.binarySearch finds the colour's position in pal, and that position indexes res, so
     * trip_color_3 yields bg_path_trip_3. A value of -1 gives the neutral background. The two
     * arrays must stay the same length and in matching order.
     */
    private int getColorForElementByColor(int color) {
        int[] pal = {
                R.color.trip_color_0,
                R.color.trip_color_1,
                R.color.trip_color_2,
                R.color.trip_color_3,
                R.color.trip_color_4,
                R.color.trip_color_5,
                R.color.trip_color_6,
                R.color.trip_color_7,
                R.color.trip_color_8,
                R.color.trip_color_9
        };
        int[] res = {
                R.drawable.bg_path_trip_0,
                R.drawable.bg_path_trip_1,
                R.drawable.bg_path_trip_2,
                R.drawable.bg_path_trip_3,
                R.drawable.bg_path_trip_4,
                R.drawable.bg_path_trip_5,
                R.drawable.bg_path_trip_6,
                R.drawable.bg_path_trip_7,
                R.drawable.bg_path_trip_8,
                R.drawable.bg_path_trip_9
        };
        return (color != -1) ? res[Arrays.binarySearch(pal, color)] : R.drawable.bg_path_trip;
    }

    /**
     * Re-renders a marker's icon from getMarkerDrawableId, with selected passed as the best flag,
     * scaled to size by size pixels without filtering. It then sets the marker's rotation and
     * z-index. The slider listener uses it both to highlight the new point and to restore the old
     * one.
     */
    private void updateMarker(HistoryMovingVehicle.GeoLogMovingVehicle geo, Marker marker, int size, int rotation,
                                     boolean selected, int z) {
        int resourceMarkerId = getMarkerDrawableId(geo, selected, false);
        Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(resourceMarkerId)).getBitmap();
        BitmapDescriptor bmpDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp, size, size, false));
        marker.setRotation(rotation);
        marker.setIcon(bmpDescriptor);
        marker.setZIndex(z);
    }

    /**
     * Thumb drawable at markerSize. A null geo gives the no-icon image, which is used before a
     * load and for out-of-range progress.
     */
    private Drawable getSeekThumbBitmap(final HistoryMovingVehicle.GeoLogMovingVehicle geo, final int geoRotation) {
        return getPerfectThumbBitmap(markerSize, getPointDrawableId(geo, false, false), geoRotation);
    }

    /**
     * Point-row drawable at pointMarkerSize, taken from the canvas icon set.
     */
    private Drawable getPointThumbBitmap(final HistoryMovingVehicle.GeoLogMovingVehicle geo, final int geoRotation) {
        return getPerfectThumbBitmap(pointMarkerSize, getPointDrawableId(geo, false, true), geoRotation);
    }

    /**
     * Builds a square drawable with side dimension. It scales the resource bitmap to dimension,
     * turns it when geoRotation is non-zero, and crops the centre square back to dimension.
     * Turning enlarges the bounds, so the crop offset is half of that growth: a 60 px icon turned
     * 45 degrees becomes about 85 px wide, and the crop starts about 12 px in from each edge. The
     * resource must be a BitmapDrawable.
     */
    private Drawable getPerfectThumbBitmap(final int dimension, final int markerId, final int geoRotation) {
        Bitmap in = Bitmap.createScaledBitmap(((BitmapDrawable) getResources()
                .getDrawable(markerId)).getBitmap(),
                dimension, dimension, false);
        final Bitmap bitmap = (geoRotation == 0) ? in
                : rotateBitmap(in, geoRotation);
        Bitmap thumbBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - dimension) / 2, (bitmap.getHeight() - dimension) / 2, dimension, dimension);
        return new BitmapDrawable(getResources(), thumbBitmap);
    }

    private Drawable getThumbBitmap(final int dimension, final int markerId, final int geoRotation) {
        Bitmap in = Bitmap.createScaledBitmap(((BitmapDrawable) getResources()
                .getDrawable(markerId)).getBitmap(),
                dimension, dimension, false);
        final Bitmap bitmap = (geoRotation == 0) ? in
                : rotateBitmap(in, geoRotation);
        Bitmap thumbBitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - dimension) / 2, (bitmap.getHeight() - dimension) / 2, dimension, dimension);
        Drawable res = new BitmapDrawable(getResources(), thumbBitmap);
        if(res.getMinimumHeight() != dimension) {
            int divider = res.getMinimumHeight() / dimension;
            int newDimension = dimension / divider;
            newDimension = newDimension + 1;
            in = Bitmap.createScaledBitmap(bitmap, newDimension, newDimension, false);
            res = new BitmapDrawable(getResources(), in);
        }
        return res;
    }

    /**
     * Returns a new bitmap of src turned by degree around its centre, with filtering. For angles
     * that are not multiples of 90, the bounds grow to hold the turned image.
     */
    public static Bitmap rotateBitmap(Bitmap src, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        return bmp;
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        MapView map = (MapView) findViewById(R.id.map_container);
        if (map != null) map.onResume();
    }


    @Override
    public void onPause() {
        // The MapView's pause is forwarded before the activity's own, and onResume forwards resume
        // after it.
        MapView map = (MapView) findViewById(R.id.map_container);
        if (map != null) map.onPause();
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // Map content is cleared and the MapView destroyed after the activity's own onDestroy. The
        // fields are then nulled, which drops the references to the map, the vehicle, the history
        // and the calendars.
        super.onDestroy();
        if (gMap != null) gMap.clear();
        MapView map = (MapView) findViewById(R.id.map_container);
        if (map != null) map.onDestroy();
        gMap = null;
        mVehicle = null;
        markers = null;
        historyVehicle = null;
        calendarStart = null;
        calendarStop = null;
        calendarStartDay = null;
        calendarStopDay = null;
        calendarStartExactly = null;
        calendarStopExactly = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_map:
                finish();
                break;
            case R.id.btn_choose:
                // The choose button toggles the range picker open and closed.
                llChoose.setVisibility(llChoose.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case R.id.iv_btn_close:
                llChoose.setVisibility(View.GONE);
                break;
            case R.id.choose_tv_day:
                if (switchChooseExactly.isChecked()) switchChooseExactly.setChecked(false);
                break;
            case R.id.choose_tv_exactly:
                if (!switchChooseExactly.isChecked()) switchChooseExactly.setChecked(true);
                break;
            case R.id.iv_btn_refresh:
                // Refresh applies the exact fields: setting the mode flag makes loadHistory take
                // calendarStartExactly and calendarStopExactly.
                chooseModeExactly = true;
                llChoose.setVisibility(View.GONE);
                loadHistory();
                break;
            case R.id.tv_exactly_first_date:
                createDialogFirstData();
                break;
            case R.id.tv_exactly_first_time:
                createDialogFirstDataTime();
                break;
            case R.id.tv_exactly_second_date:
                createDialogSecondData();
                break;
            case R.id.tv_exactly_second_time:
                createDialogSecondDataTime();
                break;
            case R.id.iv_more:
                handlePressMore();
                break;
            case R.id.iv_less:
                handlePressLess();
                break;
            case R.id.iv_left_trip:
                handlePressPrevTrip();
                break;
            case R.id.iv_right_trip:
                handlePressNextTrip();
                break;
            case R.id.zoom_in:
                moveCamera(CameraUpdateFactory.zoomIn());
                break;
            case R.id.zoom_out:
                moveCamera(CameraUpdateFactory.zoomOut());
                break;
        }
    }

    /**
     * A marker with no tag, or with an empty one, returns false and gets the map's default
     * handling. With several history points, a marker's tag is its geoList index, so setting it as
     * slider progress runs the full slider update, and returning true suppresses the map's own
     * centring and info window. With a single point, the slider and buttons are disabled instead.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTag() != null && !marker.getTag().toString().equals("")) {
            if (!ifOneMarker) {
                // Tags are Integers, so their string form parses back to the point index.
                sliderControl.setProgress(Integer.parseInt(marker.getTag().toString()));
                sliderControl.refreshDrawableState();

                ivBtnMore.setEnabled(true);
                ivBtnLess.setEnabled(true);
                ivBtnPrevTrip.setEnabled(true);
                ivBtnNextTrip.setEnabled(true);
            }
            else {
                sliderControl.setEnabled(false);
                ivBtnMore.setEnabled(false);
                ivBtnLess.setEnabled(false);
                ivBtnPrevTrip.setEnabled(false);
                ivBtnNextTrip.setEnabled(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the map and applies the saved map type: 0 is normal, 1 is hybrid, and any other value
     * keeps the map's default. Loading starts only in the loaded callback, so the first history
     * draw and the bounds-based camera fit find the map set and laid out. Marker, map, polygon and
     * circle taps are routed to this activity.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        int mapMode = AppSettings.getMapType(PathActivity.this);
        switch (mapMode) {
            case 0:
                gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 1:
                gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        // Both the history and the daily-runs loads start once the map has loaded. The history
        // load shows its progress dialog here and again in onCreateLoader.
        gMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                showProgressDialog(getString(R.string.getting_history_from_server));
                loadHistory();
                loadVehicleDayRuns();
            }
        });
        gMap.setOnMarkerClickListener(this);
        gMap.setOnPolylineClickListener(this);
        gMap.setOnMapClickListener(this);
        gMap.setOnPolygonClickListener(this);
        gMap.setOnCircleClickListener(this);
    }

    /**
     * Both camera helpers animate and do nothing while the map is not ready.
     */
    private void moveCamera(CameraUpdate cu) {
        if (gMap == null) return;
        gMap.animateCamera(cu);
    }

    private void moveCamera(Marker marker) {
        if (gMap == null) return;
        gMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /**
     * Date picker for the exact start. It keeps the current start's time of day and stores a new
     * Calendar, leaving the shared day calendars untouched. Dates after now are blocked by
     * setMaxDate. The pick only updates the field and takes effect when refresh is pressed.
     */
    private void createDialogFirstData() {
        DatePickerDialog dialog;
        dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, calendarStartExactly.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendarStartExactly.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendarStartExactly.get(Calendar.SECOND));
                calendarStartExactly = calendar;
                tvExactlyFirstDate.setText(DateHelper.formatShortDateOnly(calendarStartExactly));
            }},
                calendarStartExactly.get(Calendar.YEAR), calendarStartExactly.get(Calendar.MONTH), calendarStartExactly.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTime().getTime());
        dialog.show();
    }

    /**
     * Same as the start picker, for the exact stop. Start and stop order is checked later by
     * loadHistory, which shows a toast when the stop comes first.
     */
    private void createDialogSecondData() {
        DatePickerDialog dialog;
        dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, calendarStopExactly.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, calendarStopExactly.get(Calendar.MINUTE));
                calendar.set(Calendar.SECOND, calendarStopExactly.get(Calendar.SECOND));
                calendarStopExactly = calendar;
                tvExactlySecondDate.setText(DateHelper.formatShortDateOnly(calendarStopExactly));
            }},
                calendarStopExactly.get(Calendar.YEAR), calendarStopExactly.get(Calendar.MONTH), calendarStopExactly.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTime().getTime());
        dialog.show();
    }

    /**
     * 24-hour time picker for the exact start. It takes the date and seconds from the current
     * value and the hour and minute from the pick, so choosing 09:05 gives 09:05 on the stored day
     * with the old seconds.
     */
    private void createDialogFirstDataTime() {
        TimePickerDialog dialog;
        dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, calendarStartExactly.get(Calendar.YEAR));
                calendar.set(Calendar.MONTH, calendarStartExactly.get(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendarStartExactly.get(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, calendarStartExactly.get(Calendar.SECOND));
                calendarStartExactly = calendar;
                tvExactlyFirstTime.setText(DateHelper.formatShortTimeOnly(calendarStartExactly));
            }},
                calendarStartExactly.get(Calendar.HOUR_OF_DAY), calendarStartExactly.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * 24-hour time picker for the exact stop, built the same way as the start picker from the
     * current stop's date and seconds.
     */
    private void createDialogSecondDataTime() {
        TimePickerDialog dialog;
        dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, calendarStopExactly.get(Calendar.YEAR));
                calendar.set(Calendar.MONTH, calendarStopExactly.get(Calendar.MONTH));
                calendar.set(Calendar.DAY_OF_MONTH, calendarStopExactly.get(Calendar.DAY_OF_MONTH));
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, calendarStopExactly.get(Calendar.SECOND));
                calendarStopExactly = calendar;
                tvExactlySecondTime.setText(DateHelper.formatShortTimeOnly(calendarStopExactly));
            }},
                calendarStopExactly.get(Calendar.HOUR_OF_DAY), calendarStopExactly.get(Calendar.MINUTE), true);
        dialog.show();
    }

    /**
     * Steps the slider one point forward and stops at its max, the last geoList index. The slider
     * listener does the rest.
     */
    private void handlePressMore() {
        int progress = sliderControl.getProgress();
        if(progress < sliderControl.getMax()) {
            progress = progress + 1;
            sliderControl.setProgress(progress);
        }
    }

    /**
     * Steps the slider one point back and stops at 0.
     */
    private void handlePressLess() {
        int progress = sliderControl.getProgress();
        if(progress > 0) {
            progress = progress - 1;
            sliderControl.setProgress(progress);
        }
    }

    /**
     * With no selection, the press treats trip 0 as selected. Trip 0 has no predecessor, so the
     * first press does nothing. Otherwise it selects the previous trip and puts the slider on that
     * trip's first point.
     */
    private void handlePressPrevTrip() {
        if(selectedTrip == TRIP_NOT_SELECTED) selectedTrip = 0;
        if(selectedTrip >= 1) {
            selectedTrip = selectedTrip - 1;
            gotoSelectedTripStart(true);
        }
    }

    /**
     * Selects the next trip and jumps to its first point. When the selection is, or just became,
     * the last trip, the slider then moves on to that trip's last point. With three trips and trip
     * 1 selected, a press selects trip 2, visits its first point and ends on its last. With no
     * selection, counting starts from trip 0, so the first press selects trip 1. A single trip
     * jumps to its end, and an empty list does nothing.
     */
    private void handlePressNextTrip() {
        if(selectedTrip == TRIP_NOT_SELECTED) selectedTrip = 0;
        if(selectedTrip < trips.size() - 1) {
            selectedTrip = selectedTrip + 1;
            gotoSelectedTripStart(true);
        }
        if(selectedTrip == trips.size() - 1) {
            gotoSelectedTripStart(false);
        }
    }

    /**
     * Redraws the red selected-trip line, then moves the slider to the first point of the selected
     * trip when start is true, or to its last point otherwise. The trip needs at least one geo
     * point. The slider listener handles the point itself.
     */
    private void gotoSelectedTripStart(Boolean start) {
        selectedTripDisplay();
        final Trip trip = trips.get(selectedTrip);
        ArrayList<HistoryMovingVehicle.GeoLogMovingVehicle> geoPoints = trip.getGeoPoints();
        HistoryMovingVehicle.GeoLogMovingVehicle latLngPoint = geoPoints.get(start ? 0 : geoPoints.size() - 1);
        sliderControl.setProgress(latLngPoint.getPointId());
    }

    /**
     * Called when a graph is touched. It flags noCenter so the graphs are not recentred on the
     * step they just chose, then moves the slider.
     */
    @Override
    public void setHistoryProgress(int progress) {
        noCenter = true;
        sliderControl.setProgress(progress);
    }

    @Override
    public void setTimePoint(String logTime) {
    }

    /**
     * Relays a pan from one graph to all of them (the sensor list and the speed and satellite
     * graphs), so every graph scrolls together.
     */
    @Override
    public void setMovingGraphics(float x, float y) {
        if (listDrawGraphics != null && listDrawGraphics.size() > 0) {
            for (int i = 0; i < listDrawGraphics.size(); i++) {
                DrawViewGraphicsBase drawViewGraphics = listDrawGraphics.get(i);
                drawViewGraphics.moveGraphics(x, y);
                drawViewGraphics.invalidate();
            }
        }
        if (drawViewGraphicsBaseSpeed != null) {
            drawViewGraphicsBaseSpeed.moveGraphics(x, y);
            drawViewGraphicsBaseSpeed.invalidate();
        }
        if (drawViewGraphicsSatellites != null) {
            drawViewGraphicsSatellites.moveGraphics(x, y);
            drawViewGraphicsSatellites.invalidate();
        }
    }

    /**
     * Passes the selected trip index to every graph.
     */
    private void setGraphSelectedTrip(int selectedTrip) {
        if (listDrawGraphics != null && listDrawGraphics.size() > 0) {
            for (int i = 0; i < listDrawGraphics.size(); i++) {
                listDrawGraphics.get(i).setSelectedTrip(selectedTrip);
            }
        }
        if (drawViewGraphicsBaseSpeed != null) {
            drawViewGraphicsBaseSpeed.setSelectedTrip(selectedTrip);
        }
        if (drawViewGraphicsSatellites != null) {
            drawViewGraphicsSatellites.setSelectedTrip(selectedTrip);
        }
    }

    /**
     * One-time setup after the first drawn load. The hidden y places the panel's top one handle
     * height above the path navigator. A single touch listener serves both tab handles.
     */
    private void initBottomPanel() {
        bottomPanel.measure(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        yCoordinateBottomPanelHidden = llPathNavigator.getTop() - handleBottomPanel.getMeasuredHeight();
        bottomPanel.setX(0);
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A confirmed single tap selects or toggles tabs. Any other touch is handled as
                // part of a drag.
                if (gestureDetector.onTouchEvent(event)) {
                    boolean logActivated = false;
                    if (v.getId() == R.id.handle_log) {
                        if(bottomPanelActive != BOTTOM_PANEL_ACTIVE_LOG) {
                            activateTripPanel();
                            logActivated = true;
                        }
                    }
                    // A tap on the inactive tab switches to it and falls through to open the
                    // panel. A tap on the tab that is already active toggles the panel between
                    // open and hidden.
                    if (v.getId() == R.id.handle_sensors && bottomPanelActive != BOTTOM_PANEL_ACTIVE_SENSORS) {
                        activateSensorsPanel();
                    }
                    else if (!logActivated) {
                        // tap on the already active tab toggles the panel
                        if (bottomPanelOpen) {
                            bottomPanel.setY(yCoordinateBottomPanelHidden);
                            bottomPanelOpen = false;
                        }
                        else {
                            bottomPanel.setY(yCoordinateBottomPanelOpenedToTop);
                            bottomPanelOpen = true;
                        }
                        return true;
                    }
                    bottomPanel.setY(yCoordinateBottomPanelOpenedToTop);
                    return true;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // ACTION_DOWN stores y relative to the handle. Because the handle moves
                        // with the panel, each move is measured from that grip point. Grabbing 20
                        // px into the handle and moving the finger to 80 px, for example, moves
                        // the panel down 60 px, clamped between the open top and the hidden
                        // position.
                        yEvent = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float deltaY = event.getY() - yEvent;
                        float yTop = bottomPanel.getY() + deltaY;
                        if (yTop >= yCoordinateBottomPanelHidden) {
                            bottomPanel.setY(yCoordinateBottomPanelHidden);
                        }
                        else if (yTop < yCoordinateBottomPanelOpenedToTop) {
                            bottomPanel.setY(yCoordinateBottomPanelOpenedToTop);
                        }
                        else {
                            bottomPanel.setY(yTop);
                        }
                        break;
                }
                return true;
            }
        };
        handleLog.setOnTouchListener(onTouchListener);
        handleSensors.setOnTouchListener(onTouchListener);
        setBottomScreenPanelDimensions();
        bottomPanelInitialized = true;
    }

    /**
     * Reads the display size and gives each tab handle half of the width left after a margin on
     * both sides. It then makes the panel one pixel taller than the screen. On a 1080 px wide
     * screen with a 30 px margin, each handle is (1080 - 60) / 2 = 510 px. It also sets
     * screenWidth for graph centring.
     */
    private void setBottomScreenPanelDimensions() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        int handleWidth = (screenWidth - (handleMargin * 2)) / 2;
        ViewGroup.LayoutParams contLayoutParam = handleLog.getLayoutParams();
        contLayoutParam.width = handleWidth;
        handleLog.setLayoutParams(contLayoutParam);
        contLayoutParam = handleSensors.getLayoutParams();
        contLayoutParam.width = handleWidth;
        handleSensors.setLayoutParams(contLayoutParam);
        bottomPanel.measure(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        contLayoutParam = bottomPanel.getLayoutParams();
        contLayoutParam.height = screenHeight + 1;
        bottomPanel.setLayoutParams(contLayoutParam);
    }

    /**
     * After each drawn load, the panel starts hidden on the trip tab and then becomes visible.
     * Recalculating first keeps the open top in step with the new content.
     */
    private void setBottomPanelReadyToUse() {
        recalculateBottomPanelMaximumTop();
        bottomPanel.setY(yCoordinateBottomPanelHidden);
        bottomPanelOpen = false;
        activateTripPanel();
        bottomPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Places the open top so the main container plus the handle row end at the screen bottom, but
     * never above bottomScreenPanelTopOffset. A 1920 px screen with 1200 px of content and a 150
     * px handle row gives 570. With 1800 px of content the raw value is -30, so the 50 dp floor
     * (150 px at density 3) is used instead.
     */
    private void recalculateBottomPanelMaximumTop() {
        bottomPanel.measure(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        mainContainer.measure(android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        int mainContainerHeight = mainContainer.getMeasuredHeight();

        yCoordinateBottomPanelOpenedToTop = screenHeight
                - mainContainerHeight
                - handleBottomPanel.getMeasuredHeight();
        yCoordinateBottomPanelOpenedToTop = (yCoordinateBottomPanelOpenedToTop < bottomScreenPanelTopOffset)
                ? bottomScreenPanelTopOffset : yCoordinateBottomPanelOpenedToTop;
    }

    private void activateTripPanel() {
        activatePanel(true);
    }

    private void activateSensorsPanel() {
        activatePanel(false);
    }

    /**
     * Shows one container and hides the other, marks the chosen tab's background and records it in
     * bottomPanelActive. The sensors time label is shown only on the sensors tab. The open top is
     * recomputed afterwards.
     */
    private void activatePanel(boolean isTrip) {
        tripContainer.setVisibility(isTrip ? View.VISIBLE : View.GONE);
        sensorsContainer.setVisibility(isTrip ? View.GONE : View.VISIBLE);
        tvSensorsTime.setVisibility(isTrip ? View.GONE : View.VISIBLE);
        if(isTrip) {
            handleLog.setBackgroundResource(R.drawable.path_handle_tab_small_shadow_selected);
            handleSensors.setBackgroundResource(R.drawable.path_handle_tab_small_shadow);
            bottomPanelActive = BOTTOM_PANEL_ACTIVE_LOG;
        }
        else {
            handleSensors.setBackgroundResource(R.drawable.path_handle_tab_small_shadow_selected);
            handleLog.setBackgroundResource(R.drawable.path_handle_tab_small_shadow);
            bottomPanelActive = BOTTOM_PANEL_ACTIVE_SENSORS;
        }
        recalculateBottomPanelMaximumTop();
    }

    /**
     * A map tap is tested against the drawn geozone shapes. MapUtils returns -1 when no shape
     * contains the point; otherwise the geozone marker is updated and kept for the next tap.
     */
    @Override
    public void onMapClick(LatLng point) {
        checkPolygons(point);
    }

    @Override
    public void onCircleClick(Circle circle) {

    }

    @Override
    public void onPolygonClick(Polygon polygon) {

    }

    @Override
    public void onPolylineClick(Polyline polyline) {

    }

    private void checkPolygons(LatLng point) {
        int geozoneId = MapUtils.checkPolygons(point, mPolygons);
        if (geozoneId != -1)
            geozoneMarker = MapUtils.updateGeozoneMarker(mPolygons, gMap, geozoneId, mGeozonesCache, geozoneMarker, touchedGeozoneId);
    }

    /**
     * Starts loader 164 only when the daily-runs strip is enabled, which is the same setting that
     * makes the strip visible in onCreate.
     */
    private void loadVehicleDayRuns() {
        if (AppSettings.getBooleanKey("history_date_selection_control", true))
            getSupportLoaderManager().restartLoader(164, null, this);
    }

    /**
     * Starts a history load for the current mode's range, after a gate on how far back the range
     * reaches. A start before today's midnight minus the vehicle's add-on days first needs a
     * verified email (otherwise settings open with the email dialog), then an active tariff
     * (otherwise the balance dialog); if both hold, the add-on dialog shows the earliest allowed
     * date. None of these paths loads. With 7 add-on days, a start eight days back is refused, and
     * the dialog names the date seven days back.
     */
    private void loadHistory() {
        if (chooseModeExactly) {
            calendarStart = calendarStartExactly;
            calendarStop = calendarStopExactly;
        }
        else {
            calendarStart = calendarStartDay;
            calendarStop = calendarStopDay;
        }

        Calendar calendarAddonDays = Calendar.getInstance();
        calendarAddonDays.set(Calendar.HOUR_OF_DAY, 0);
        calendarAddonDays.set(Calendar.MINUTE, 0);
        calendarAddonDays.set(Calendar.SECOND, 0);
        calendarAddonDays.add(Calendar.DATE, mVehicle.getAddonHistoryDays() * (-1));

        if (calendarStart.before(calendarAddonDays)) {

            if (!AppSettings.isEmailVerified()) {

                Intent intent = new Intent(PathActivity.this, SettingsActivity.class);
                intent.putExtra(SettingsActivity.BUNDLE_SHOW_EMAIL_DIALOG, true);
                intent.putExtra(SettingsActivity.BUNDLE_FOCUS_EMAIL_FIELD, false);
                startActivity(intent);
                return;

            } else if (!mVehicle.isVehicleTariffActive()) {

                UiUtil.createBalanceDialog(false, true, 0.0f, this, this, layoutInflater);
                return;
            }

            createAlertDialog(DateHelper.formatShortDate(calendarAddonDays.getTime()));
            return;
        }

        final String intervalText = DateHelper.formatTitleIntervalDate(calendarStart, calendarStop);
        intervalName.setText(intervalText);

        routeSpeed.setText(R.string.route_default_speed);
        routeTime.setText(R.string.route_default_time);
        routeLength.setText(R.string.route_default_length);

        // A stop earlier than the start is rejected with a toast, after the title already shows
        // the requested range.
        if (calendarStart == null || calendarStop == null
                || calendarStop.getTime().before(calendarStart.getTime())) {
            Toast.makeText(this, getString(R.string.time_period_incorrect), Toast.LENGTH_LONG).show();
            return;
        }

        // A stop in the future is cut to the current time, so today's default range ends now. The
        // title still shows the full requested range.
        Calendar calendarNow = Calendar.getInstance();
        if (calendarNow.before(calendarStop)) {
            calendarStop = Calendar.getInstance();
        }

        // restartLoader replaces any running history request. onCreateLoader clears the previous
        // path before the new loader is built.
        getSupportLoaderManager().restartLoader(151, null, this);

        // Sends an analytics event carrying the interval text shown in the title.
        YandexMetricaEvents.sendEvent("History request", mVehicle, new HashMap<String, Object>() {
            {
                put("History interval", intervalText);
            }
        });

    }

    /**
     * Shown when the range starts before the add-on limit. It lists the vehicle name, the add-on
     * name and the earliest allowed date under a title naming the tariff. The positive button
     * opens TariffActivity for this vehicle id, and the negative one only closes the dialog.
     * setCancelable(false) blocks closing it with back or an outside tap.
     */
    private void createAlertDialog(String preferredDate) {
        AlertDialog.Builder alertDialog;

        LinearLayout.LayoutParams param = new  LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int paddingTop = (int) UiUtil.convertDpToPixel(6, this);
        int padding = (int) UiUtil.convertDpToPixel(20, this);
        LinearLayout ll = new LinearLayout(PathActivity.this);
        ll.setLayoutParams(param);
        ll.setPadding(padding, paddingTop, padding, 0);
        View view = layoutInflater.inflate(R.layout.d_no_history_addon, ll, false);

        TextView tvVehicleName = (TextView) view.findViewById(R.id.tv_vehicle_name);
        tvVehicleName.setText(mVehicle.getName(""));
        TextView tvAddonName = (TextView) view.findViewById(R.id.tv_addon_name);
        tvAddonName.setText(mVehicle.getAddonHistoryString());
        TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
        tvDate.setText(preferredDate);
        ll.addView(view);

        alertDialog = new AlertDialog.Builder(
                PathActivity.this,
                R.style.AlertDialogTheme);
        alertDialog.setTitle(null)
                .setMessage(null)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // do nothing
                            }
                        })
                .setPositiveButton(R.string.tariffs_change,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(PathActivity.this, TariffActivity.class);
                                intent.putExtra("vehicle_id", mVehicleId);
                                startActivity(intent);
                            }
                        });
        AlertDialog al = alertDialog.create();

        TextView customTitle = (TextView) layoutInflater.inflate(R.layout.d_custom_title, null, false);
        customTitle.setText(String.format("%s \"%s\"", getString(R.string.tariff), mVehicle.getTariffName()));
        al.setCustomTitle(customTitle);
        al.setView(ll);

        al.show();
    }

    /**
     * Resets everything tied to the previous load before a new one: the selection, the record
     * lists, the graphs, the rows, the panel and the controls. gMap.clear removes all map content,
     * including geozones and POIs, which onLoadFinished draws again after the history.
     */
    private void clearAndBlockViews() {
        selectedTrip = TRIP_NOT_SELECTED;
        trips.clear();
        refuels.clear();
        drains.clear();
        events.clear();
        drawViewGraphicsBaseSpeed = null;
        drawViewGraphicsSatellites = null;
        listDrawGraphics.clear();
        tripRow.setVisibility(View.GONE);
        pointRow.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);

        sliderControl.setEnabled(false);
        ivBtnLess.setEnabled(false);
        ivBtnMore.setEnabled(false);
        ivBtnPrevTrip.setEnabled(false);
        ivBtnNextTrip.setEnabled(false);
        sensorsContainer.removeAllViews();
        if (gMap != null) gMap.clear();
    }

    /**
     * Builds the loader for each id. Creating 151 also wipes the old result and shows the progress
     * dialog, so restarting it is all that is needed to begin a fresh load. Loader 160 expects a
     * payment float in args, and an unknown id returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 151: // history path
                clearAndBlockViews();
                showProgressDialog(getString(R.string.getting_history_from_server));
                return new PathLoader(this, mVehicleId,
                        calendarStart.getTime(),
                        calendarStop.getTime());
            case 162: // address of a history point
                // Coordinates and slider position come from the bundle built in the slider
                // listener, and the position is passed through so the result can be matched to its
                // point.
                Location location = new Location("");
                location.setLatitude(args.getDouble(BUNDLE_LAT));
                location.setLongitude(args.getDouble(BUNDLE_LNG));
                return new AddressHistoryLoader(this, location, args.getInt(BUNDLE_PROGRESS));
            case 160: // payment
                showProgressDialog();
                float cost = args.getFloat("payment");
                return new PaymentLoader(this, cost);
            case 164: // daily runs
                findViewById(R.id.progressBar_history_date_picker_with_runs).setVisibility(View.VISIBLE);
                return new LastRoughDailyRunsLoader(this, mVehicleId);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            // History results are handled first, then geozones and POIs are put back onto the map
            // that onCreateLoader cleared.
            case 151:
                handleHistory(data);
                updateGeozones();
                markerPOIs = MapUtils.addPOIs(this, gMap, markerPOIs, this);
                break;
            case 162:
                // An address result is dropped when it is null, failed, empty, or for a point the
                // slider has left. An accepted address is shown and cached on the point by
                // setAddress.
                if (data == null) return;
                AsyncResult<AddressHistoryLoader.HistoryAddress> res = (AsyncResult<AddressHistoryLoader.HistoryAddress>) data;
                AddressHistoryLoader.HistoryAddress historyAddress = res.getData();
                if (res.getApiException() != null || historyAddress == null) return;
                String address = historyAddress.getAddress();
                if (chooseMarker == historyAddress.getProgress() && address != null && !"".equals(address)) {
                    setAddress(chooseMarker, address);
                }
                break;
            // For a payment result the progress dialog closes and UiUtil handles the outcome.
            case 160:
                hideProgressDialog();
                UiUtil.handlePayment(PathActivity.this, data);
                break;
            case 164:
                handleVehicleDayRuns(data);
                break;
        }
    }

    /**
     * Sorts days newest first (right compared with left), and null entries compare as equal. A
     * failed load without a list leaves the strip as it is. Tapping a day loads it from midnight
     * to midnight.
     */
    public void handleVehicleDayRuns(Object data) {
        // The spinner is hidden whatever the result, including a failed load that leaves the strip
        // unchanged.
        findViewById(R.id.progressBar_history_date_picker_with_runs).setVisibility(View.GONE);
        final ListView historyDatePickerWithRunsView = (ListView) findViewById(R.id.history_date_picker_with_runs);
        AsyncResult<List<VehicleDayRun>> result = castObjectToDayRuns(data);
        if (result == null || result.getData() == null) return;
        List<VehicleDayRun> fullTrackDayRunsFirstValueIsTheFarthest = result.getData();

        Collections.sort(fullTrackDayRunsFirstValueIsTheFarthest, new Comparator<VehicleDayRun>() {
            @Override
            public int compare(VehicleDayRun leftDayRun, VehicleDayRun rightDayRun) {

                return (leftDayRun == null || rightDayRun == null) ? 0 : rightDayRun.date.compareTo(leftDayRun.date);
            }
        });

        final VehicleDayRunsAdapter adapter = new VehicleDayRunsAdapter(PathActivity.this, fullTrackDayRunsFirstValueIsTheFarthest);
        adapter.setItemListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // loadHistory uses these day calendars only while chooseModeExactly is false.
                final Date date = adapter.getSelectedDate(view);
                calendarStartDay = Calendar.getInstance();
                calendarStartDay.setTime(date);
                calendarStartDay.set(Calendar.HOUR_OF_DAY, 0);
                calendarStartDay.set(Calendar.MINUTE, 0);
                calendarStartDay.set(Calendar.SECOND, 0);

                calendarStopDay = Calendar.getInstance();
                calendarStopDay.setTime(date);
                calendarStopDay.set(Calendar.HOUR_OF_DAY , 0);
                calendarStopDay.set(Calendar.MINUTE, 0);
                calendarStopDay.set(Calendar.SECOND, 0);
                calendarStopDay.add(Calendar.DATE, 1);
                PathActivity.this.loadHistory();
            }
        });

        historyDatePickerWithRunsView.setAdapter(adapter);
    }

    /**
     * Only the AsyncResult type itself is checked at run time. The list's element type is not,
     * because of generic erasure.
     */
    private AsyncResult<List<VehicleDayRun>> castObjectToDayRuns(Object data) {
        return (AsyncResult<List<VehicleDayRun>>) data;
    }

    /**
     * Same unchecked cast for the history result: a non-AsyncResult throws ClassCastException
     * here, while the payload type is checked only where it is used.
     */
    private AsyncResult<HistoryMovingVehicle> castObject(Object data) {
        AsyncResult<HistoryMovingVehicle> resultVehicle =
                (AsyncResult<HistoryMovingVehicle>) data;
        return resultVehicle;
    }

    public void handleHistory(Object data) {

        // A null result, a missing log or an empty geo list each hide the dialog and show the
        // no-history toast, leaving the view as onCreateLoader cleared it.
        final HistoryMovingVehicle responseVehicle = (data == null) ? null
                : castObject(data).getData();

        if (responseVehicle == null || responseVehicle.log == null) {
            hideProgressDialog();
            Toast.makeText(PathActivity.this, getString(R.string.no_history), Toast.LENGTH_LONG).show();
            return;
        }
        historyVehicle = responseVehicle;

        geoList = historyVehicle.log.geo;
        if (geoList == null || geoList.size() == 0) {
            hideProgressDialog();
            Toast.makeText(PathActivity.this, getString(R.string.no_history), Toast.LENGTH_LONG).show();
            return;
        }

        // Refuels and drains become RefuelDrain entries in response order. Their list positions
        // are the ids later stored on the geo points.
        ArrayList<HistoryMovingVehicle.RefuelSensorsLogMovingVehicle> refuelsList = historyVehicle.log.refuels;
        if (refuelsList != null && refuelsList.size() > 0) {
            for (HistoryMovingVehicle.RefuelSensorsLogMovingVehicle refuel : refuelsList) {
                refuels.add(new RefuelDrain(refuel, this));
            }
        }

        ArrayList<HistoryMovingVehicle.RefuelSensorsLogMovingVehicle> drainsList = historyVehicle.log.drains;
        if (drainsList != null && drainsList.size() > 0) {
            for (HistoryMovingVehicle.RefuelSensorsLogMovingVehicle drain : drainsList) {
                drains.add(new RefuelDrain(drain, this));
            }
        }

        ArrayList<HistoryMovingVehicle.Messages> eventsList = historyVehicle.messages;
        if (eventsList != null && eventsList.size() > 0) {
            for (HistoryMovingVehicle.Messages message : eventsList) {
                // A message whose time cannot be parsed is logged and skipped, so event ids count
                // only the messages that parsed.
                try {
                    Event event = new Event(message);
                    events.add(event);
                }
                catch (Exception e) {
                    Log.e("PARSING HISTORY EVENTS", e.getMessage());
                }
            }
        }

        // A single pass over all points assigns point ids, resets the trip and record ids, formats
        // the texts, tracks the maximum speed and total run, and finds each record's nearest point
        // in time.
        long distanceRun = -1;
        long distanceStart = -1;
        long distanceFinish = -1;
        int maxSpeed = 0;
        for (int i = 0; i < geoList.size(); i++) {
            HistoryMovingVehicle.GeoLogMovingVehicle geo = geoList.get(i);

            long logTimePoint = geo.getLogTime();
            int speedPoint = geo.getSpeed();
            long distPoint = (geo.getRun() == null) ? -1 : geo.getRun();

            // A point's run text is its odometer distance from the first point that has a run
            // value. For runs 1000, 1500 and 3000, the texts use 500, 500 and 2000, where the
            // first 500 is the fallback. Points without a run, and the first point that has one,
            // also get the 500 fallback.
            if (distPoint != -1) {
                if (distanceRun == -1) {
                    distanceRun = distPoint;
                    distanceStart = distanceRun;
                    distanceFinish = distanceRun;
                    distPoint = -1;
                }
                else {
                    distanceFinish = distPoint;
                    distPoint = distPoint - distanceRun;
                }
            }

            if (speedPoint > maxSpeed) {
                maxSpeed = speedPoint;
            }

            geo.setPointId(i);
            geo.setTripId(-1);
            geo.setLogTimeString(DateHelper.formatPointTime(logTimePoint));
            geo.setSpeedString(speedPoint + " " + getString(R.string.kmph));
            geo.setRunString(Utils.getStringDistanceFromCm((distPoint != 0 && distPoint != -1) ? distPoint : 500));

            geo.setRefuelId(-1);
            // closestTime starts at -1, so the first point is compared against the record's time
            // plus one. A later point replaces the match only when it is strictly closer, so ties
            // keep the earlier point. With a refuel at 1000 and points at 990, 1005 and 1020, the
            // match moves to 990, then to 1005, and stays there.
            for (int l = 0; l < refuels.size(); l++) {
                RefuelDrain refuelEvent = refuels.get(l);
                if (Math.abs(logTimePoint - refuelEvent.getLogTime()) < Math.abs(refuelEvent.getClosestTime() - refuelEvent.getLogTime())) {
                    refuelEvent.setClosestTime(logTimePoint);
                    refuelEvent.setPointId(i);
                }
            }

            geo.setDrainId(-1);
            for (int l = 0; l < drains.size(); l++) {
                RefuelDrain drainEvent = drains.get(l);
                if (Math.abs(logTimePoint - drainEvent.getLogTime()) < Math.abs(drainEvent.getClosestTime() - drainEvent.getLogTime())) {
                    drainEvent.setClosestTime(logTimePoint);
                    drainEvent.setPointId(i);
                }
            }

            geo.setEventId(-1);
            for (int l = 0; l < events.size(); l++) {
                Event event = events.get(l);
                if (Math.abs(logTimePoint - event.getLogTime()) < Math.abs(event.getClosestTime() - event.getLogTime())) {
                    event.setClosestTime(logTimePoint);
                    event.setPointId(i);
                }
            }
        }

        // Each matched record writes its index onto its point. When two records of one kind match
        // the same point, the later index overwrites the earlier one, and only that one appears in
        // the point's row.
        for (int p = 0; p < refuels.size(); p++) {
            RefuelDrain closestRefuelPoint = refuels.get(p);
            int pointId = closestRefuelPoint.getPointId();
            if (pointId != -1) {
                geoList.get(pointId).setRefuelId(p);
            }
        }

        for (int p = 0; p < drains.size(); p++) {
            RefuelDrain closestDrainPoint = drains.get(p);
            int pointId = closestDrainPoint.getPointId();
            if (pointId != -1) {
                geoList.get(pointId).setDrainId(p);
            }
        }

        for (int p = 0; p < events.size(); p++) {
            Event closestEventPoint = events.get(p);
            int pointId = closestEventPoint.getPointId();
            if (pointId != -1) {
                geoList.get(pointId).setEventId(p);
            }
        }

        // The summary row shows the maximum speed, the requested span and the total run. The span
        // comes from the calendars rather than the points, so a today range cut at 14:30 passes
        // 52200 seconds to the interval formatter.
        String maxSpeedText = getString(R.string.max_speed, Integer.toString(maxSpeed));
        long distanceGlobal = distanceFinish - distanceStart;
        String distanceText = Utils.getStringDistanceFromCm((distanceGlobal != 0 && distanceGlobal != -1) ? distanceGlobal : 500);
        String timeText = DateHelper.getHistoryLocalizedInterval((int) ((calendarStop.getTime().getTime() - calendarStart.getTime().getTime()) / 1000));
        routeSpeed.setText(maxSpeedText);
        routeTime.setText(timeText);
        routeLength.setText(distanceText);

        // The centre columns of the trip, point, refuel and drain rows are aligned with the route
        // row's centre element, shifted by vehicleInfoOffset.
        int margin = routeCenterElement.getLeft() + vehicleInfoOffset;

        RelativeLayout.LayoutParams routeCenterElementParams = (RelativeLayout.LayoutParams) tripCenterElement.getLayoutParams();
        routeCenterElementParams.leftMargin = margin;
        tripCenterElement.setLayoutParams(routeCenterElementParams);

        routeCenterElementParams = (RelativeLayout.LayoutParams) pointCenterElement.getLayoutParams();
        routeCenterElementParams.leftMargin = margin;
        pointCenterElement.setLayoutParams(routeCenterElementParams);

        routeCenterElementParams = (RelativeLayout.LayoutParams) refuelCenterElement.getLayoutParams();
        routeCenterElementParams.leftMargin = margin;
        refuelCenterElement.setLayoutParams(routeCenterElementParams);

        routeCenterElementParams = (RelativeLayout.LayoutParams) drainCenterElement.getLayoutParams();
        routeCenterElementParams.leftMargin = margin;
        drainCenterElement.setLayoutParams(routeCenterElementParams);

        // The right columns need the route row's right element to be laid out, so they are aligned
        // in a one-shot global layout listener that removes itself. The route element's right
        // margin first grows by reserveOffset.
        ViewTreeObserver vto = routeRightElement.getViewTreeObserver();
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
            @Override
            public void onGlobalLayout () {
                routeRightElement.getViewTreeObserver().removeOnGlobalLayoutListener (this);

                RelativeLayout.LayoutParams routeRightElementParams = (RelativeLayout.LayoutParams) routeRightElement.getLayoutParams();
                routeRightElementParams.rightMargin += reserveOffset;
                routeRightElement.setLayoutParams(routeRightElementParams);

                int marginRight = routeRightElement.getLeft() + vehicleInfoOffset - reserveOffset;

                routeRightElementParams = (RelativeLayout.LayoutParams) tripRightElement.getLayoutParams();
                routeRightElementParams.leftMargin = marginRight;
                tripRightElement.setLayoutParams(routeRightElementParams);

                routeRightElementParams = (RelativeLayout.LayoutParams) pointRightElement.getLayoutParams();
                routeRightElementParams.leftMargin = marginRight;
                pointRightElement.setLayoutParams(routeRightElementParams);

                routeRightElementParams = (RelativeLayout.LayoutParams) refuelRightElement.getLayoutParams();
                routeRightElementParams.leftMargin = marginRight;
                refuelRightElement.setLayoutParams(routeRightElementParams);

                routeRightElementParams = (RelativeLayout.LayoutParams) drainRightElement.getLayoutParams();
                routeRightElementParams.leftMargin = marginRight;
                drainRightElement.setLayoutParams(routeRightElementParams);
            }
        });

        // Motion groups take palette colours in turn, cycling after ten; stop and stand groups get
        // -1. The twelfth motion group takes pal[11 % 10], the same colour as the second.
        int[] pal = {
                R.color.trip_color_0,
                R.color.trip_color_1,
                R.color.trip_color_2,
                R.color.trip_color_3,
                R.color.trip_color_4,
                R.color.trip_color_5,
                R.color.trip_color_6,
                R.color.trip_color_7,
                R.color.trip_color_8,
                R.color.trip_color_9
        };
        // The loop index is passed to Trip as groupId and becomes the tripId of that group's
        // points.
        ArrayList<HistoryMovingVehicle.Groups> groups = historyVehicle.groups;
        int groupTotal = pal.length;
        if (groups != null && groups.size() > 0) {
            int groupCount = 0;
            for (int trip = 0; trip < groups.size(); trip++) {
                HistoryMovingVehicle.Groups group = groups.get(trip);
                if (group != null) {
                    boolean isMotion = group.getGrType().equals("Motion");
                    int paletteColor = isMotion ? pal[groupCount % groupTotal] : -1;
                    Trip tripItem = new Trip(group, trip, geoList, refuels, drains, events, this, paletteColor);
                    if(isMotion) groupCount++;
                    trips.add(tripItem);
                }
            }
        }

        // Drawing and panel setup run only when the map shows at least one marker. Otherwise the
        // exception skips straight to the no-history toast.
        try {
            drawPathOnMap();
            tripAdapter.setData(trips);
            drawGraphics();
            // Touch listeners and handle sizes are set up on the first drawn load only. Later
            // loads reuse them and only reposition the panel.
            if(!bottomPanelInitialized) initBottomPanel();
            sliderControl.setProgress(0);
            setBottomPanelReadyToUse();
            hideProgressDialog();
        }
        catch (EmptyHistoryMarkersException e) {
            hideProgressDialog();
            Toast.makeText(PathActivity.this, getString(R.string.no_history), Toast.LENGTH_LONG).show();
            customZoomBuilder = null;
        }
        // Fits the camera to the whole path when it was drawn, and applies the shift either way.
        displayPathOrTripOnMapPerfectly(customZoomBuilder);
    }

    /**
     * With a builder, fits its bounds using 275 px of padding. Either way it then scrolls the
     * camera by a fixed 47 by -200 pixels. Both moves are immediate rather than animated, and gMap
     * must already be set.
     */
    private void displayPathOrTripOnMapPerfectly(LatLngBounds.Builder builder) {
        if(builder != null) gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 275));
        gMap.moveCamera(CameraUpdateFactory.scrollBy(47, -200));
    }

    /**
     * Builds the sensors tab: a speed graph, a satellite graph and one graph per sensor, each as
     * wide as the screen, stacked in sensorsContainer in that order. Heights are fractions of the
     * screen height. On a 1920 px phone, the speed, satellite and analog graphs get 1920 / 3.5 =
     * 548 px, and other sensors 1920 / 8.75 = 219 px. It also sets the screen-type flag in
     * UIConstantsVariables.
     */
    private void drawGraphics() {

        String startDate = DateHelper.formatLongDate(calendarStart.getTime());
        String stopDate = DateHelper.formatLongDate(calendarStop.getTime());

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return;
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int heightGraphic;
        if(getResources().getBoolean(R.bool.isTablet)) {
            UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = 1;
            heightGraphic = (int) (height / 3.2);
        }
        else {
            UIConstantsVariables.TYPE_SCREEN_MOBILE_DEVICES = 0;
            heightGraphic = (int) (height / 3.5);
        }

        // graphic type 1: speed
        drawViewGraphicsBaseSpeed = DrawViewGraphicsFactory.getGraphic(this, 1, historyVehicle, null,
                startDate, stopDate, this, true);
        drawViewGraphicsBaseSpeed.setBackgroundColor(getResources().getColor(R.color.app_color_transparent));
        drawViewGraphicsBaseSpeed.setHistoryProgressSet(this);
        RelativeLayout.LayoutParams drawRuns = new RelativeLayout.LayoutParams(width, heightGraphic);
        drawRuns.addRule(RelativeLayout.CENTER_HORIZONTAL);
        drawViewGraphicsBaseSpeed.setLayoutParams(drawRuns);
        sensorsContainer.addView(drawViewGraphicsBaseSpeed);

        // graphic type 2: satellites
        drawViewGraphicsSatellites = DrawViewGraphicsFactory.getGraphic(this, 2, historyVehicle, null,
                startDate, stopDate, this, false);
        drawViewGraphicsSatellites.setBackgroundColor(getResources().getColor(R.color.white));
        drawViewGraphicsSatellites.setHistoryProgressSet(this);
        RelativeLayout.LayoutParams drawSatellites = new RelativeLayout.LayoutParams(width, heightGraphic);
        drawSatellites.addRule(RelativeLayout.CENTER_HORIZONTAL);
        drawViewGraphicsSatellites.setLayoutParams(drawSatellites);
        sensorsContainer.addView(drawViewGraphicsSatellites);

        // Sensor graphs follow the HashMap's iteration order, which the map does not define. The
        // last factory flag alternates by position, starting with true.
        HashMap<String, HistoryMovingVehicle.SensorsLogMovingVehicle> sensorsLog = historyVehicle.log.sensors;
        if (sensorsLog != null && sensorsLog.size() > 0) {
            int i = 0;
            for (HistoryMovingVehicle.SensorsLogMovingVehicle sensor : sensorsLog.values()) {
                // graphic type 3: sensor
                DrawViewGraphicsBase drawViewGraphics = DrawViewGraphicsFactory.getGraphic(this, 3,
                        historyVehicle, sensor, startDate, stopDate, this, (i % 2 == 0));
                drawViewGraphics.setHistoryProgressSet(this);
                listDrawGraphics.add(drawViewGraphics);
                if(getResources().getBoolean(R.bool.isTablet)) {
                    if (sensor.getType().equals("Analog")) {
                        heightGraphic = (int) (height / 3.2);
                    } else {
                        heightGraphic = (int) (height / 4.800000000000001);
                    }
                }
                else{
                    if (sensor.getType().equals("Analog")) {
                        heightGraphic = (int) (height / 3.5);
                    } else {
                        heightGraphic = (int) (height / 8.75);
                    }
                }
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, heightGraphic);
                param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                drawViewGraphics.setLayoutParams(param);
                sensorsContainer.addView(drawViewGraphics);
                i++;
            }
        }
    }

    /**
     * Signals that the path produced no markers. handleHistory catches it to skip panel setup.
     */
    private static class EmptyHistoryMarkersException extends IllegalStateException {}

    /**
     * Redraws the path and enables navigation. The slider range becomes 0 to geoList.size() - 1,
     * so 240 points give 0 to 239. With one marker, the slider and buttons stay disabled as
     * clearAndBlockViews left them.
     */
    private void drawPathOnMap() {
        // The old markers are gone after gMap.clear, so no previous highlight may be restored.
        beforeMarker = -1;
        markers = drawHistoricalPathOnMap();
        if (markers == null || markers.size() == 0) {
            throw new EmptyHistoryMarkersException();
        }

        if (markers.size() == 1) {
            ifOneMarker = true;
        } else {
            ifOneMarker = false;
            sliderControl.setEnabled(true);
            sliderControl.setMax(geoList.size() - 1);
            sliderControl.setProgress(0);
            ivBtnMore.setEnabled(true);
            ivBtnLess.setEnabled(true);
            ivBtnPrevTrip.setEnabled(true);
            ivBtnNextTrip.setEnabled(true);
        }
    }

    /**
     * Returns null before the map is ready. With two or more points, only trip points get drawn
     * markers, and the list holds one marker per point of geoList (empty when no trip drew one).
     * A single point gets one marker tagged MARKER_START.
     */
    public ArrayList<Marker> drawHistoricalPathOnMap() {
        if (gMap == null) return null;

        ArrayList<Marker> markers = new ArrayList<>();
        // Each multi-point draw starts a fresh whole-path bounds builder, which drawTrip fills as
        // it adds points.
        if (geoList != null && geoList.size() > 1) {
            int size = 15;
            customZoomBuilder = new LatLngBounds.Builder();
            for (int i = 0; i < trips.size(); i++) {
                Trip trip = trips.get(i);
                int color = (trip.tripColor == -1) ? R.color.gray_dark : trip.tripColor;
                markers.addAll(drawTrip(trip, color, size));
            }
            // If no trip drew a marker, the empty list makes drawPathOnMap report no history.
            if (markers.isEmpty()) return markers;
            // The slider and the marker tags index geoList, so the list must too: a point that
            // trips share keeps the first trip's marker, one that no trip draws gets its own, hidden
            // as a step-skipped point is.
            Marker[] pointMarkers = new Marker[geoList.size()];
            for (Marker marker : markers) {
                // Tags are the Integer point ids set in drawTrip and are unboxed here. The first
                // trip to draw a point keeps its marker.
                if (pointMarkers[(int) marker.getTag()] == null) pointMarkers[(int) marker.getTag()] = marker;
            }
            markers.clear();
            for (int i = 0; i < pointMarkers.length; i++) {
                if (pointMarkers[i] == null) {
                    pointMarkers[i] = gMap.addMarker(createMarkerOptions(geoList, i, false));
                    pointMarkers[i].setTag(i);
                }
                markers.add(pointMarkers[i]);
            }
        } else if (geoList != null && geoList.size() == 1) {
            // A single point is drawn visible and is not added to the bounds builder.
            int index = 0;
            MarkerOptions options1 = createMarkerOptions(geoList, index, true);
            Marker marker = gMap.addMarker(options1);
            marker.setTag(MARKER_START);
            markers.add(marker);
        }
        return markers;
    }

    /**
     * Draws one trip as a polyline with one marker per point, each tagged with the point's geoList
     * index, and adds the points to the whole-path bounds. The step comes from the whole history,
     * not the trip: 130 points give 130 / 20 = 6, because integer division happens before
     * rounding, and fewer than 20 points give 0, which is replaced by 5. A trip with fewer than
     * two points draws nothing.
     */
    private ArrayList<Marker> drawTrip(Trip trip, int color, int size) {
        ArrayList<Marker> markers = new ArrayList<>();

        int step = Math.round(geoList.size() / 20);
        step = (step == 0) ? 5 : step;

        ArrayList<HistoryMovingVehicle.GeoLogMovingVehicle> tripGeos = trip.getGeoPoints();
        trips.indexOf(trip);

        if (tripGeos.size() > 1) {
            PolylineOptions options = new PolylineOptions();
            Marker marker;
            for (int i = 0; i < tripGeos.size(); i++) {
                boolean step_marker = i % step == 0;
                // The first and last markers are always shown. In trips other than Stop and Stand,
                // every step-th marker is shown as well, and the rest stay hidden until the slider
                // highlights them. createMarkerOptions forces event markers visible.
                boolean marker_visible = i == 0 || i == tripGeos.size() - 1;
                if (!"Stop".equals(trip.type) && !"Stand".equals(trip.type)) {
                    marker_visible = marker_visible || step_marker;
                }
                HistoryMovingVehicle.GeoLogMovingVehicle pathDataElement = tripGeos.get(i);
                int pointId = pathDataElement.getPointId();
                MarkerOptions options1 = createMarkerOptions(geoList, pointId, marker_visible);
                marker = gMap.addMarker(options1);
                marker.setTag(pathDataElement.getPointId());
                markers.add(marker);
                customZoomBuilder.include(new LatLng(pathDataElement.getLat(), pathDataElement.getLng()));
                options.add(marker.getPosition());
            }
            // color is a colour resource id, resolved here. The clickable geodesic line sits at z
            // 10, above the selected-trip line at 0.
            options.color(ContextCompat.getColor(this, color)).width(size).zIndex(10).clickable(true).geodesic(true);
            gMap.addPolyline(options);
        }
        return markers;
    }

    /**
     * Draws the selected trip as a wide red line under the trip lines and builds the bounds used
     * to zoom to it, after removing the previous red line. Positions are read from markers by
     * point id, which relies on that list being indexed like geoList.
     */
    private void selectedTripDisplay() {
        if(selectedTrip == TRIP_NOT_SELECTED) return;
        if (selectedTripPolyline != null) selectedTripPolyline.remove();
        List<HistoryMovingVehicle.GeoLogMovingVehicle> geoPoints = trips.get(selectedTrip).getGeoPoints();
        if (geoPoints.size() > 1) {
            customZoomBuilderSelectedTrip = new LatLngBounds.Builder();
            PolylineOptions options = new PolylineOptions();
            for (int i = 0; i < geoPoints.size(); i++) {
                HistoryMovingVehicle.GeoLogMovingVehicle pathDataElement = geoPoints.get(i);
                customZoomBuilderSelectedTrip.include(new LatLng(pathDataElement.getLat(), pathDataElement.getLng()));
                options.add(markers.get(geoPoints.get(i).getPointId()).getPosition());
            }
            options.color(ContextCompat.getColor(this, R.color.battery_red)).width(28).zIndex(0).
                    geodesic(true);
            selectedTripPolyline = gMap.addPolyline(options);
        }
    }

    /**
     * Builds a centred marker for geoPoints[position], using the unhighlighted icon from
     * getMarkerDrawableId scaled to markerSize and turned by getMarkerRotation. Its z-index is 1
     * for the first and last point of the whole list and 0 otherwise. Markers for points with an
     * event, drain or refuel are visible even when the caller asks for hidden.
     */
    private MarkerOptions createMarkerOptions(ArrayList<HistoryMovingVehicle.GeoLogMovingVehicle> geoPoints, int position, boolean visible) {
        LatLng latLng;
        MarkerOptions options;

        HistoryMovingVehicle.GeoLogMovingVehicle pathDataElement = geoPoints.get(position);
        latLng = new LatLng(pathDataElement.getLat(), pathDataElement.getLng());
        options = new MarkerOptions();

        // Set z-index for markers
        int z_index = ((position == 0) || (position == geoPoints.size() - 1)) ? 1 : 0;
        int rotation = getMarkerRotation(pathDataElement);

        int resource = getMarkerDrawableId(pathDataElement, false, false);

        Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(resource)).getBitmap();
        BitmapDescriptor bmpDescriptor = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bmp, markerSize, markerSize, false));

        boolean visiblePOI = visible || checkIfVisible(resource);

        options.position(latLng).anchor(.5f, .5f).
                zIndex(z_index).
                rotation(rotation).
                visible(visiblePOI).
                icon(bmpDescriptor);
        return options;
    }

    /**
     * Current slider point index, or -1 before the first valid slider update.
     */
    public int getChooseMarker() {
        return chooseMarker;
    }

    public ArrayList<HistoryMovingVehicle.GeoLogMovingVehicle> getGeoList() {
        return geoList;
    }

    /**
     * Shows the address and caches it on the point, so returning to that point does not ask again.
     * Empty text is ignored, and an out-of-range progress only skips the cache.
     */
    public void setAddress(int progress, String address) {
        if (address == null || "".equals(address)) return;
        addressView.setText(address);
        addressView.setVisibility(View.VISIBLE);
        if (geoList != null && progress >= 0 && progress < geoList.size()) geoList.get(progress).setAddress(address);
    }

    private void refuelDrainEventTests(HistoryMovingVehicle.GeoLogMovingVehicle geo, int pointId) {
        refuelTest(geo, pointId);
        drainTest(geo, pointId);
        eventTest(geo, pointId);
    }

    private void refuelTest(HistoryMovingVehicle.GeoLogMovingVehicle geo, int pointId) {
        HistoryMovingVehicle.RefuelSensorsLogMovingVehicle refuel = new HistoryMovingVehicle.RefuelSensorsLogMovingVehicle();
        HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle recordFrom = new HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle();
        recordFrom.setLogTime(geo.getLogTime());
        recordFrom.setValue(100.0f);
        HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle recordTo = new HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle();
        recordTo.setLogTime(geo.getLogTime() + 1000L);
        recordTo.setValue(253.0f);
        refuel.setFrom(recordFrom);
        refuel.setTo(recordTo);
        RefuelDrain refuelDrain = new RefuelDrain(refuel, this);
        refuelDrain.setPointId(pointId);
        refuels.add(refuelDrain);
    }

    private void drainTest(HistoryMovingVehicle.GeoLogMovingVehicle geo, int pointId) {
        HistoryMovingVehicle.RefuelSensorsLogMovingVehicle drain = new HistoryMovingVehicle.RefuelSensorsLogMovingVehicle();
        HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle recordFrom = new HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle();
        recordFrom.setLogTime(geo.getLogTime());
        recordFrom.setValue(100.0f);
        HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle recordTo = new HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle();
        recordTo.setLogTime(geo.getLogTime() + 1500L);
        recordTo.setValue(62.0f);
        drain.setFrom(recordFrom);
        drain.setTo(recordTo);
        RefuelDrain refuelDrain = new RefuelDrain(drain, this);
        refuelDrain.setPointId(pointId);
        drains.add(refuelDrain);
    }

    private void eventTest(HistoryMovingVehicle.GeoLogMovingVehicle geo, int pointId) {
        HistoryMovingVehicle.Messages message = new HistoryMovingVehicle.Messages();
        message.setTime(DateHelper.formatEventDateFromLogTime(geo.getLogTime()));
        message.setBody("\u0442\u0435\u0441\u0442\u043e\u0432\u043e\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435");
        try {
            Event event = new Event(message);
            event.setPointId(pointId);
            events.add(event);
        }
        catch (Exception e) {}
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * One refuel or drain from the sensor log. It holds time and duration texts, the value change
     * in litres, and the nearest geo point found by handleHistory. logTime is the start record's
     * time, and closestTime and pointId stay -1 until a point is matched.
     */
    static class RefuelDrain {

        private long logTime, closestTime;
        private String timeString, durString, valueString;
        private int pointId;

        RefuelDrain(HistoryMovingVehicle.RefuelSensorsLogMovingVehicle refuelDrain, Context context) {
            HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle recordFrom = refuelDrain.getFrom();
            HistoryMovingVehicle.LogRecordsSensorsLogMovingVehicle recordTo = refuelDrain.getTo();
            long from = recordFrom.getLogTime();
            long to = recordTo.getLogTime();
            this.logTime = from;
            this.timeString = DateHelper.formatPointTime(recordFrom.getLogTime());
            // The duration is the time difference cast to int and passed to the same interval
            // formatter that formats the route span in seconds.
            this.durString = DateHelper.getHistoryLocalizedInterval((int)(to - this.logTime));
            // The value is the end reading minus the start reading, truncated toward zero. 40.5 to
            // 95.2 gives 54, and a drain from 80.0 to 62.5 gives -17.
            this.valueString = ((int) (recordTo.getValue() - recordFrom.getValue())) + " " + context.getString(R.string.liters);
            this.closestTime = -1;
            this.pointId = -1;
        }

        public String getDurString() { return durString; }
        public String getTimeString() {return timeString;}
        public String getValueString() { return valueString; }
        long getClosestTime() { return closestTime; }
        void setClosestTime(long value) { this.closestTime = value; }
        long getLogTime() { return logTime; }
        int getPointId() { return pointId; }
        void setPointId(int value) { this.pointId = value; }
    }

    /**
     * A message from the history response, parsed for its time. The constructor throws when
     * parseEventDate fails or returns null, and handleHistory skips such messages.
     */
    static class Event {

        private long logTime, closestTime;
        private String timeString, text;
        private int pointId;

        Event(HistoryMovingVehicle.Messages message) throws Exception {
            Date date = DateHelper.parseEventDate(message.getTime());
            // The millisecond time divided by 1000 gives seconds, the unit in which the
            // nearest-point search compares this value with geo log times.
            this.logTime = date.getTime() / 1000;
            this.timeString = DateHelper.formatPointTime(this.logTime);
            this.text = message.getBody();
            this.closestTime = -1;
            this.pointId = -1;
        }

        public String getText() {return text;}
        public String getTimeString() {return timeString;}
        long getClosestTime() { return closestTime; }
        void setClosestTime(long value) {this.closestTime = value;}
        long getLogTime() { return logTime; }
        int getPointId() { return pointId; }
        void setPointId(int value) {this.pointId = value;}
    }

    /**
     * One group from the response (Motion, Stop, Stand or another type), with its display texts,
     * its geo points selected by time, and the refuels, drains and events of the points it claims
     * first. The constructor writes groupId onto every point inside the group's time span. Where
     * spans touch, the later group takes the shared point's tripId while both trips list the
     * point.
     */
    static class Trip {
        private String type, timeIntervalString, timeIntervalWithSecondsString, dateTimeIntervalString, durString, runString;
        private int tripColor, drawableId, drawableIdWithCanvas, titleRes;
        private ArrayList<HistoryMovingVehicle.GeoLogMovingVehicle> geoPoints;
        private ArrayList<RefuelDrain> refuels, drains;
        private ArrayList<Event> events;
        private Calendar startTime;

        Trip(HistoryMovingVehicle.Groups group, int groupId, ArrayList<HistoryMovingVehicle.GeoLogMovingVehicle> geoList,
                    ArrayList<RefuelDrain> refuels, ArrayList<RefuelDrain> drains, ArrayList<Event> events,
                    Context context, int tripColor) {

            Date start, finish;
            long timeStart, timeFinish, distanceStart, distanceFinish, distanceTrip;
            this.type = group.getGrType();
            // Stand groups get the parking title, which the icon choosers use to tell parking from
            // stoppage. Unknown types take the trip title but the no-trip icons.
            switch (this.type) {
                case "Motion" :
                    this.drawableId = R.drawable.icon_history_trip_moving_clickable_item;
                    this.drawableIdWithCanvas = R.drawable.icon_history_trip_moving_with_canvas;
                    this.titleRes = R.string.history_trip;
                    break;
                case "Stop" :
                    this.drawableId = R.drawable.icon_history_trip_traffic_light;
                    this.drawableIdWithCanvas = R.drawable.icon_history_trip_traffic_light_with_canvas;
                    this.titleRes = R.string.history_stop;
                    break;
                case "Stand" :
                    this.drawableId = R.drawable.icon_history_trip_parking;
                    this.drawableIdWithCanvas = R.drawable.icon_history_trip_parking_with_canvas;
                    this.titleRes = R.string.history_parking;
                    break;
                default:
                    this.drawableId = R.drawable.icon_history_trip_no;
                    this.drawableIdWithCanvas = R.drawable.icon_history_trip_no_with_canvas;
                    this.titleRes = R.string.history_trip;
            }
            timeStart = group.getLogTimeFrom();
            timeFinish = group.getLogTimeTo();
            start = DateHelper.longToDate(timeStart);
            finish = DateHelper.longToDate(timeFinish);
            this.startTime =  Calendar.getInstance();
            this.startTime.setTime(start);
            this.timeIntervalString = DateHelper.formatTripTimeInterval(start, finish);
            this.timeIntervalWithSecondsString = DateHelper.formatTripTimeIntervalWithSec(start, finish);
            this.dateTimeIntervalString = DateHelper.formatTripDateTimeInterval(start, finish, context.getString(R.string.time_at));
            this.durString = DateHelper.getHistoryLocalizedInterval(group.getDur());
            // Without geo points, the point and record lists stay null and runString stays unset.
            // handleHistory builds trips only after checking that geoList is not empty.
            if (geoList == null || geoList.size() == 0) return;
            this.geoPoints = new ArrayList<>();
            this.refuels = new ArrayList<>();
            this.drains = new ArrayList<>();
            this.events = new ArrayList<>();
            if (group.getGrType() != "Stop") {
                group.getGrType();
            }
            distanceStart = -1;
            distanceFinish = -1;
            for (int i = 0; i < geoList.size(); i++) {
                HistoryMovingVehicle.GeoLogMovingVehicle geo = geoList.get(i);
                long pointTime = geo.getLogTime();
                // The time bounds are inclusive, so a point exactly at one group's end and the
                // next group's start falls into both groups.
                if (timeStart <= pointTime && pointTime <= timeFinish) {
                    boolean newPoint = geo.getTripId() == -1;
                    long pointDistance = (geo.getRun() == null) ? -1 : geo.getRun();
                    geo.setTripId(groupId);
                    geoPoints.add(geo);
                    if (pointDistance != -1) {
                        if (distanceStart == -1) distanceStart = pointDistance;
                        distanceFinish = pointDistance;
                    }
                    // Records are attached only by the first trip that claims a point; newPoint is
                    // read before this trip overwrites the tripId.
                    if (newPoint) {
                        if (geo.getRefuelId() != -1) this.refuels.add(refuels.get(geo.getRefuelId()));
                        if (geo.getDrainId() != -1) this.drains.add(drains.get(geo.getDrainId()));
                        if (geo.getEventId() != -1) this.events.add(events.get(geo.getEventId()));
                    }
                }
            }
            // Trip distance is the last run value minus the first within the span. Runs from 5000
            // to 12000 give 7000. No run values, or only equal ones, give the 500 fallback.
            distanceTrip = distanceFinish - distanceStart;
            distanceTrip = (distanceTrip != 0 && distanceTrip != -1) ? distanceTrip : 500;
            this.runString = Utils.getStringDistanceFromCm(distanceTrip);
            this.tripColor = tripColor;
        }

        public String getDateTimeIntervalString() {
            return this.dateTimeIntervalString;
        }
        public ArrayList<RefuelDrain> getDrains() { return this.drains;}
        public int getDrawableId() { return this.drawableId; }
        public int getDrawableIdWithCanvas() { return this.drawableIdWithCanvas; }
        public String getDurString() { return this.durString; }
        public ArrayList<Event> getEvents() { return this.events; }
        public ArrayList<HistoryMovingVehicle.GeoLogMovingVehicle> getGeoPoints() { return this.geoPoints; }
        public ArrayList<RefuelDrain> getRefuels() {return this.refuels;}
        public String getRunString() {return runString;}
        public Calendar getStartTime() {return startTime;}
        public String getTimeIntervalString() { return this.timeIntervalString; }
        public String getTimeIntervalWithSecondsString() { return this.timeIntervalWithSecondsString; }
        public int getTitleRes() { return titleRes; }
    }

    /**
     * Lists the trips with a day header before each trip whose start day differs from the previous
     * trip's, all in one flat list of TripAdapterElement. An element's index points into the
     * adapter's own trips or days list. The adapter's trips list is filled in the activity's
     * order, so a trip index here equals selectedTrip's meaning.
     */
    class TripAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final static int VIEW_TYPE_TRIP_VIEW = 0;
        private final static int VIEW_TYPE_TRIP_HEADER = 1;

        private ArrayList<TripAdapterElement> elements = new ArrayList<>();
        private ArrayList<Trip> trips = new ArrayList<>();
        private ArrayList<String> days = new ArrayList<>();
        private RecyclerView.ViewHolder selectedHolder;

        TripAdapter(Context context) {}

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case VIEW_TYPE_TRIP_VIEW:
                    view  = layoutInflater.inflate(R.layout.a_path_trip_view, parent, false);
                    return new ViewHolderTripView(view);
                case VIEW_TYPE_TRIP_HEADER:
                    view  = layoutInflater.inflate(R.layout.a_path_trip_header, parent, false);
                    return new ViewHolderTripHeader(view);
            }
            // Only the two view types produced by setData are expected.
            throw new IllegalStateException("Unexpected view type " + viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            TripAdapterElement element = elements.get(position);
            int index = element.getIndex();
            int viewType = getItemViewType(position);
            switch (viewType) {
                case VIEW_TYPE_TRIP_VIEW:
                    final ViewHolderTripView viewHolder = (ViewHolderTripView) holder;
                    Trip trip = trips.get(index);

                    viewHolder.ivImage.setBackgroundResource(trip.getDrawableId());

                    viewHolder.tvInterval.setText(trip.getTimeIntervalWithSecondsString());

                    // Coloured trips get their palette background and others the neutral one. The
                    // selected trip overrides both.
                    int bgColor;
                    if (trip.tripColor != -1) {
                        bgColor = getColorForElementByColor(trip.tripColor);
                    } else {
                        bgColor = R.drawable.bg_path_trip;
                    }

                    if (index == selectedTrip)
                        bgColor = R.drawable.bg_path_trip_selected;

                    viewHolder.tvInterval.setBackgroundResource(bgColor);

                    viewHolder.tvTime.setText(trip.getDurString());
                    viewHolder.tvLength.setText(trip.getRunString());
                    // Child rows are rebuilt on each bind, because holders are reused between
                    // trips.
                    viewHolder.llElements.removeAllViews();
                    for (final RefuelDrain refuel : trip.getRefuels()) {
                        LinearLayout rdView = (LinearLayout) layoutInflater.inflate(R.layout.a_path_trip_refuel_drain, null);
                        rdView.findViewById(R.id.iv_rd_icon).setBackgroundResource(R.drawable.icon_history_object_refuel);
                        ((TextView) rdView.findViewById(R.id.tv_rd_start)).setText(refuel.getTimeString());
                        ((TextView) rdView.findViewById(R.id.tv_rd_time)).setText(refuel.getDurString());
                        ((TextView) rdView.findViewById(R.id.tv_rd_value)).setText(refuel.getValueString());
                        // Tapping a refuel, drain or event row hides the panel and moves the
                        // slider to the point that record was matched to.
                        rdView.setOnClickListener(new View.OnClickListener() {

                            @Override public void onClick(View v) {
                                bottomPanel.setY(yCoordinateBottomPanelHidden);
                                bottomPanelOpen = false;
                                sliderControl.setProgress(refuel.getPointId());
                            }
                        });
                        viewHolder.llElements.addView(rdView);
                    }

                    for (final RefuelDrain drain : trip.getDrains()) {
                        LinearLayout rdView = (LinearLayout) layoutInflater.inflate(R.layout.a_path_trip_refuel_drain, null);
                        rdView.findViewById(R.id.iv_rd_icon).setBackgroundResource(R.drawable.icon_history_object_drain);
                        ((TextView) rdView.findViewById(R.id.tv_rd_start)).setText(drain.getTimeString());
                        ((TextView) rdView.findViewById(R.id.tv_rd_time)).setText(drain.getDurString());
                        ((TextView) rdView.findViewById(R.id.tv_rd_value)).setText(drain.getValueString());
                        rdView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bottomPanel.setY(yCoordinateBottomPanelHidden);
                                bottomPanelOpen = false;
                                sliderControl.setProgress(drain.getPointId());
                            }
                        });
                        viewHolder.llElements.addView(rdView);
                    }

                    for (final Event event : trip.getEvents()) {
                        LinearLayout eventView = (LinearLayout) layoutInflater.inflate(R.layout.a_path_trip_event, null);
                        eventView.findViewById(R.id.iv_event_icon).setBackgroundResource(R.drawable.icon_history_object_alert);

                        ((TextView) eventView.findViewById(R.id.tv_event_start)).setText(event.getTimeString());
                        ((TextView) eventView.findViewById(R.id.tv_event_text)).setText(event.getText());
                        eventView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                bottomPanel.setY(yCoordinateBottomPanelHidden);
                                bottomPanelOpen = false;
                                sliderControl.setProgress(event.getPointId());
                            }
                        });
                        viewHolder.llElements.addView(eventView);
                    }

                    // The container's tag holds the trip index. A tap hides the panel, selects the
                    // trip if it is new, and rebinds the old and new rows to move the highlight.
                    viewHolder.llContainer.setTag(index);
                    viewHolder.llContainer.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            bottomPanel.setY(yCoordinateBottomPanelHidden);
                            bottomPanelOpen = false;

                            final int oldSelectedTrip = (int) v.getTag();
                            final Trip trip = (oldSelectedTrip == TRIP_NOT_SELECTED) ? null : trips.get(oldSelectedTrip);

                            // A newly selected trip is handled in a posted task: the red line, the
                            // graph selection, the slider on the trip's first point, and a camera
                            // fit to the trip bounds that selectedTripDisplay built. Tapping the
                            // trip that is already selected only moves the slider.
                            if (oldSelectedTrip != selectedTrip) {
                                selectedTrip = oldSelectedTrip;
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (gMap != null) {
                                            selectedTripDisplay();
                                        }
                                        setGraphSelectedTrip(selectedTrip);
                                        if(trip != null) {
                                            ArrayList<HistoryMovingVehicle.GeoLogMovingVehicle> geoPoints = trip.getGeoPoints();
                                            if(geoPoints.size() > 0) sliderControl.setProgress(geoPoints.get(0).getPointId());
                                            displayPathOrTripOnMapPerfectly(customZoomBuilderSelectedTrip);
                                        }
                                    }
                                }, 0);
                            }
                            else {
                                if(trip != null) {
                                    ArrayList<HistoryMovingVehicle.GeoLogMovingVehicle> geoPoints = trip.getGeoPoints();
                                    if(geoPoints.size() > 0) sliderControl.setProgress(geoPoints.get(0).getPointId());
                                }
                            }

                            // Rebinding runs in a posted task after this click returns. The
                            // previously selected holder is rebound first, so its background falls
                            // back to the trip colour.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (selectedHolder != null) bindViewHolder(selectedHolder, selectedHolder.getAdapterPosition());
                                    selectedHolder = holder;
                                    bindViewHolder(selectedHolder, selectedHolder.getAdapterPosition());
                                }
                            }, 0);
                        }
                    });
                    break;
                case VIEW_TYPE_TRIP_HEADER:
                    ((ViewHolderTripHeader) holder).tvName.setText(days.get(index));
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return elements.size();
        }

        @Override
        public int getItemViewType(int position) {
            return elements.get(position).getType();
        }

        /**
         * Rebuilds elements, trips and days from the given list, then notifies the view; null
         * gives an empty list. Headers compare each trip only with the previous header's day.
         * Trips starting at 22:00, 01:00 the next day and 05:00 give header, trip, header, trip,
         * trip.
         */
        private void setData(ArrayList<Trip> trips) {
            this.elements.clear();
            this.trips.clear();
            this.days.clear();
            if(trips == null) {
                notifyDataSetChanged();
                return;
            }
            Calendar currentDay = null;
            for(Trip trip : trips) {
                final Calendar startTime = trip.getStartTime();
                if(currentDay == null
                        || startTime.get(Calendar.YEAR) != currentDay.get(Calendar.YEAR)
                        || startTime.get(Calendar.MONTH) != currentDay.get(Calendar.MONTH)
                        || startTime.get(Calendar.DAY_OF_MONTH) != currentDay.get(Calendar.DAY_OF_MONTH)) {
                    currentDay = startTime;
                    days.add(DateHelper.formatTripHeaderTitle(currentDay.getTime()));
                    elements.add(new TripAdapterElement(VIEW_TYPE_TRIP_HEADER, days.size() - 1));
                }
                this.trips.add(trip);
                elements.add(new TripAdapterElement(VIEW_TYPE_TRIP_VIEW, this.trips.size() - 1));
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Pairs a view type with an index into the adapter's trips or days list.
     */
    class TripAdapterElement {
        private final int type;
        private final int index;
        TripAdapterElement(int type, int index) {
            this.type = type;
            this.index = index;
        }
        public int getIndex() {
            return index;
        }
        public int getType() {
            return type;
        }
    }

    /**
     * Holds the trip row's views, looked up once per inflated row.
     */
    class ViewHolderTripView extends RecyclerView.ViewHolder {
        public LinearLayout llContainer, llElements;
        public TextView tvInterval, tvTime, tvLength;
        public ImageView ivImage;

        ViewHolderTripView(final View view) {
            super(view);
            llContainer = (LinearLayout) view.findViewById(R.id.ll_trip_container);
            llElements = (LinearLayout) view.findViewById(R.id.ll_trip_elements);
            ivImage = (ImageView) view.findViewById(R.id.iv_trip_image);
            tvInterval = (TextView) view.findViewById(R.id.tv_trip_interval);
            tvTime = (TextView) view.findViewById(R.id.tv_trip_time);
            tvLength = (TextView) view.findViewById(R.id.tv_trip_length);
        }
    }

    class ViewHolderTripHeader extends RecyclerView.ViewHolder {
        public TextView tvName;
        ViewHolderTripHeader(View view) {
            super(view);
            tvName = (TextView) view.findViewById(R.id.tv_day_name);
        }
    }

    /**
     * Returning true from onSingleTapUp makes GestureDetector.onTouchEvent report a tap when the
     * finger lifts. The handle listener uses this to tell taps from drags.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) { return true; }
    }

    /**
     * Lists the icons that force a marker visible: every alert, drain and refuel variant, plus the
     * parking canvas icon.
     */
    private boolean checkIfVisible(int drawableId) {
        return (
                    drawableId == R.drawable.icon_history_object_parking_with_canvas ||
                            drawableId == R.drawable.icon_history_object_alert_selected_trip_selected ||
                            drawableId == R.drawable.icon_history_object_alert_selected_trip ||
                            drawableId == R.drawable.icon_history_object_alert_selected ||
                            drawableId == R.drawable.icon_history_object_alert ||
                            drawableId == R.drawable.icon_history_object_drain_selected_trip_selected ||
                            drawableId == R.drawable.icon_history_object_drain_selected_trip ||
                            drawableId == R.drawable.icon_history_object_drain_selected ||
                            drawableId == R.drawable.icon_history_object_drain ||
                            drawableId == R.drawable.icon_history_object_refuel_selected_trip_selected ||
                            drawableId == R.drawable.icon_history_object_refuel_selected_trip ||
                            drawableId == R.drawable.icon_history_object_refuel_selected ||
                            drawableId == R.drawable.icon_history_object_refuel
        );
    }
}
