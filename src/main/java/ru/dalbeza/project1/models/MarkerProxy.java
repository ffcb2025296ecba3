/*
 * Lays out a set of button markers around a vehicle's map marker. Each layout pass projects the
 * vehicle position to screen pixels, shifts it by fixed dp offsets, and projects the result back
 * to a LatLng. It then either adds a marker or moves the one already stored under that button's
 * key in mMarkers. Which buttons appear depends on the vehicle's rights and, for the route button,
 * on whether a position date exists. A Handler spins the refresh button in 5-degree steps while
 * checkCommandResult sees a command still pending, and releaseResources removes the buttons and
 * stops the spinning.
 */
package ru.dalbeza.project1.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.controller.api.ApiCall;
import ru.dalbeza.project1.controller.api.ApiServiceConnection;
import ru.dalbeza.project1.controller.api.call.PostCommand;
import ru.dalbeza.project1.ui.object.TariffActivity;
import ru.dalbeza.project1.util.UiUtil;

public class MarkerProxy {
    /**
     * Keys into mMarkers, one per button; the refresh key is the one rotated by the spinner.
     */
    private static final String MARKER_ROUTE = "route";
    private static final String MARKER_SETTINGS = "settings";
    private static final String MARKER_CALL = "call";
    private static final String MARKER_COMMANDS = "commands";
    private static final String MARKER_SMS = "sms";
    private static final String MARKER_REFRESH = "refresh";

    /**
     * Reason strings passed through updateUI to updateMarkers; dispatchTouchEvent passes the touch
     * one.
     */
    public static final String UPDATE_MARKER_REASON_CAMERA_CHANGED = "camera_changed";
    public static final String UPDATE_MARKER_REASON_TOUCH_EVENT = "touch_event";

    /**
     * Button markers by key; a null lookup means the button has not been added yet, which is how
     * each layout pass chooses between addMarker and setPosition.
     */
    private Map<String, com.google.android.gms.maps.model.Marker> mMarkers = new HashMap<>();
    /**
     * The model-level Marker, a different type from the map SDK markers used for buttons;
     * releaseResources removes the buttons only while it is non-null.
     */
    private Marker mMarker;
    private Vehicle mVehicle;
    private GoogleMap mMap;
    private Activity mActivity;

    private Handler mHandler = new Handler();
    /**
     * True while the rotation runnable is scheduled; the runnable reads it to decide whether to
     * repost itself.
     */
    private boolean mUpdaterWorked;
    /**
     * Angle in degrees applied on the next tick, stepping 0, -5, ..., -355 and wrapping back to 0.
     */
    private int mLastRotation = 0;
    private LayoutInflater layoutInflater;
    /**
     * Records whether hideUI or showUI ran last so repeated calls skip the loop.
     */
    private boolean markersVisible = true;

    private ApiServiceConnection mApiServiceConnection;

    /**
     * Captured in the constructor, as an empty list when the vehicle or its rights are null, so
     * contains checks never see null; swapping the vehicle through updateUI leaves this list as it
     * was.
     */
    private List<String> rights;

    public MarkerProxy(Marker marker,
                       Vehicle vehicle,
                       GoogleMap map,
                       Activity activity,
                       ApiServiceConnection apiServiceConnection) {
        mMarker = marker;
        mVehicle = vehicle;
        rights = (mVehicle != null && mVehicle.rights != null) ? mVehicle.rights : new ArrayList<String>();
        mMap = map;
        mActivity = activity;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mApiServiceConnection = apiServiceConnection;

        // Lays out the buttons once at construction, with no reason.
        updateMarkers(null);
    }

    public com.google.android.gms.maps.model.Marker getMarker() {
        return mMarker;
    }

    /**
     * Compares with equals against every stored button, letting a caller tell button taps from
     * taps on other markers; false when no buttons exist.
     */
    public boolean isMarkerButton(com.google.android.gms.maps.model.Marker marker) {

        for (Map.Entry<String, com.google.android.gms.maps.model.Marker> entry : mMarkers.entrySet()) {
            if (marker.equals(entry.getValue())) {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("unused")
    public boolean handleMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        if (!isMarkerButton(marker)) { return false; }

        return false;
    }

    @SuppressWarnings("unused")
    private void createAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme);
        builder.setTitle(String.format("%s \"%s\"", mActivity.getString(R.string.tariff), mVehicle.getTariffName()))
                .setMessage(String.format("%s %s %s", mActivity.getString(R.string.tariffs_no_commands_1), mVehicle.getName(""), mActivity.getString(R.string.tariffs_no_commands_2)))
                .setCancelable(false)
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) { }
                        })
                .setPositiveButton(R.string.tariffs_change, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mActivity, TariffActivity.class);
                        intent.putExtra("vehicle_id", mVehicle.id);
                        mActivity.startActivity(intent);
                    }
                });
        AlertDialog alert = builder.create();

        TextView customTitle = (TextView) layoutInflater.inflate(R.layout.d_custom_title, null, false);
        customTitle.setText(String.format("%s \"%s\"", mActivity.getString(R.string.tariff), mVehicle.getTariffName()));

        alert.setCustomTitle(customTitle);
        alert.show();
    }

    /**
     * Decides whether the refresh button keeps spinning. It spins while the API connection still
     * holds a pending PostCommand for this vehicle and command name, or while the vehicle's
     * position command exists with a status other than "Completed". Otherwise the spinner stops.
     */
    private void checkCommandResult(String commandName) {

        // After releaseResources the activity is null, so a late call only repeats the cleanup
        // instead of using the activity.
        if (mActivity == null) {
            releaseResources();
            return;
        }

        List<ApiCall> list = mApiServiceConnection.getPendingApiCalls(PostCommand.create(mVehicle.id, commandName));

        Command command = mVehicle.getMlpPositionCommand(mActivity);

        if (list.size() != 0 || (command != null && !command.status.equals("Completed"))) {
            startRefreshUpdater();
            return;
        }

        stopRefreshUpdater();
    }

    /**
     * One animation tick applies the current angle, then steps it by -5 degrees. Starting from 0,
     * it reaches -360 after 72 ticks and resets to 0, so at 25 ms per tick a full turn takes about
     * 1.8 s.
     */
    private void updateBitmapRotation() {
        com.google.android.gms.maps.model.Marker marker = mMarkers.get(MARKER_REFRESH);
        if (marker == null) {
            return;
        }

        marker.setRotation(mLastRotation);

        mLastRotation -= 5;

        if (mLastRotation == -360 ) {
            mLastRotation = 0;
        }
    }

    /**
     * Only drags (ACTION_MOVE) trigger a relayout; down, up and other actions are ignored.
     */
    public void dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() != MotionEvent.ACTION_MOVE) {
            return;
        }

        updateMarkers(UPDATE_MARKER_REASON_TOUCH_EVENT);
    }

    public void updateUI(Marker marker, Vehicle vehicle) {
        updateUI(marker, vehicle, null);
    }

    /**
     * Null arguments keep the current marker or vehicle, so a caller can pass only what changed.
     */
    public void updateUI(Marker marker, Vehicle vehicle, String updateReason) {
        if (marker != null) {
            mMarker = marker;
        }

        if (vehicle != null) {
            mVehicle = vehicle;
        }

        updateMarkers(updateReason);
    }

    /**
     * The markersVisible flag turns repeated hide or show calls into no-ops.
     */
    public void hideUI() {
        if (!markersVisible) {
            return;
        }

        for (Map.Entry<String, com.google.android.gms.maps.model.Marker> next : mMarkers.entrySet()) {
            next.getValue().setVisible(false);
        }

        markersVisible = false;
    }

    public void showUI() {
        if (markersVisible) {
            return;
        }

        for (Map.Entry<String, com.google.android.gms.maps.model.Marker> next : mMarkers.entrySet()) {
            next.getValue().setVisible(true);
        }

        markersVisible = true;
    }

    /**
     * Removes every button from the map and empties the map, but only while mMarker is set; the
     * rotation runnable is unscheduled and the activity reference dropped either way.
     */
    public void releaseResources() {
        if (mMarker != null && mMarkers.size() > 0) {
            for (Map.Entry<String, com.google.android.gms.maps.model.Marker> next : mMarkers.entrySet()) {
                next.getValue().remove();
            }

            mMarkers.clear();
        }

        // Dropping the queued callback ends the self-reposting chain even if mUpdaterWorked is
        // still true.
        mHandler.removeCallbacks(runnable);

        mActivity = null;
    }

    private void updateMarkers(String updateReason) {
    }

    /**
     * Layout for tracker vehicles, measured from the vehicle's screen point. Settings goes at
     * (-75dp, +20dp) and call at (+45dp, +85dp). Route goes at (-45dp, +85dp) only with
     * PathAccess, and commands at (+75dp, +20dp) only with Immobilization or CommandAccess.
     */
    private void updateMarkersForTracker(String updateReason) {
        LatLng objectPos = mVehicle.getPosition();
        // Without a position there is nothing to anchor to, so existing buttons stay where they
        // were.
        if (objectPos == null) {
            return;
        }

        Projection projection = mMap.getProjection();

        Point point = projection.toScreenLocation(objectPos);

        int objectPosX = point.x;
        int objectPosY = point.y;

        // Pixels per dp; for example, at 2 px per dp the settings offset becomes 150 px left and
        // 40 px down from the vehicle point.
        float dp = UiUtil.convertDpToPixel(1, App.getInstance());

        // add or update settings marker
        com.google.android.gms.maps.model.Marker marker = mMarkers.get(MARKER_SETTINGS);
        // Offsets are applied in screen pixels and converted back with fromScreenLocation, so
        // button spacing on screen stays the same at any zoom level.
        Point p = new Point(objectPosX - (int) (75 * dp), objectPosY + (int) (20 * dp));
        if (marker == null) {

            MarkerOptions options = new MarkerOptions()
                    .position(projection.fromScreenLocation(p))
                    .icon(getMarkerIconFromDrawable(R.drawable.btn_vehicle_info_bg));

            marker = mMap.addMarker(options);
            mMarkers.put(MARKER_SETTINGS, marker);
        } else {
            marker.setPosition(projection.fromScreenLocation(p));
        }

        // add or update route marker
        if (rights.contains(EnumerationRightVehicle.PathAccess.toString())) {
            marker = mMarkers.get(MARKER_ROUTE);
            p = new Point(objectPosX - (int) (45 * dp), objectPosY + (int) (85 * dp));
            if (marker == null) {

                MarkerOptions options = new MarkerOptions()
                        .position(projection.fromScreenLocation(p))
                        .icon(getMarkerIconFromDrawable(R.drawable.btn_history_bg));

                marker = mMap.addMarker(options);
                mMarkers.put(MARKER_ROUTE, marker);
            } else {
                marker.setPosition(projection.fromScreenLocation(p));
            }

            // The route button is placed but hidden until the vehicle has a position date.
            if (mVehicle.posDate == null) {
                marker.setVisible(false);
            } else {
                marker.setVisible(true);
            }
        }

        // add or update call marker
        marker = mMarkers.get(MARKER_CALL);
        p = new Point(objectPosX + (int) (45 * dp), objectPosY + (int) (85 * dp));
        if (marker == null) {

            MarkerOptions options = new MarkerOptions()
                    .position(projection.fromScreenLocation(p))
                    .icon(getMarkerIconFromDrawable(R.drawable.btn_call_bg));

            marker = mMap.addMarker(options);
            mMarkers.put(MARKER_CALL, marker);
        } else {
            marker.setPosition(projection.fromScreenLocation(p));
        }

        if (rights.contains(EnumerationRightVehicle.Immobilization.toString()) || rights.contains(EnumerationRightVehicle.CommandAccess.toString())){
            // add or update commands marker
            marker = mMarkers.get(MARKER_COMMANDS);
            p = new Point(objectPosX + (int) (75 * dp), objectPosY + (int) (20 * dp));
            if (marker == null) {

                MarkerOptions options = new MarkerOptions()
                        .position(projection.fromScreenLocation(p))
                        .icon(getMarkerIconFromDrawable(R.drawable.btn_commands_bg));

                marker = mMap.addMarker(options);
                mMarkers.put(MARKER_COMMANDS, marker);
            } else {
                marker.setPosition(projection.fromScreenLocation(p));
            }
        }
    }

    /**
     * Same layout as the tracker variant, except a chat button at (+75dp, +20dp) takes the place
     * of commands and is shown regardless of rights.
     */
    private void updateMarkersAnotherDevice(String updateReason) {
        Projection projection = mMap.getProjection();

        Point point = projection.toScreenLocation(mVehicle.getPosition());

        int objectPosX = point.x;
        int objectPosY = point.y;

        com.google.android.gms.maps.model.Marker marker;
        marker = mMarkers.get(MARKER_SETTINGS);
        float dp = UiUtil.convertDpToPixel(1, App.getInstance());
        Point p = new Point(objectPosX - (int) (75 * dp), objectPosY + (int) (20 * dp));
        if (marker == null) {

            MarkerOptions options = new MarkerOptions()
                    .position(projection.fromScreenLocation(p))
                    .icon(getMarkerIconFromDrawable(R.drawable.btn_vehicle_info_bg));

            marker = mMap.addMarker(options);
            mMarkers.put(MARKER_SETTINGS, marker);
        } else {
            marker.setPosition(projection.fromScreenLocation(p));
        }

        if (rights.contains(EnumerationRightVehicle.PathAccess.toString())) {
            marker = mMarkers.get(MARKER_ROUTE);
            p = new Point(objectPosX - (int) (45 * dp), objectPosY + (int) (85 * dp));
            if (marker == null) {

                MarkerOptions options = new MarkerOptions()
                        .position(projection.fromScreenLocation(p))
                        .icon(getMarkerIconFromDrawable(R.drawable.btn_history_bg));

                marker = mMap.addMarker(options);
                mMarkers.put(MARKER_ROUTE, marker);
            } else {
                marker.setPosition(projection.fromScreenLocation(p));
            }

            if (mVehicle.posDate == null) {
                marker.setVisible(false);
            } else {
                marker.setVisible(true);
            }
        }

        marker = mMarkers.get(MARKER_CALL);
        p = new Point(objectPosX + (int) (45 * dp), objectPosY + (int) (85 * dp));
        if (marker == null) {

            MarkerOptions options = new MarkerOptions()
                    .position(projection.fromScreenLocation(p))
                    .icon(getMarkerIconFromDrawable(R.drawable.btn_call_bg));

            marker = mMap.addMarker(options);
            mMarkers.put(MARKER_CALL, marker);
        } else {
            marker.setPosition(projection.fromScreenLocation(p));
        }

        marker = mMarkers.get(MARKER_SMS);
        p = new Point(objectPosX + (int) (75 * dp), objectPosY + (int) (20 * dp));
        if (marker == null) {

            MarkerOptions options = new MarkerOptions()
                    .position(projection.fromScreenLocation(p))
                    .icon(getMarkerIconFromDrawable(R.drawable.btn_chat_bg));

            marker = mMap.addMarker(options);
            mMarkers.put(MARKER_SMS, marker);
        } else {
            marker.setPosition(projection.fromScreenLocation(p));
        }
    }

    /**
     * Layout for the user's own device, with only settings at (+60dp, +70dp) and route at (-60dp,
     * +70dp). When the position is null, both existing buttons are hidden and the method returns
     * before any projection.
     */
    private void updateMarkersForMyDevice(String updateReason) {
        com.google.android.gms.maps.model.Marker settingsMarker = mMarkers.get(MARKER_SETTINGS);
        com.google.android.gms.maps.model.Marker routeMarker = mMarkers.get(MARKER_ROUTE);

        boolean hideMarkers = false;

        LatLng objectPos = mVehicle.getPosition();
        if (objectPos == null) {
            hideMarkers = true;
        }

        // Visibility is set before the early return, so buttons from an earlier pass disappear
        // when the position is lost and reappear once it returns.
        if (settingsMarker != null) {
            settingsMarker.setVisible(!hideMarkers);
        }

        if (routeMarker != null) {
            routeMarker.setVisible(!hideMarkers);
        }

        if (hideMarkers) {
            return;
        }

        Projection projection = mMap.getProjection();

        Point point = projection.toScreenLocation(objectPos);

        int objectPosX = point.x;
        int objectPosY = point.y;

        float dp = UiUtil.convertDpToPixel(1, App.getInstance());

        Point p = new Point(objectPosX + (int) (60 * dp), objectPosY + (int) (70 * dp));

        if (settingsMarker == null) {

            MarkerOptions options = new MarkerOptions();
            options.position(projection.fromScreenLocation(p));
            options.icon(getMarkerIconFromDrawable(R.drawable.btn_vehicle_info_bg));
            settingsMarker = mMap.addMarker(options);

            mMarkers.put(MARKER_SETTINGS, settingsMarker);
        } else {
            settingsMarker.setPosition(projection.fromScreenLocation(p));
        }

        p = new Point(objectPosX - (int) (60 * dp), objectPosY + (int) (70 * dp));
        if (routeMarker == null) {

            MarkerOptions options = new MarkerOptions();
            options.position(projection.fromScreenLocation(p));
            options.icon(getMarkerIconFromDrawable(R.drawable.btn_history_bg));
            routeMarker = mMap.addMarker(options);

            mMarkers.put(MARKER_ROUTE, routeMarker);
        } else {
            routeMarker.setPosition(projection.fromScreenLocation(p));
        }

        // Hides the route button while posDate is null, overriding the visibility set above.
        if (mVehicle.posDate == null) {
            routeMarker.setVisible(false);
        } else {
            routeMarker.setVisible(true);
        }
    }

    /**
     * Renders the drawable into a square 60dp ARGB_8888 bitmap, for example 180 by 180 px at 3 px
     * per dp, so every button icon has the same size whatever the drawable's own size. Returns
     * null if the drawable is missing.
     */
    private BitmapDescriptor getMarkerIconFromDrawable(@SuppressWarnings("SameParameterValue") int drawableId) {
        Drawable drawable = mActivity.getResources().getDrawable(drawableId);
        if (drawable == null) {
            return null;
        }

        int size = (int) (UiUtil.convertDpToPixel(60, mActivity));

        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * runnable for update bitmap's rotation
     */
    private Runnable runnable = new Runnable() {
        // Ticks every 25 ms; each run reposts itself only while mUpdaterWorked is true, so
        // clearing the flag ends the loop after the current tick.
        @Override
        public void run() {
            updateBitmapRotation();
            if (mUpdaterWorked) {
                mHandler.postDelayed(runnable, 25);
            }
        }
    };

    /**
     * The guard keeps a single chain of ticks; posting twice would run two chains and double the
     * spin speed.
     */
    private void startRefreshUpdater() {
        if (mUpdaterWorked) {
            return;
        }

        mUpdaterWorked = true;
        mHandler.postDelayed(runnable, 25);
    }

    /**
     * Clears the flag, drops any queued tick and snaps the refresh button back to 0 degrees;
     * mLastRotation keeps its value, so the next spin resumes from that angle.
     */
    private void stopRefreshUpdater() {
        mUpdaterWorked = false;
        mHandler.removeCallbacks(runnable);

        com.google.android.gms.maps.model.Marker marker = mMarkers.get(MARKER_REFRESH);
        if (marker == null) {
            return;
        }

        marker.setRotation(0);
    }
}
