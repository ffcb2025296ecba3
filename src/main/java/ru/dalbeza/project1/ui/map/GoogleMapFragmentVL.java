/*
 * Shows vehicles, geozones and trip history on a Google map, with the host activity feeding data
 * and receiving events through MapDataListener. Setup runs in order: onAttach binds the listener,
 * onActivityCreated calls resetMap to create the marker and overlay maps and request the map, and
 * onMapReady restores the camera, sets the UI and registers the callbacks. Vehicle markers live in
 * mObjectMarkers by vehicle id. Geozone overlays (Polygon or Circle) live in mPolygons, with their
 * models in mGeozonesCache under the same ids. touchedGeozoneId ties map taps, the label marker,
 * editing and point export to one zone. History trips are drawn as paired grey and coloured
 * polylines tagged with their HistoryTrip, then shown or hidden per trip or per day.
 */
package ru.dalbeza.project1.ui.map;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.MarkerProxy;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.models.history.HistoryDayTotal;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2;
import ru.dalbeza.project1.models.history.HistoryMovingVehicleV2.GeoLogMovingVehicleV2;
import ru.dalbeza.project1.models.history.HistoryTrip;
import ru.dalbeza.project1.ui.BaseMapActivity;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.UiUtil;

/**
 * Acts as the GoogleMap listener for markers, info windows, camera, taps, drags and overlay
 * clicks, and as the map side of BaseMapActivity. Several of these handlers are empty. Only those
 * passed to the map in setGoogleMapUInterface and setMapCallBacks ever receive events.
 */
public class GoogleMapFragmentVL extends BaseGoogleMapFragment implements BaseMapActivity.BaseMapListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnPolylineClickListener, GoogleMap.OnCircleClickListener, GoogleMap.OnPolygonClickListener {
    /**
     * Host activity, cast in onAttach and set to null in onDetach; some methods check it for null,
     * others assume it is set.
     */
    private MapDataListener mDataListener;
    /**
     * Vehicle id to map marker. It is a ConcurrentHashMap from resetMap, so deleteObjectMarkers
     * can remove entries while it iterates without a ConcurrentModificationException.
     */
    private Map<Integer, Marker> mObjectMarkers;
    /**
     * Id of the geozone currently selected or being edited, or -1 for none; it is the key into
     * mPolygons for the edit, colour and camera helpers.
     */
    private int touchedGeozoneId = -1;
    private Marker mLastShownMarker;
    /**
     * Set to true by resetMap as soon as the containers exist, before getMapAsync has delivered
     * the map; isMapReady returns it.
     */
    private boolean mapReady = false;
    /**
     * Set when a geozone mode check throws IllegalStateException; the map-loaded callback then
     * runs checkGeozoneMode again.
     */
    private boolean needCheckGeozoneMode = false;
    /**
     * Model of the geozone hit by the last map tap, or null when the tap missed every zone.
     */
    private Geozone selectedGeozone;
    /**
     * Geozone id to its overlay; values are Polygon or Circle, so every reader checks instanceof
     * before casting.
     */
    private Map<Integer, Object> mPolygons;
    /**
     * Geozone id to model for each drawn zone, filled by the draw methods and pruned together with
     * mPolygons.
     */
    private Map<Integer, Geozone> mGeozonesCache;
    /**
     * Preview polygon for a geozone being drawn; updatePolygonPoints replaces it on each new
     * corner and onMarkerDrag reshapes it.
     */
    private Polygon polygonGeozone;
    /**
     * Draggable corner markers in tap order, which is also the vertex order of the preview polygon
     * and of the exported points.
     */
    private List<Marker> arrayMarkers;
    /**
     * Drawing mode, compared by string: "none", "Polygon" or "Circle".
     */
    private String selectedGeozoneType = "none";
    //Маркер геозоны
    private Marker geozoneMarker;
    public int chooseMarker = -1;
    public int beforeMarker = -1;
    /**
     * Receives forwarded touch events, is told to hide its UI before camera animations, and is
     * released and set to null on a map tap.
     */
    MarkerProxy mProxy;
    /**
     * POI markers, handed to MapUtils.addPOIs and replaced by the list it returns.
     */
    private ArrayList<Marker> markerPOIs;
    /**
     * Coloured top polyline of each drawn trip, tagged with its HistoryTrip; null before the first
     * draw and after deleteRouteFromMap.
     */
    private ArrayList<Polyline> pathPolynes;
    /**
     * Grey polylines drawn under the coloured ones, one per trip and tagged with the same
     * HistoryTrip.
     */
    private ArrayList<Polyline> underLinePathPolynes;
    /**
     * Bounds of every point of every drawn trip; null when no trip had more than one point.
     */
    private LatLngBounds.Builder customZoomBuilder;
    /**
     * Bounds of the last selected trip or day, rebuilt by getBoundsForPoints.
     */
    private LatLngBounds.Builder customZoomBuilderSelectedTrip;
    /**
     * Camera target after the last history bounds animation finished, or the point given to
     * animateToHistoryPoint.
     */
    public LatLng currentHistoryCenter;
    /**
     * Trip last highlighted by showSelectedTrip; a repeat call with an equal trip returns early.
     */
    public HistoryTrip selectedTrip;
    /**
     * Marker for the history point picked in the list, drawn at zIndex 101 above the route lines
     * and flags.
     */
    private Marker selectedRouteMarker;
    private Polyline selectedTripPolyline;
    private Marker startRouteMarker;
    private Marker finishRouteMarker;

    /**
     * Route polylines keyed by caller id, so drawing the same id again replaces the old line
     * instead of stacking a new one.
     */
    private final Map<Integer, Polyline> _polylines = new HashMap<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mDataListener = (MapDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement MapDataListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across configuration changes, but resetMap still runs on
        // every onActivityCreated, so the marker and geozone maps start empty each time.
        setRetainInstance(true);
        resetMap();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            mDataListener.applyUIsettings();
            checkGeozoneMode();
        } catch (IllegalStateException e) {
            needCheckGeozoneMode = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Location center = new Location("");
        if (googleMap != null) {
            center.setLatitude(googleMap.getCameraPosition().target.latitude);
            center.setLongitude(googleMap.getCameraPosition().target.longitude);
            mDataListener.setLastMapLocation(center);
            mDataListener.setLastMapZoom(googleMap.getCameraPosition().zoom);
        }
    }

    /**
     * Creates fresh concurrent containers for markers, overlays and corners, then requests the map
     * with this fragment as callback. onMapReady finishes the setup.
     */
    public void resetMap() {
        mapReady = true;
        mObjectMarkers = new ConcurrentHashMap<>();
        mPolygons = new ConcurrentHashMap<>();
        mGeozonesCache = new ConcurrentHashMap<>();
        arrayMarkers = new ArrayList<>();
        try {
            getMapAsync(this);
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement MapDataListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mDataListener = null;
    }

    /**
     * Touches reach the proxy only while one exists; otherwise they are dropped here.
     */
    @Override protected void dispatchTouchEvent(MotionEvent ev) {
        if (mProxy != null) {
            mProxy.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker == null) return false;
        userClickedPnMarker(marker);
        return true;
    }

    private void userClickedPnMarker(Marker marker) {
        // Only vehicle markers found in mObjectMarkers are handled; route, flag and geozone label
        // markers yield -1 and are ignored.
        if (getVehicleId(marker) == -1) {
            return;
        }
        if (marker == null) {
            return;
        }
        marker.showInfoWindow();
        // The listener picks the selected vehicle from this id; the zoom below then uses the
        // listener's selected vehicle at level 16.
        if (mDataListener != null)
            mDataListener.vehicleMarkerClicked(getVehicleId(marker));

        if (mDataListener.getSelectedVehicle() == null) return;
        showObjectWithZoom(mDataListener.getSelectedVehicle().getPosition(), 16);
    }

    @Override
    public void onMapClick(final LatLng point) {
        // While a polygon geozone is drawn, a tap adds a draggable corner.
        if (selectedGeozoneType.equals("Polygon")) {
            arrayMarkers.add(googleMap.addMarker(new MarkerOptions().position(point).draggable(true)));
            // Redraws the preview once two or more corners exist. The return skips hit-testing, so
            // in polygon mode a tap never selects a zone.
            updatePolygonPoints();
            return;
        }
        // Clears the proxy, vehicle selection (outside history mode), circle, label marker and
        // touched id before the hit-test, so a miss leaves nothing selected.
        removeAllSelectionsOnMap();
        // checkPolygons labels the zone it finds; -1 means the tap hit no overlay.
        touchedGeozoneId = checkPolygons(point);
        boolean found = touchedGeozoneId != -1;
        // The id is reported even when it is -1, so the listener also learns that the selection
        // was cleared.
        mDataListener.setSelectedGeozoneId(touchedGeozoneId);
        if (found) {
            // Fits the zone inside the central box used by the circle radius, as computed in
            // moveCameraToGeozone.
            moveCameraToGeozone(touchedGeozoneId);
            selectedGeozone = mGeozonesCache.get(touchedGeozoneId);
        } else {
            // don't move map to Geozone..
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                    point, AppSettings.getZoom(getContext()));
            // Goes through this fragment's animateCamera, which hides the proxy UI and records the
            // zoom.
            animateCamera(update);
            selectedGeozone = null;
        }
        // The listener gets the raw tap coordinates only after the selection state has been
        // settled.
        mDataListener.mapClick(point.latitude, point.longitude);
    }

    @Override
    public void removeSelectedGeozoneMarker() {
        if (geozoneMarker != null) {
            geozoneMarker.hideInfoWindow();
            geozoneMarker.remove();
            geozoneMarker = null;
        }
    }

    /**
     * Releases every selection tied to the previous tap; in history mode the selected vehicle is
     * kept so the shown track stays selected.
     */
    private void removeAllSelectionsOnMap() {
        if (mProxy != null) {
            mProxy.releaseResources();
            mProxy = null;
        }
        mLastShownMarker = null;

        if (!VehicleListActivity.historyMode) mDataListener.setSelectedVehicleId(-1);
        removeCircle();
        removeSelectedGeozoneMarker();
        touchedGeozoneId = -1;
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        if (selectedGeozoneType.equals("none")) return;
        if (selectedGeozoneType.equals("Polygon")) {
            if (polygonGeozone != null) {
                List<LatLng> tmpPolygon = new ArrayList<>(arrayMarkers.size());
                for (int i = 0; i < arrayMarkers.size(); i++) {
                    tmpPolygon.add(arrayMarkers.get(i).getPosition());
                }
                polygonGeozone.setPoints(tmpPolygon);
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        storeCameraPosition(cameraPosition);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        centerMapOnTheLastPosition();
        setGoogleMapUInterface();
        setMapCallBacks();
        mDataListener.applyUIsettings();
        fragmentWasCreated();
    }

    private void storeCameraPosition(CameraPosition cameraPosition) {
        // Skips saving while detached, because mDataListener is null after onDetach.
        if (mDataListener == null) return;
        Location center = new Location("");
        center.setLatitude(cameraPosition.target.latitude);
        center.setLongitude(cameraPosition.target.longitude);
        mDataListener.setLastMapLocation(center);
        mDataListener.setLastMapZoom(cameraPosition.zoom);
    }


    private void setMapCallBacks() {
        // Runs the postponed geozone mode check once tiles have loaded, for the case where the
        // earlier check threw IllegalStateException.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (needCheckGeozoneMode) checkGeozoneMode();
            }
        });
        googleMap.setOnMapClickListener(this);
        googleMap.setOnPolylineClickListener(this);
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

            private float currentZoom = -1;

            @Override
            public void onCameraChange(CameraPosition pos) {
                storeCameraPosition(pos);
            }
        });
        // Custom info window for vehicle markers. Returning null for any other marker leaves the
        // map's default window, since getInfoContents below also returns null.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Inflated on each call, and the corner image is chosen by the current night mode,
                // so a theme switch is picked up the next time the window opens.
                View v = getActivity().getLayoutInflater().inflate(R.layout.marker_info_window_v2, null);
                int nightModeFlags = getActivity().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                ImageView bottomTriangle = v.findViewById(R.id.bottom_triangle);
                switch (nightModeFlags) {

                    case Configuration.UI_MODE_NIGHT_YES: // ночь
                        bottomTriangle.setImageDrawable(getActivity().getDrawable(R.drawable.infowindow_corner_dark));
                        break;
                    case Configuration.UI_MODE_NIGHT_NO: // день
                        bottomTriangle.setImageDrawable(getActivity().getDrawable(R.drawable.infowindow_corner));
                        break;
                    case Configuration.UI_MODE_NIGHT_UNDEFINED: //без опр
                        bottomTriangle.setImageDrawable(getActivity().getDrawable(R.drawable.infowindow_corner));
                        break;
                }
                for (Map.Entry<Integer, Marker> entry : mObjectMarkers.entrySet()) {
                    // Marker keys 1, 2 and 3 are passed over here and in deleteObjectMarkers.
                    if (entry.getKey() == 3 || entry.getKey() == 1 || entry.getKey() == 2) {
                        //skip this marker
                    } else {
                        if (marker.equals(entry.getValue())) {
                            // A matched marker whose vehicle is missing from the listener's map,
                            // or whose id is 0, gets no custom window.
                            Vehicle v2 = mDataListener.getVehicles().get(entry.getKey());
                            if (v2 == null) {
                                return null;
                            } else {
                                if (v2.id != 0) {
                                    v2.infoObjectViewForMap(v, getActivity());
                                    return v;
                                }
                            }
                            break;
                        }
                    }
                }
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });
    }

    /**
     * Disables zoom buttons, rotation, tilt, compass and the location button, registers this
     * fragment for info window, marker, camera and drag events, and reads traffic from settings
     * (default on).
     */
    private void setGoogleMapUInterface() {
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        //Listeners
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnMarkerDragListener(this);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.setTrafficEnabled(AppSettings.getBooleanKey("show_traffic_on_map", true));
        try {
            // A SecurityException here means the location permission is missing; it is logged and
            // setup goes on.
            googleMap.setMyLocationEnabled(false);
        } catch (SecurityException s) {
            Log.e("Permissions", "No location permission");
        }
        setMapTheme();
    }

    private void setMapTheme() {
        // Only night mode loads a custom style; day and undefined keep the map's default look.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.mapstyle_night));
                break;
            case Configuration.UI_MODE_NIGHT_NO:

                break;
            case Configuration.UI_MODE_NIGHT_UNDEFINED:

                break;
        }
    }

    private Vehicle getSelectedVehicle() {
        // The id comes from AppSettings and -1 means no selection; otherwise the vehicle is read
        // through the content resolver and may be null.
        int selectedVehicleId = AppSettings.getSelectedVehicleId(getContext());
        if (selectedVehicleId == -1) {
            return null;
        }
        return Vehicle.get(getActivity().getContentResolver(), selectedVehicleId);
    }

    private void centerMapOnTheLastPosition() {
        // Nothing moves when the listener has no saved location. With no vehicle selected in
        // AppSettings, the saved location and zoom are restored. Otherwise the camera goes to that
        // vehicle at zoom 16 and it is shown as selected.
        Location l = mDataListener.getLastMapLocation();
        if (l != null) {
            int latestVehicle = AppSettings.getSelectedVehicleId(getContext());
            LatLng lll = new LatLng(l.getLatitude(), l.getLongitude());
            if (latestVehicle == -1) { //пользователь не находится в режиме объекта на панели
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                        lll, mDataListener.getLastMapZoom());
                // moveCamera jumps at once; the animateCamera with the same update that follows
                // then has no distance left to cover.
                googleMap.moveCamera(update);
                googleMap.animateCamera(update);
            } else { //Если пользователь находится в режиме объекта на панели
                Vehicle vehicle = Vehicle.get(getActivity().getContentResolver(), latestVehicle);
                if (vehicle == null) {
                    return;
                }
                LatLng vehiclePosition = vehicle.getPosition();
                // A vehicle without a position leaves the camera unchanged and the vehicle
                // unselected.
                if (vehiclePosition == null) return;
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(vehiclePosition, 16);
                googleMap.moveCamera(update);
                googleMap.animateCamera(update);
                showVehicle(latestVehicle);
            }
        }
    }


    private void showObjectWithZoom(LatLng currentPosition, float zoomLevel) {
        // The zoom is stored with the listener before the move, so a saved zoom matches the
        // requested level rather than the one in mid-animation.
        mDataListener.setLastMapZoom(zoomLevel);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(currentPosition, zoomLevel);
        googleMap.moveCamera(update);
        googleMap.animateCamera(update);
    }

    private void customizeInfoWindow() {
        if (googleMap == null) return;
        // Replaces any adapter already set, including the one from setMapCallBacks. Its
        // getInfoContents builds a bold black centred title above a grey snippet, and the null
        // getInfoWindow keeps the default frame around them.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                // Тут происходит настройка 
                LinearLayout info = new LinearLayout(getContext());
                info.setOrientation(LinearLayout.VERTICAL);
                // Тут происходит настройка текста
                TextView title = new TextView(getContext());
                title.setTextColor(Color.BLACK); 
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(getContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());

                info.addView(title);
                info.addView(snippet);

                return info;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });
    }

    @Override
    public void updatePOIs() {
        // MapUtils receives the old marker list and returns the new one, which is kept for the
        // next update.
        markerPOIs = MapUtils.addPOIs(getActivity(), googleMap, markerPOIs, getContext());
    }

    @Override
    public void updateGeozones() {
        List<Geozone> arrayList = Geozone.getGeozonesAsList(getActivity().getContentResolver());
        // A null or empty list removes every geozone overlay and clears the cache; a stored
        // request (such as adding the first geozone) is still checked below.
        if (arrayList == null || arrayList.size() == 0) {
            removeGeozonesFromMap();
            arrayList = new ArrayList<>();
        }
        // Prunes by id against the fresh list. After an empty list the cache is already clear, so
        // this does nothing.
        removeDeletedGeozones(arrayList);
        for (int i = 0; i < arrayList.size(); i++) {
            if (arrayList.get(i).getType().equals("Circle")) {
                drawCircleGeozone(arrayList.get(i));
            } else if (arrayList.get(i).getType().equals("Polygon")) {
                drawPolygonGeozone(arrayList.get(i));
            }
        }
        try {
            // Runs after drawing, so Read and Edit requests can find their overlay in mPolygons.
            checkGeozoneMode();
        } catch (IllegalStateException e) {
            needCheckGeozoneMode = true;
        }
    }

    @Override
    public void setSelectedGeozoneType(String selectedGeozoneType) {
        if (!selectedGeozoneType.equals(this.selectedGeozoneType)) {
            for (int i = 0; i < arrayMarkers.size(); i++) {
                arrayMarkers.get(i).remove();
            }
            arrayMarkers.clear();
            this.selectedGeozoneType = selectedGeozoneType;
        }
        // Leaving edit mode removes the preview, shows again the overlay that turnOnGeozoneEditor
        // may have hidden, and clears the touched id.
        if (this.selectedGeozoneType.equals("none")) {
            if (polygonGeozone != null) {
                polygonGeozone.remove();
            }
            Object tmpPolygon = mPolygons.get(touchedGeozoneId);
            if (tmpPolygon != null && tmpPolygon instanceof Polygon) {
                ((Polygon) tmpPolygon).setVisible(true);
            } else if (tmpPolygon != null && tmpPolygon instanceof Circle) {
                ((Circle) tmpPolygon).setVisible(true);
            }
            touchedGeozoneId = -1;
        } else if (this.selectedGeozoneType.equals("Circle")) {

        }

    }

    @Override
    public List<Geozone.Point> getGeozonePoints(int[] mapCenter) {
        List<Geozone.Point> arrayResult = new ArrayList<>();
        Object overlay = mPolygons.get(touchedGeozoneId);
        if (overlay != null) {
            arrayResult = getPointsForEditingGeozone(overlay, mapCenter);
        } else {
            arrayResult = getPointsForNewGeozone(mapCenter);
        }
        return arrayResult;
    }

    // если редактируемый геозона
    private List<Geozone.Point> getPointsForEditingGeozone(Object overlay, int[] mapCenter) {
        List<Geozone.Point> arrayResult = new ArrayList<>(arrayMarkers.size());
        if (overlay instanceof Polygon) {
            Polygon tmpPolygon = (Polygon) overlay;
            for (int i = 0; i < tmpPolygon.getPoints().size(); i++) {
                String lat = String.valueOf(tmpPolygon.getPoints().get(i).latitude);
                String lng = String.valueOf(tmpPolygon.getPoints().get(i).longitude);
                arrayResult.add(new Geozone.Point(lat, lng));
            }
        } else if (overlay instanceof Circle) {
            if (googleMap != null) {
                arrayResult.add(getGeozonePointFromPointOnScreen(mapCenter));
            }
        }
        return arrayResult;
    }

    // если новый геозона
    private List<Geozone.Point> getPointsForNewGeozone(int[] mapCenter) {
        List<Geozone.Point> arrayResult = new ArrayList<>(arrayMarkers.size());
        if (selectedGeozoneType.equals("Polygon")) {
            for (int i = 0; i < arrayMarkers.size(); i++) {
                Marker m = arrayMarkers.get(i);
                String lat = String.valueOf(m.getPosition().latitude);
                String lng = String.valueOf(m.getPosition().longitude);
                arrayResult.add(new Geozone.Point(lat, lng));
            }
        } else if (selectedGeozoneType.equals("Circle")) {
            arrayResult.add(getGeozonePointFromPointOnScreen(mapCenter));
        }
        return arrayResult;
    }

    /**
     * Возвращает точку на геозоне,
     * используя координаты точки на экране
     */
    private Geozone.Point getGeozonePointFromPointOnScreen(int[] mapCenter) {
        Point center = new Point(mapCenter[0], mapCenter[1]);
        LatLng latLngCenter = googleMap.getProjection().fromScreenLocation(center);
        String lat = String.valueOf(latLngCenter.latitude);
        String lng = String.valueOf(latLngCenter.longitude);
        return new Geozone.Point(lat, lng, getSelectedGeozoneRadius());
    }

    /**
     * Центрируем камеру по центру круга геозоны
     */
    @Override
    public void centerCameraOnGeozoneCircleCenter(int[] mapCenter) {
        Point center = new Point(mapCenter[0], mapCenter[1]);
        LatLng tmpLatLng = googleMap.getProjection().fromScreenLocation(center);
        animateCamera(CameraUpdateFactory.newLatLngZoom(tmpLatLng, AppSettings.getZoom(getContext())));
    }

    @Override
    public int getSelectedGeozoneRadius() {
        Projection projection = googleMap.getProjection();
        int deltaX = Math.min(getView().getWidth(), getView().getHeight()) / 3;
        Point centr = new Point(getView().getWidth() / 2, getView().getHeight() / 2);
        LatLng centrLatLng = projection.fromScreenLocation(centr);
        Point xPoint = new Point(getView().getWidth() / 2, getView().getHeight() / 2 - deltaX);
        LatLng xLatLng = projection.fromScreenLocation(xPoint);
        int radius = (int) MapUtils.distance(MapUtils.latLngAsLocation(centrLatLng), MapUtils.latLngAsLocation(xLatLng));
        return radius;
    }

    @Override
    public void setPolygonGeozoneColor(int strokeColor, int fillColor) {
        Object currentPolygon = mPolygons.get(touchedGeozoneId);
        if (currentPolygon != null && currentPolygon instanceof Polygon) {
            Polygon tmpPolygon = (Polygon) currentPolygon;
            tmpPolygon.setFillColor(fillColor);
            tmpPolygon.setStrokeColor(strokeColor);
        }
    }

    @Override
    public void drawPolyline(int id, List<LatLng> routePoints) {
        if (googleMap == null) return;
        if (_polylines.containsKey(id)) {
            _polylines.get(id).remove();
        }
        Polyline polyline = googleMap.addPolyline(new PolylineOptions()
                .width(16)
                .color(Color.BLUE)
                .addAll(routePoints));
        _polylines.put(id, polyline);
    }

    /**
     * Unknown ids do nothing, and zones not marked editable only show a toast. A circle is hidden
     * here so the editor's own shape replaces it on screen; setSelectedGeozoneType("none") or
     * moveCameraToLastPoint shows it again.
     */
    private void turnOnGeozoneEditor(final int polyId) {
        if (!mGeozonesCache.containsKey(polyId)) return;
        if (!mGeozonesCache.get(polyId).isEditable()) {
            Toast.makeText(getActivity(), getString(R.string.editing_denied), Toast.LENGTH_LONG).show();
            return;
        }
        Polygon tmpPolygon;
        Object overlay = mPolygons.get(polyId);
        if (overlay instanceof Polygon) {
            tmpPolygon = (Polygon) overlay;
        } else {
            Circle tmpCircle = (Circle) overlay;
            tmpCircle.setVisible(false);
        }
        // The edited geozone is the touched one: its points are saved and setSelectedGeozoneType
        // shows it again.
        touchedGeozoneId = polyId;
        removeSelectedGeozoneMarker();
        // The listener starts the editing UI with the cached model; the camera then fits the zone.
        mDataListener.turnOnGeozoneEditMode(mGeozonesCache.get(polyId));
        moveCameraToGeozone(polyId);
    }

    private void moveCameraToGeozone(int polyId) {
        // -1 means no zone, so the camera stays put.
        if (polyId == -1) return;
        int currWidth = getView().getWidth();
        int deltaX = Math.min(currWidth, getView().getHeight()) / 3;
        // The padding leaves a central box whose shorter half-side is deltaX, the same distance
        // getSelectedGeozoneRadius uses. Example: a 1080x1920 view gives deltaX = 360 and padding
        // = 540 - 360 = 180 px on every side.
        int padding = Math.min(currWidth, getView().getHeight()) / 2 - deltaX;
        LatLngBounds bounds = getLatLngGeozoneBounds(polyId);
        CameraUpdate update =
                CameraUpdateFactory.newLatLngBounds(bounds, padding);
        // moveCamera applies the bounds at once, with no animation.
        googleMap.moveCamera(update);
    }

    /**
     * Polygons contribute every vertex. Circles contribute their centre and four points on the
     * rim, at 0, 90, 180 and 270 degrees. An id with no overlay includes nothing, and
     * LatLngBounds.Builder.build() then throws IllegalStateException.
     */
    private LatLngBounds getLatLngGeozoneBounds(int id) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Object overlay = mPolygons.get(id);
        if (overlay instanceof Polygon) {
            Polygon tmpPoly = (Polygon) overlay;
            for (int i = 0; i < tmpPoly.getPoints().size(); i++) {
                builder.include(tmpPoly.getPoints().get(i));
            }
        } else if (overlay instanceof Circle) {
            Circle circle = (Circle) overlay;
            builder.include(circle.getCenter());
            Location center = new Location("");
            center.setLatitude(circle.getCenter().latitude);
            center.setLongitude(circle.getCenter().longitude);
            for (int j = 0; j < 360; j += 90) {
                // Circle.getRadius is in metres and is divided by 1000 here, so a 500 m circle
                // passes 0.5.
                Location point1 = MapUtils.findPointAtDistanceFrom(center, MapUtils.degreesToRadians(j), circle.getRadius() / 1000);
                builder.include(new LatLng(point1.getLatitude(), point1.getLongitude()));
            }
        }
        return builder.build();
    }

    /**
     * For each cached zone whose id is not in the new list, the overlay is removed from the map
     * and the id is dropped from both maps. The labelled continue moves to the next cache entry as
     * soon as a match is found.
     */
    private void removeDeletedGeozones(List<Geozone> arrayList) {
        Iterator<Map.Entry<Integer, Geozone>> iterator = mGeozonesCache.entrySet().iterator();
        outerLoop:
        while (iterator.hasNext()) {
            Map.Entry<Integer, Geozone> entry = iterator.next();
            for (int i = 0; i < arrayList.size(); i++) {
                if (arrayList.get(i).getId().intValue() == entry.getValue().getId().intValue()) {
                    continue outerLoop;
                }
            }
            Object overlay = mPolygons.get(entry.getValue().getId());
            if (overlay != null && overlay instanceof Polygon) {
                ((Polygon) overlay).remove();
            } else if (overlay != null && overlay instanceof Circle) {
                ((Circle) overlay).remove();
            }
            // Removal goes through the iterator so the cache can shrink while it is being walked.
            iterator.remove();
            mPolygons.remove(entry.getValue().getId());
        }
    }

    private void removeGeozonesFromMap() {
        // With no overlays it returns at once, so the cache is cleared only when at least one
        // overlay was drawn.
        if (mPolygons == null || mPolygons.size() == 0) return;
        for (Object mapOverlay : mPolygons.values()) {
            if (mapOverlay != null && mapOverlay instanceof Polygon) {
                ((Polygon) mapOverlay).remove();
            } else if (mapOverlay != null && mapOverlay instanceof Circle) {
                ((Circle) mapOverlay).remove();
            }
        }
        mPolygons.clear();
        mGeozonesCache.clear();
    }

    private void checkGeozoneMode() {
        // Consumes a geozone request stored in AppSettings by other screens, together with the id
        // of the zone it targets. A mode with no case here changes nothing.
        AppSettings.GeozoneMode mode = AppSettings.getGeozoneMode(getActivity());
        int id = AppSettings.getEditableGeozoneId(getActivity());
        switch (mode) {
            case Add:
                // Add starts a new zone; the request is cleared so it runs only once.
                mDataListener.turnOnGeozoneNewMode();
                AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.None);
                break;
            case Read:
                // Read labels the zone, frames it, selects it and shows the zone buttons, then
                // clears the request.
                updateGeozoneMarker(id);
                moveCameraToGeozone(id);
                mDataListener.setSelectedGeozoneId(id);
                mDataListener.showGeozoneButtons(true);
                AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.None);
                break;
            case Edit:
                mDataListener.setSelectedGeozoneId(id);
                updateGeozoneMarker(id);
                turnOnGeozoneEditor(id);
                // Edit is cleared only when overlays exist. A request that arrives before any zone
                // is drawn stays stored, and the next updateGeozones or onStart tries it again.
                if (mPolygons.size() > 0) AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.None);
                break;
        }
    }

    /**
     * обновляет точки полигона
     */
    public void updatePolygonPoints() {
        // если уже есть 2 точки то рисуем полигон
        if (arrayMarkers.size() >= 2) {
            // The corner positions are read fresh, so corners moved by dragging are kept.
            List<LatLng> tmpPolygon = new ArrayList<>(arrayMarkers.size());

            for (int i = 0; i < arrayMarkers.size(); i++) {
                tmpPolygon.add(arrayMarkers.get(i).getPosition());
            }

            PolygonOptions polygonOptions = new PolygonOptions();
            polygonOptions.addAll(tmpPolygon);
            polygonOptions.strokeColor(Color.BLUE);
            polygonOptions.strokeWidth(7);
            polygonOptions.fillColor(Color.CYAN);

            // The old preview is removed before the new one is added, so only one preview is ever
            // on the map.
            if (polygonGeozone != null)
                polygonGeozone.remove();
            polygonGeozone = googleMap.addPolygon(polygonOptions);
        }
    }

    /**
     * Reuses an existing Circle, swaps a Polygon under the same id for a new Circle, or adds a
     * Circle. Centre and radius come from the zone's first point.
     */
    private void drawCircleGeozone(Geozone geozone) {
        if (googleMap == null) return;
        Circle polygon;
        if (mPolygons.containsKey(geozone.getId())) {
            if (mPolygons.get(geozone.getId()) instanceof Circle) {
                polygon = (Circle) mPolygons.get(geozone.getId());
                polygon.setRadius(geozone.getPoints().get(0).getRadius());
                polygon.setCenter(getPointsAsLatLng(geozone.getPoints()).get(0));
            } else {
                ((Polygon) mPolygons.get(geozone.getId())).remove();
                CircleOptions options = new CircleOptions();
                options.center(getPointsAsLatLng(geozone.getPoints()).get(0));
                options.radius(geozone.getPoints().get(0).getRadius());
                polygon = googleMap.addCircle(options);
                mPolygons.put(geozone.getId(), polygon);
            }
        } else {
            CircleOptions options = new CircleOptions();
            options.center(getPointsAsLatLng(geozone.getPoints()).get(0));
            options.radius(geozone.getPoints().get(0).getRadius());
            polygon = googleMap.addCircle(options);
            mPolygons.put(geozone.getId(), polygon);
        }

        mGeozonesCache.put(geozone.getId(), geozone);
        String code = geozone.getColorAsString();
        String alphaCode = MapUtils.getTransparentCodeAsString(20);
        // The alpha code goes between the first character and the rest of the colour, so a
        // "#RRGGBB" colour becomes "#AARRGGBB" for the fill while the stroke keeps the opaque
        // colour.
        String colorWithAlpha = code.substring(0, 1) + alphaCode + code.substring(1);
        polygon.setStrokeColor(Color.parseColor(geozone.getColorAsString()));
        polygon.setFillColor(Color.parseColor(colorWithAlpha));
        polygon.setStrokeWidth(UiUtil.convertDpToPixel(1, getActivity()));
    }

    /**
     * Same reuse-or-replace steps as drawCircleGeozone, but for a Polygon built from all points;
     * the fill alpha code is built with 15 instead of 20.
     */
    private void drawPolygonGeozone(Geozone geozone) {
        if (googleMap == null) return;
        Polygon polygon;
        if (mPolygons.containsKey(geozone.getId())) {
            if (mPolygons.get(geozone.getId()) instanceof Polygon) {
                polygon = (Polygon) mPolygons.get(geozone.getId());
                polygon.setPoints(getPointsAsLatLng(geozone.getPoints()));
            } else {
                ((Circle) mPolygons.get(geozone.getId())).remove();
                PolygonOptions options = new PolygonOptions();
                options.addAll(getPointsAsLatLng(geozone.getPoints()));
                polygon = googleMap.addPolygon(options);
                mPolygons.put(geozone.getId(), polygon);
            }
        } else {
            PolygonOptions options = new PolygonOptions();
            options.addAll(getPointsAsLatLng(geozone.getPoints()));
            polygon = googleMap.addPolygon(options);
            mPolygons.put(geozone.getId(), polygon);
        }

        mGeozonesCache.put(geozone.getId(), geozone);
        String code = geozone.getColorAsString();
        String alphaCode = MapUtils.getTransparentCodeAsString(15);
        String colorWithAlpha = code.substring(0, 1) + alphaCode + code.substring(1);
        polygon.setStrokeColor(Color.parseColor(geozone.getColorAsString()));
        polygon.setFillColor(Color.parseColor(colorWithAlpha));
        polygon.setStrokeWidth(UiUtil.convertDpToPixel(1, getActivity()));
    }

    /**
     * Keeps point order. Double.parseDouble throws NumberFormatException for a lat or lng string
     * that is not a number.
     */
    private List<LatLng> getPointsAsLatLng(List<Geozone.Point> geozonePointList) {
        List<LatLng> pointList = new ArrayList<>(geozonePointList.size());
        for (int i = 0; i < geozonePointList.size(); i++) {
            double lat = Double.parseDouble(geozonePointList.get(i).getLat());
            double lng = Double.parseDouble(geozonePointList.get(i).getLng());
            pointList.add(new LatLng(lat, lng));
        }
        return pointList;
    }

    private int checkPolygons(LatLng tap) {
        // The zone found is labelled through updateGeozoneMarker; the caller stores the returned id.
        int id = MapUtils.checkPolygons(tap, mPolygons);
        if (id != -1) updateGeozoneMarker(id);
        return id;
    }

    private void updateGeozoneMarker(final Integer id) {
        // MapUtils cannot reassign geozoneMarker (Java passes it by value), so the label marker it
        // returns is kept here for removeSelectedGeozoneMarker.
        geozoneMarker = MapUtils.updateGeozoneMarker(mPolygons, googleMap, id, mGeozonesCache, geozoneMarker, touchedGeozoneId);
    }

    @Override
    public Location getMapCenter() {
        Location l = new Location("");
        if (googleMap == null) return l;
        l.setLatitude(googleMap.getCameraPosition().target.latitude);
        l.setLongitude(googleMap.getCameraPosition().target.longitude);
        return l;
    }

    @Override //перемещение по геозоне при движении экрана
    public void moveCameraToLastPoint() {
        if (googleMap == null) return;
        Object overlay = mPolygons.get(touchedGeozoneId);
        if (overlay != null && overlay instanceof Polygon) {
            int padding = 100;
            LatLngBounds bounds = getLatLngGeozoneBounds(touchedGeozoneId);
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.moveCamera(update);
        } else if (overlay != null && overlay instanceof Circle) {
            Circle tmpCircle = (Circle) overlay;
            tmpCircle.setVisible(true);
            CameraUpdate update = CameraUpdateFactory.newLatLng(tmpCircle.getCenter());
            googleMap.moveCamera(update);
        }
    }

    @Override
    public float getCurrentZoom() {
        // Reads the camera directly, so googleMap must already be set.
        return googleMap.getCameraPosition().zoom;
    }

    @Override
    public void animateCamera(CameraUpdate update) {
        if (googleMap == null) return;
        if (mProxy != null)
            mProxy.hideUI();
        googleMap.animateCamera(update);


        if (mDataListener != null)
            mDataListener.setLastMapZoom(getCurrentZoom());
    }

    @Override
    public void addMarker(int id, LatLng point, String title, String subtitle, BitmapDescriptor bd, float anchorX, float anchorY, boolean hasDetails) {
        if (googleMap == null) return;
        deleteMarker(id);
        MarkerOptions options = new MarkerOptions()
                .position(point)
                .title(title)
                .anchor(anchorX, anchorY)
                .icon(bd);
        if (subtitle != null) {
            options.snippet(subtitle);
        }
        Marker marker2 = googleMap.addMarker(options);
        if (hasDetails)
            marker2.showInfoWindow();
        mObjectMarkers.put(id, marker2);
    }

    @Override
    public long getScreenDistance(LatLng a, LatLng b) {
        if (googleMap == null) return 0;
        Projection proj = googleMap.getProjection();
        Point p1 = proj.toScreenLocation(a);
        Point p2 = proj.toScreenLocation(b);
        return (long) Math.hypot(p1.x - p2.x, p2.y - p1.y);
    }

    @Override
    public boolean isMapSupported() {
        return checkPlayServices();
    }

    @Override
    public void showVehicle(int id) {
        mDataListener.setSelectedVehicleId(id);

        if (mDataListener.getSelectedVehicleId() == -1) return;
        Vehicle vehicle = Vehicle.get(getActivity().getContentResolver(), mDataListener.getSelectedVehicleId());
        if (vehicle == null) return;
        updateMarker(vehicle, true);
        if (vehicle.getPosition() != null) {
            showObjectWithZoom(vehicle.getPosition(), 16); // float - это масштаб
            mDataListener.vehicleMarkerClicked(id);
        }
    }

    @Override
    public void updateInfoWindow() {
        try{
            if (mObjectMarkers == null) return;
            int size = mObjectMarkers.size();
            if (size != 1) {
                return;
            }
        }catch(Exception e){
            Log.e("updateInfoWindow", e.getMessage());
        }
    }


    @Override
    public void updateMarker(Vehicle vehicle, boolean ignoreSettings) {
        if (vehicle == null || vehicle.isIgnored()) return;
        if (mDataListener == null) return;
        if (vehicle.id != null && vehicle.id == mDataListener.getUserVehicleId() && mDataListener.getUserVehicleId() != 0) {
            vehicle.overrideUserLocationAndSensors(mDataListener.getMyLocation(), Account.getUserAddress());
            mDataListener.setMyVehicle(vehicle);
        }
        if (!mDataListener.getVehicles().containsKey(vehicle.id)) {
            Set<Integer> vIds = new HashSet<>();
            vIds.add(vehicle.id);
            deleteMarkers(vIds);
        } else {
            updateMarkerIconAndLabel(vehicle, ignoreSettings);
        }
    }

    /**
     * A new marker is added with the plain icon. An existing marker that is not selected gets a
     * new icon and position. The selected vehicle then gets the labelled icon, its info window and
     * the camera.
     */
    private void updateMarkerIconAndLabel(final Vehicle vehicle, boolean ignoreSettings) {
        if (googleMap == null) return;
        if (vehicle.getPosition() == null) return;
        boolean isRequestedMarker = vehicle.id.equals(mDataListener.getSelectedVehicleId());
        float anchorY = 0.5f;
        // anchorY is fixed at the centre, while anchorX comes from the vehicle so the icon can be
        // shifted sideways.
        float anchorX = vehicle.getAchorXforVehicle(getActivity());
        BitmapDescriptor bd = vehicle.getCurrentIconForMapMarker(getActivity());
        Marker marker;
        if (!mObjectMarkers.containsKey(vehicle.id)) {
            MarkerOptions options = new MarkerOptions()
                    .position(vehicle.getPosition())
                    .anchor(anchorX, anchorY)
                    .icon(bd);
            marker = googleMap.addMarker(options);
            mObjectMarkers.put(vehicle.id, marker);
        } else {
            marker = mObjectMarkers.get(vehicle.id);
            marker.setAnchor(anchorX, anchorY);
            if (!isRequestedMarker) {
                marker.setIcon(bd);
                marker.setPosition(vehicle.getPosition());
            }
        }
        // only the selected vehicle gets the labelled icon, the info window and the camera

        if (!isRequestedMarker) return;
        marker.setIcon(getMarkerIconWithLabel(vehicle, true));
        marker.setPosition(vehicle.getPosition());

        boolean currentlyHasInfoWindow = marker.isInfoWindowShown();
        marker.showInfoWindow();

        // ignoreSettings forces zoom 16; otherwise the zoom stored in AppSettings is used.
        float zoom = ignoreSettings ? 16 : AppSettings.getZoom(getContext());
        showObjectWithZoom(vehicle.getPosition(), zoom);
    }

    private boolean hasCorrectCoordinates(LatLng position) {
        if (position == null)
            return false;
        return position.latitude != 0 && position.longitude != 0;
    }

    @Override
    public void setSpecificMarkerIcon(int vehicleId, Bitmap bitmap) {
        if (mObjectMarkers.containsKey(vehicleId)) {
            final Marker m = mObjectMarkers.get(vehicleId);
            boolean currentlyHasInfoWindow = m.isInfoWindowShown();
            m.setIcon(MapUtils.getCircleBitmapAsBitmapDescriptorWithTimeAndCourseAndBattery(getActivity(), bitmap, mDataListener.getVehicles().get(vehicleId)));
            if (currentlyHasInfoWindow) {
                m.showInfoWindow();
            }
        }
    }

    @Override
    public void setDefaultMarkerIcon(int vehicleId) {//Задает стандартную иконку
        if (mObjectMarkers.containsKey(vehicleId)) {
            final Marker m = mObjectMarkers.get(vehicleId);
            Vehicle vehicle = mDataListener.getVehicles().get(vehicleId);
            boolean currentlyHasInfoWindow = m.isInfoWindowShown();
            m.setIcon(getMarkerIconWithLabel(vehicle, true));
            if (currentlyHasInfoWindow) {
                m.showInfoWindow();
            }
        }
    }

    private String getVehicleName(final Vehicle vehicle) {
        return vehicle.getName(getString(R.string.noname));
    }

    @Override
    public void deleteMarker(final Integer vehicleId) {
        if (!mObjectMarkers.containsKey(vehicleId)) {
            return;
        }
        deleteJustMarker(vehicleId);
        if (mDataListener == null) return;
        if (mDataListener.getVehicles().get(vehicleId) == null) return;
        try {
            mDataListener.getVehicles().remove(vehicleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the marker and its map entry; the vehicle data stays with the listener.
     */
    public void deleteJustMarker(Integer vehicleId) {
        if (!mObjectMarkers.containsKey(vehicleId)) {
            return;
        }
        Marker marker = mObjectMarkers.get(vehicleId);
        if (marker == null) return;
        marker.remove();
        mObjectMarkers.remove(vehicleId);
    }

    @Override
    public void deleteMarkers(Set<Integer> vehicleIds) {
        for (Integer vehicleId : vehicleIds) {
            deleteMarker(vehicleId);
        }
    }

    /**
     * Linear search by marker equality; -1 for any marker that is not a vehicle marker.
     */
    private Integer getVehicleId(Marker marker) {
        for (Map.Entry<Integer, Marker> entry : mObjectMarkers.entrySet()) {
            if (marker.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * Removes every vehicle marker except keys 1, 2 and 3 and keeps the vehicle data. Removing
     * during iteration works because the map is a ConcurrentHashMap.
     */
    public void deleteObjectMarkers() {
        for (Map.Entry<Integer, Marker> entry : mObjectMarkers.entrySet()) {
            if (entry.getKey() == 3 || entry.getKey() == 1 || entry.getKey() == 2) {
                //skip this marker
            } else {
                deleteJustMarker(entry.getKey());
            }
        }
    }

    /**
     * The id is stored as the marker tag, so it can be read back from the marker later.
     */
    public Marker addRouteMarker(MarkerOptions options, Integer id) {
        Marker addRoute = googleMap.addMarker(options);
        addRoute.setTag(id);
        return addRoute;
    }

    @Override
    public void showMyLocation() {
        if (mDataListener == null) return;
        if (mDataListener.getMyVehicle() == null) return;
        if (googleMap == null) return;
        showObjectWithZoom(mDataListener.getMyVehicle().getPosition(), 16);
        Marker m = mObjectMarkers.get(mDataListener.getMyVehicle().id);
        if (m != null) {
            try {
                m.showInfoWindow();
                showCircle(mDataListener.getMyVehicle());
            } catch (Exception e) {}
        }
        mDataListener.setSelectedVehicleId(mDataListener.getMyVehicle().id);

    }

    @Override
    public void updateMyMarkerIcon() {
        if (mDataListener == null) return;
        if (mDataListener.getMyVehicle() == null) return;
        Vehicle myVehicle = mDataListener.getMyVehicle();
        final Marker m = mObjectMarkers.get(myVehicle.id);
        if (m != null) {
            m.setIcon(getMarkerIconWithLabel(myVehicle, true));
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        return;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        return;
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        return;
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
        return;
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        if (pathPolynes == null) return;
        for (int i = 0; i < pathPolynes.toArray().length; i++) {
            Polyline tmpPolyline = pathPolynes.get(i);
            if (tmpPolyline.equals(polyline)) {
                HistoryTrip tripByPolyText = (HistoryTrip) tmpPolyline.getTag();
                showSelectedTrip(tripByPolyText);
                centerOnSelectedTrip();
            }
        }
    }

    @Override
    public void onCircleClick(Circle circle) {
        return;
    }

    /**
     * Rebuilds both polyline lists. With two or more points, each trip is drawn and the camera
     * fits the bounds of all drawn trips. A single point gets one route marker tagged 1. Start and
     * finish flags go on the first and last vehicle points.
     */
    public ArrayList<Marker> drawHistoricalPathOnMap(ArrayList<HistoryTrip> tripsItem, ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> vehiclePoints) {
        ArrayList<Marker> tripMarkers = new ArrayList<>();
        pathPolynes = new ArrayList<>();
        underLinePathPolynes = new ArrayList<>();
        if (vehiclePoints != null && vehiclePoints.size() > 1) {
            customZoomBuilder = new LatLngBounds.Builder();
            for (int i = 0; i < tripsItem.size(); i++) {
                HistoryTrip hTrip = tripsItem.get(i);
                // tripColor -1 falls back to a colour resource id, and drawTrip passes either
                // value to ContextCompat.getColor as a resource id.
                int tripColor = hTrip.tripColor == -1 ? (R.color.gray_dark) : hTrip.tripColor;
                ArrayList<Marker> rMarkers = drawTrip(hTrip, tripColor, 15, tripsItem, vehiclePoints);
                // drawTrip adds no markers, so the returned list is empty unless exactly one
                // vehicle point was given.
                tripMarkers.addAll(rMarkers);
            }
            if (pathPolynes.isEmpty()) customZoomBuilder = null;
        } else if (vehiclePoints != null && vehiclePoints.size() == 1) {
            Marker addRoute = addRouteMarker(createRouteMarkerOptions(vehiclePoints, 0, true), 1);
            tripMarkers.add(addRoute);
        }
        // If no trip had more than one point, customZoomBuilder is null and nothing is centred.
        // With exactly one vehicle point, customZoomBuilder keeps whatever value it had before
        // this call.
        centerPolylineOnVisibleMapFragment(customZoomBuilder);
        if (vehiclePoints != null) addEdgeMarkers(vehiclePoints);
        return tripMarkers;
    }

    /**
     * A day hides every line and the picked point, shows only the coloured lines of that day's
     * trips, and frames the day with flags on its first and last points; a day without points
     * stops after the lines are shown. Null re-frames the whole history.
     */
    public void showSelectedDayTotal(HistoryDayTotal historyDayTotal) {
        if (historyDayTotal != null) {
            setAllPolylinesInvisible();
            removePrevPathSelectedMarker();
            showTripPolylinesForDayTotal(historyDayTotal);
            if (historyDayTotal.geoPoints.size() == 0) return;
            getBoundsForPoints(historyDayTotal.geoPoints);
            addEdgeMarkers(historyDayTotal.geoPoints);
            centerPolylineOnVisibleMapFragment(customZoomBuilderSelectedTrip);
        } else {
            centerPolylineOnVisibleMapFragment(customZoomBuilder);
        }
    }

    public void showSelectedRouteMarker(GeoLogMovingVehicleV2 geoPoint, int itemPosition) {
        // UiUtil.markerSize is shared state, set to 40 dp here before the trip change and the
        // marker drawing, since other builders set it to other sizes.
        UiUtil.markerSize = (int)UiUtil.convertDpToPixel(40, getContext());
        removePrevPathSelectedMarker();
        // The trip is found by the point's log time in the activity's history data; a point
        // outside every trip does nothing more.
        HistoryTrip tripByTime = (((VehicleListActivity) getActivity()).historyMainArray.getTripByLogTime(geoPoint.getLogTime()));
        if (tripByTime == null) return;
        showSelectedTrip(tripByTime);
        UiUtil.markerSize = (int)UiUtil.convertDpToPixel(40, getContext());
        selectedRouteMarker = addRouteMarker(createRouteMarkerOptionsAtOnce(geoPoint), geoPoint.getPointId());
        UiUtil.updateMarker(geoPoint, selectedRouteMarker, UiUtil.markerSize, true, 101, getContext());
        animateToHistoryPoint(selectedRouteMarker.getPosition());
        // Trips of any type other than "Motion" lose their flags; motion trips get flags at their
        // first and last points.
        if (!tripByTime.type.equals("Motion")) {
            removeEdgeMarkers();
        }else{
            addEdgeMarkers(tripByTime.geoPoints);
        }
    }

    public void removePrevPathSelectedMarker() {
        if (selectedRouteMarker != null){
            selectedRouteMarker.remove();
            selectedRouteMarker = null;
        }
    }

    /**
     * Fits the bounds with the activity's route padding. When the animation finishes, the
     * resulting target is stored as the history centre; a cancelled animation leaves the old
     * centre.
     */
    public void centerPolylineOnVisibleMapFragment(LatLngBounds.Builder customZoomBuilder) {
        // The map is captured in a local so the finish callback reads the same instance.
        GoogleMap localmap = googleMap;
        if (customZoomBuilder == null) return;
        int paddingForMap = ((VehicleListActivity) getActivity()).paddingForRoute;
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(customZoomBuilder.build(), paddingForMap), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                currentHistoryCenter = localmap.getCameraPosition().target;
            }
            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Returns to the stored history centre, either at zoom 16 or at the current zoom.
     */
    public void animateToHistoryCenter(boolean setCustomZoom) {
        LatLng tmpLatLngCenter = currentHistoryCenter;
        CameraUpdate update;
        if (setCustomZoom) {
            update = CameraUpdateFactory.newLatLngZoom(tmpLatLngCenter, 16);
        } else {
            update = CameraUpdateFactory.newLatLngZoom(tmpLatLngCenter, getCurrentZoom());
        }
        googleMap.animateCamera(update);
    }

    /**
     * Stores the point first, so later calls to animateToHistoryCenter come back to it.
     */
    public void animateToHistoryPoint(LatLng point) {
        currentHistoryCenter = point;
        animateToHistoryCenter(true);
    }

    /**
     * Removes every trip line, the flags and the picked point marker. Both lists are set to null,
     * so the click and visibility helpers do nothing until the next draw.
     */
    public void deleteRouteFromMap() {
        if (googleMap == null) return;
        if (pathPolynes != null) {
            for (int i = 0; i < pathPolynes.toArray().length; i++) {
                Polyline routePath = pathPolynes.get(i);
                routePath.remove();
            }
        }

        if (underLinePathPolynes != null) {
            for (int i = 0; i < underLinePathPolynes.toArray().length; i++) {
                Polyline underLineRoutePath = underLinePathPolynes.get(i);
                underLineRoutePath.remove();
            }
        }
        if (startRouteMarker != null) {
            startRouteMarker.setVisible(false);
            startRouteMarker.remove();
        }

        if (finishRouteMarker != null) {
            finishRouteMarker.setVisible(false);
            finishRouteMarker.remove();
        }

        if (selectedRouteMarker != null) {
            selectedRouteMarker.setVisible(false);
            selectedRouteMarker.remove();
        }

        underLinePathPolynes = null;
        pathPolynes = null;
    }

    /**
     * Trips with one point or none draw nothing and add nothing to the bounds. Each point is added
     * both to the history bounds and to a shared PolylineOptions, which first draws the grey
     * underline at zIndex 0 and then, recoloured, the coloured line at zIndex 10 on the same
     * points.
     */
    public ArrayList<Marker> drawTrip(HistoryTrip trip, int strokeColor, int strokeWidth, ArrayList<HistoryTrip> allTrips, ArrayList<HistoryMovingVehicleV2.GeoLogMovingVehicleV2> vehiclePoints) {
        ArrayList<Marker> tripMarkers = new ArrayList<>();
        ArrayList<GeoLogMovingVehicleV2> tripPoints = trip.getGeoPoints();
        if (tripPoints.size() <= 1) return tripMarkers;
        PolylineOptions options = new PolylineOptions();
        for (GeoLogMovingVehicleV2 geoPoint : tripPoints) {
            customZoomBuilder.include(new LatLng(geoPoint.getLat(), geoPoint.getLng()));
            options.add(new LatLng(geoPoint.getLat(), geoPoint.getLng()));
        }


        options.color(ContextCompat.getColor(getContext(), R.color.app_standard_gray_color))
                .width(strokeWidth).zIndex(0)
                .clickable(true)
                .visible(true)
                .geodesic(true);
        Polyline tripPath = googleMap.addPolyline(options);
        tripPath.setTag(trip);
        underLinePathPolynes.add(tripPath);

        // strokeColor is a colour resource id, resolved through ContextCompat.getColor.
        options.color(ContextCompat.getColor(getContext(), strokeColor))
                .width(strokeWidth).zIndex(10)
                .clickable(true)
                .visible(true)
                .geodesic(true);
        Polyline coloredPath = googleMap.addPolyline(options);
        coloredPath.setTag(trip);
        pathPolynes.add(coloredPath);

        return tripMarkers;
    }

    /**
     * Icon drawable chosen by UiUtil for the point, scaled to a 40 dp square, rotated to the
     * point's course, centred, and drawn visible at zIndex 101 above the lines and flags.
     */
    private MarkerOptions createRouteMarkerOptionsAtOnce(GeoLogMovingVehicleV2 geoPoint) {
        LatLng position = new LatLng(geoPoint.getLat(), geoPoint.getLng());
        MarkerOptions options = new MarkerOptions();
        int gpsRotation = UiUtil.getMarkerRotation(geoPoint);

        int routeMarker = UiUtil.getRouteMarkerDrawableId(geoPoint, false, false, (VehicleListActivity) getActivity(), false, false);

        Bitmap markerBitmap = ((BitmapDrawable) getResources().getDrawable(routeMarker)).getBitmap();
        BitmapDescriptor bd;
        UiUtil.markerSize = (int) UiUtil.convertDpToPixel(40, getContext());
        markerBitmap = Bitmap.createScaledBitmap(markerBitmap, UiUtil.markerSize, UiUtil.markerSize, false);
        bd = BitmapDescriptorFactory.fromBitmap(markerBitmap);

        options.position(position)
                .anchor(0.5f, 0.5f)
                .zIndex(101)
                .rotation(gpsRotation)
                .visible(true)
                .icon(bd);

        return options;
    }


    /**
     * Same icon as createRouteMarkerOptionsAtOnce, but hidden. The first and last indexes get
     * zIndex 1 and all others 0: for five points, indexes 0 and 4 get 1.
     */
    private MarkerOptions createRouteMarkerOptions(ArrayList<GeoLogMovingVehicleV2> tripPoints, int index, boolean visimility) {
        GeoLogMovingVehicleV2 geoPoint = tripPoints.get(index);
        LatLng position = new LatLng(geoPoint.getLat(), geoPoint.getLng());
        MarkerOptions options = new MarkerOptions();
        boolean start = (index == 0 || index == tripPoints.size()-1) ? true : false;
        int gpsRotation = UiUtil.getMarkerRotation(geoPoint);
        int routeMarker = UiUtil.getRouteMarkerDrawableId(geoPoint, false, false, (VehicleListActivity) getActivity(), false, false);
        Bitmap markerBitmap = ((BitmapDrawable) getResources().getDrawable(routeMarker)).getBitmap();
        BitmapDescriptor bd;
        UiUtil.markerSize = (int) UiUtil.convertDpToPixel(40, getContext());
        markerBitmap = Bitmap.createScaledBitmap(markerBitmap, UiUtil.markerSize, UiUtil.markerSize, false);
        bd = BitmapDescriptorFactory.fromBitmap(markerBitmap);
        options.position(position)
                .anchor(0.5f, 0.5f)
                .zIndex(start ? 1 : 0)
                .rotation(gpsRotation)
                .visible(false)
                .icon(bd);
        return options;
    }

    /**
     * finish takes priority over start. addEdgeMarkers passes exactly one of them as true, so a
     * flag drawable is always chosen. Flags are 50 dp squares at zIndex 10.
     */
    private MarkerOptions createEdgeRouteMarker(LatLng position, boolean start, boolean finish) {
        int drawableMarket;
        MarkerOptions options = new MarkerOptions();
        drawableMarket = 0;
        if (finish)
            drawableMarket = R.drawable.ab_finishflag;
        else {
            if (start)
                drawableMarket = R.drawable.ab_startflag;
        }
        Bitmap startEndMarker = ((BitmapDrawable) getResources().getDrawable(drawableMarket)).getBitmap();
        BitmapDescriptor bd;
        UiUtil.markerSize = (int) UiUtil.convertDpToPixel(50, getContext());
        startEndMarker = Bitmap.createScaledBitmap(startEndMarker, UiUtil.markerSize, UiUtil.markerSize, false);

        bd = BitmapDescriptorFactory.fromBitmap(startEndMarker);
        options.position(position)
                .anchor(0.5f, 0.5f)
                .zIndex(10)
                .icon(bd);
        return options;
    }

    public void centerOnSelectedTrip() {
        centerPolylineOnVisibleMapFragment(customZoomBuilderSelectedTrip);
    }

    /**
     * An equal trip is ignored. Otherwise every coloured line is hidden. A trip of one point or
     * none stops there, leaving selectedTrip as before. Otherwise the day's underlines are shown,
     * the trip bounds are built, its coloured line and flags are drawn, and the trip is stored.
     */
    public void showSelectedTrip(HistoryTrip trip) {
        if (trip == null) return;
        if (selectedTrip != null && selectedTrip.equals(trip)) return;
        removeTripSelection();
        ArrayList<GeoLogMovingVehicleV2> tripPoints = trip.getGeoPoints();
        if (tripPoints.size() <= 1) return;
        showAllUnderlinesForTheDay(((VehicleListActivity) getActivity()).historyMainArray.getDateTotalForTrip(trip));
        getBoundsAndTripLineSelection(tripPoints);
        showTripPolyline(trip);
        addEdgeMarkers(tripPoints);
        selectedTrip = trip;
    }

    /**
     * Hides both the coloured lines and the underlines but keeps them, so they can be shown again
     * without redrawing.
     */
    private void setAllPolylinesInvisible() {
        if (pathPolynes != null) {
            for (int i = 0; i < pathPolynes.toArray().length; i++) {
                Polyline tmpPolyline = pathPolynes.get(i);
                tmpPolyline.setVisible(false);
            }
        }
        if (underLinePathPolynes != null) {
            for (int i = 0; i < underLinePathPolynes.toArray().length; i++) {
                Polyline tmpPolyline = underLinePathPolynes.get(i);
                tmpPolyline.setVisible(false);
            }
        }
    }

    /**
     * An underline stays visible only if its trip is in the day's trips, compared with equals.
     */
    private void showAllUnderlinesForTheDay(HistoryDayTotal historyDayTotal) {
        if (underLinePathPolynes == null) return;
        if (historyDayTotal == null) return;
        for (int i = 0; i < underLinePathPolynes.toArray().length; i++) {
            Polyline tmpPolyline = underLinePathPolynes.get(i);
            HistoryTrip trip = (HistoryTrip) tmpPolyline.getTag();
            if (historyDayTotal.trips.contains(trip)) {
                tmpPolyline.setVisible(true);
            } else {
                tmpPolyline.setVisible(false);
            }
        }
    }

    /**
     * Only the coloured line whose tag equals the trip is visible. Untagged lines, or every line
     * when the trip is null, are shown.
     */
    private void showTripPolyline(HistoryTrip trip) {
        if (pathPolynes == null) return;
        for (int i = 0; i < pathPolynes.toArray().length; i++) {
            Polyline tmpPolyline = pathPolynes.get(i);
            if (trip != null) {
                HistoryTrip tripByPolyText = (HistoryTrip) tmpPolyline.getTag();
                if (tripByPolyText != null) {
                    if (tripByPolyText.equals(trip)) {
                        tmpPolyline.setVisible(true);
                    } else {
                        tmpPolyline.setVisible(false);
                    }
                } else {
                    tmpPolyline.setVisible(true);
                }
            } else {
                tmpPolyline.setVisible(true);
            }
        }
    }

    /**
     * Only turns lines on and needs pathPolynes to be set; showSelectedDayTotal hides everything
     * first so that other days stay hidden.
     */
    private void showTripPolylinesForDayTotal(HistoryDayTotal historyDayTotal) {
        for (HistoryTrip trip : historyDayTotal.trips) {
            for (int i = 0; i < pathPolynes.toArray().length; i++) {
                Polyline tmpPolyline = pathPolynes.get(i);
                HistoryTrip tripByPolyText = (HistoryTrip) tmpPolyline.getTag();
                if (tripByPolyText != null && tripByPolyText.equals(trip)) {
                    tmpPolyline.setVisible(true);
                }
            }
        }
    }

    private void getBoundsAndTripLineSelection(ArrayList<GeoLogMovingVehicleV2> tripPoints) {
        getBoundsForPoints(tripPoints);
    }

    /**
     * Replaces the selected-trip bounds with the given points; centerOnSelectedTrip and
     * showSelectedDayTotal frame the camera on them.
     */
    private void getBoundsForPoints(ArrayList<GeoLogMovingVehicleV2> tripPoints) {
        customZoomBuilderSelectedTrip = new LatLngBounds.Builder();
        for (int i = 0; i < tripPoints.size(); i++) {
            GeoLogMovingVehicleV2 geoPoint = tripPoints.get(i);
            customZoomBuilderSelectedTrip.include(new LatLng(geoPoint.getLat(), geoPoint.getLng()));
        }
    }

    private void getLineSelectionForPoints(ArrayList<GeoLogMovingVehicleV2> tripPoints) {
        PolylineOptions tripPoly = new PolylineOptions();
        for (int i = 0; i < tripPoints.size(); i++) {
            GeoLogMovingVehicleV2 geoPoint = tripPoints.get(i);
        }
        tripPoly.color(ContextCompat.getColor(getContext(), R.color.battery_red))
                .width(28)
                .zIndex(0)
                .geodesic(true);
        selectedTripPolyline = googleMap.addPolyline(tripPoly);
    }

    /**
     * An empty list is ignored. Old flags are removed before the start flag goes on the first
     * point and the finish flag on the last; a one-point list puts both flags on the same spot.
     */
    public void addEdgeMarkers(ArrayList<GeoLogMovingVehicleV2> vehiclePoints) {
        if (vehiclePoints.size() == 0) return;
        removeEdgeMarkers();
        MarkerOptions options = createEdgeRouteMarker(new LatLng(vehiclePoints.get(0).getLat(), vehiclePoints.get(0).getLng()), true, false);
        startRouteMarker = googleMap.addMarker(options);
        options = createEdgeRouteMarker(new LatLng(vehiclePoints.get(vehiclePoints.size() - 1).getLat(), vehiclePoints.get(vehiclePoints.size() - 1).getLng()), false, true);
        finishRouteMarker = googleMap.addMarker(options);
    }

    public void removeEdgeMarkers() {
        if (startRouteMarker != null) {
            startRouteMarker.remove();
        }

        if (startRouteMarker != null) {
            finishRouteMarker.remove();
        }
    }

    /**
     * Hides every coloured line but leaves the underlines, which showSelectedTrip then sets per
     * day.
     */
    public void removeTripSelection() {
        if (selectedTripPolyline != null) {
            selectedTripPolyline.remove();
        }
        if (pathPolynes != null) {
            for (int i = 0; i < pathPolynes.toArray().length; i++) {
                Polyline tmpPolyline = pathPolynes.get(i);
                tmpPolyline.setVisible(false);
            }
        }
    }

    private boolean checkIfVisible(int uiid) {
        return uiid == (R.drawable.icon_history_object_parking_with_canvas) ||
                uiid == (R.drawable.icon_history_object_alert_selected_trip_selected) ||
                uiid == (R.drawable.icon_history_object_alert_selected_trip) ||
                uiid == (R.drawable.icon_history_object_alert_selected) ||
                uiid == (R.drawable.icon_history_object_alert) ||
                uiid == (R.drawable.icon_history_object_drain_selected_trip_selected) ||
                uiid == (R.drawable.icon_history_object_drain_selected_trip) ||
                uiid == (R.drawable.icon_history_object_drain_selected) ||
                uiid == (R.drawable.icon_history_object_drain) ||
                uiid == (R.drawable.icon_history_object_refuel_selected_trip_selected) ||
                uiid == (R.drawable.icon_history_object_refuel_selected_trip) ||
                uiid == (R.drawable.icon_history_object_refuel_selected) ||
                uiid == (R.drawable.icon_history_object_refuel);
    }

    @Override
    public Geozone getSelectedGeozone() {
        return selectedGeozone;
    }

    @Override
    public String getSelectedGeozoneType() {
        return selectedGeozoneType;
    }

    /**
     * Reports the flag set by resetMap; it can be true before onMapReady has delivered the map.
     */
    @Override
    public boolean isMapReady() {
        return mapReady;
    }

}
