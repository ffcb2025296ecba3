/*
 * Shows vehicles, geozones, routes and points of interest on a Google Map, with the host activity,
 * as a MapDataListener, supplying vehicles, the selected vehicle id and the saved camera state.
 * onAttach binds the listener, onActivityCreated creates the id-keyed stores and requests the map,
 * and onMapReady installs settings, listeners and the vehicle info-window adapter before restoring
 * the camera. Vehicle data flows through updateMarker into updateMarkerIconAndLabel, which creates
 * or reuses a marker in mMarkers keyed by vehicle id. Geozones loaded by updateGeozones are drawn
 * into mPolygons and mGeozonesCache under the same id, and a map tap hit-tests them to set
 * touchedGeozoneId and geozoneMarker, which the editing, colouring and camera methods then read. A
 * pending geozone mode stored in AppSettings is applied by checkGeozoneMode, and retried from the
 * map-loaded callback when the camera cannot be moved yet.
 */
package ru.dalbeza.project1.ui.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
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

import ru.dalbeza.project1.App;
import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.MarkerProxy;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.activity.BaseMapActivity;
import ru.dalbeza.project1.ui.activity.MapDataListener;
import ru.dalbeza.project1.util.Account;
import ru.dalbeza.project1.util.DateHelper;
import ru.dalbeza.project1.util.UiUtil;

/**
 * A subclass of {@link BaseGoogleMapFragment},
 * that wraps the used methods of {@link com.google.android.gms.maps.GoogleMap}
 * and handles its map events.
 */
public class GoogleMapFragment extends BaseGoogleMapFragment implements
        BaseMapActivity.BaseMapListener,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener {

    /**
     * Set in onAttach and cleared in onDetach; onCameraChange and updateMyMarkerIcon check it for
     * null, but most other methods use it directly and so rely on running while the fragment is
     * attached.
     */
    private MapDataListener mDataListener;
    // for cross-map marker collection
    private Map<Integer, Marker> mMarkers;
    // for displaying geozones collection by ids
    private Map<Integer, Object> mPolygons;
    /**
     * Geozone models keyed by the same id as mPolygons; both draw methods write to both maps, and
     * removeDeletedGeozones and removeGeozonesFromMap remove from both, so the two hold the same
     * keys.
     */
    private Map<Integer, Geozone> mGeozonesCache;
    // id of geozone which was taped, if tapped outside of any geozone, value = -1
    private int touchedGeozoneId = -1;
    /**
     * Raised in onActivityCreated, before getMapAsync delivers a map, so it reports that the
     * stores exist, not that googleMap is set.
     */
    private boolean mapReady = false;

    /**
     * Starts null; updatePOIs hands the previous list to MapUtils.addPOIs and keeps the list it
     * returns for the next call.
     */
    private ArrayList<Marker> markerPOIs;

    /**
     * Vertex markers of the polygon being drawn; their list order is the vertex order used by
     * updatePolygonPoints, onMarkerDrag and getPointsForNewGeozone.
     */
    private List<Marker> arrayMarkers;
    /**
     * Preview polygon for the geozone being drawn; rebuilt by updatePolygonPoints, reshaped while
     * a vertex is dragged, removed when the type returns to "none".
     */
    private Polygon polygonGeozone;
    /**
     * Label marker for the touched geozone, returned by MapUtils.updateGeozoneMarker; a click on
     * its info window starts editing, and it is removed on a map tap or when the editor opens.
     */
    private Marker geozoneMarker;
    /**
     * Raised when checkGeozoneMode threw IllegalStateException in onStart or updateGeozones, so
     * the map-loaded callback runs the check again once the map can move its camera.
     */
    private boolean needCheckGeozoneMode = false;
    // selected geozone type: "Circle", "Polygon" or "none"
    private String selectedGeozoneType = "none";

    // used to store a last shown marker
    private Marker mLastShownMarker;

    /**
     * Routes keyed by a caller-chosen id; drawing the same id again removes the earlier line
     * first.
     */
    private final Map<Integer, Polyline> _polylines = new HashMap<Integer, Polyline>();
	/**
	 * At most one MarkerProxy lives at a time, bound to the vehicle marker whose info window was
	 * last built; it is replaced for another marker and released on a map tap.
	 */
	MarkerProxy mProxy;

    /**
     * Fails at attach time with a clear message when the host activity does not implement
     * MapDataListener, instead of later at the first listener call.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mDataListener = (MapDataListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement MapDataListener");
        }
    }

    /**
     * Touch events reach the proxy only while one exists.
     */
    @Override
    protected void dispatchTouchEvent(MotionEvent event) {
        if (mProxy != null)
            mProxy.dispatchTouchEvent(event);    	
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This ensures that map is not recreated every time the fragment is instantiated
        setRetainInstance(true);

        // The three stores below are ConcurrentHashMaps, which reject null keys and values, so a
        // get, containsKey or put with a null id throws NullPointerException.
        mapReady = true;
        // initialization map's storages
        mMarkers = new ConcurrentHashMap<>();
        mPolygons = new ConcurrentHashMap<>();
        mGeozonesCache = new ConcurrentHashMap<>();
        arrayMarkers = new ArrayList<>();

        // got map, delayed, asynchronous
        getMapAsync(this);
    }

    /**
     * Runs once the asynchronous map request finishes; properties and listeners are set first,
     * then the adapter, then the camera is restored.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        super.onMapReady(googleMap);
        setMapProperties(googleMap);

        // Builds the custom window for vehicle markers only; any later setInfoWindowAdapter call
        // on the map replaces it.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {

                // A fresh view is inflated for every call, and it is returned only when a vehicle
                // marker matches.
                View BuddyListing = getActivity().getLayoutInflater().inflate(R.layout.marker_info_window_v2, null);
                // markers with keys 1, 2 and 3 are not vehicles
                for (Map.Entry<Integer, Marker> entry : mMarkers.entrySet()) {
                    // Scans every stored marker to find the vehicle id of the marker being opened.
                    if (entry.getKey() != 3 &&
                            entry.getKey() != 1 && entry.getKey() != 2) {
                        if (marker.equals(entry.getValue())) {
                            Vehicle v = mDataListener.getVehicles().get(entry.getKey());
                            // The first vehicle window creates the proxy; later calls either
                            // refresh it for the same marker or release it and build a new one for
                            // another marker, so only one proxy holds resources.
                            if (mProxy == null)
                                mProxy = new MarkerProxy(marker, v, googleMap, getActivity(), mDataListener.getApiServiceConnection());
                            else {
								if (mProxy.getMarker().equals(marker)) {
									mProxy.updateUI(marker, v);									
								}
								else {
                                    // different marker
									mProxy.releaseResources();
									mProxy = new MarkerProxy(marker, v, googleMap, getActivity(), mDataListener.getApiServiceConnection());
								}
                            }
                            // A vehicle with id 0 gets null here, and since getInfoContents also
                            // returns null the map falls back to its default info window.
                            if (v.id.intValue() != 0) {
                                v.infoObjectViewForMap(BuddyListing, getActivity());
                                return BuddyListing;
                            } else
                            	return null;
                        }
                    }
                }

                // Markers that match no vehicle entry, such as POI or geozone label markers, also
                // get the default window.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

        });

        // The map-click listener is set here; the other map listeners are set in setMapProperties.
        googleMap.setOnMapClickListener(this);

        // Without a stored location the method returns here, so fragmentWasCreated is not called.
        Location lastLocation = mDataListener.getLastMapLocation();
        if (lastLocation == null)
            return;
        
        // Restores the target and zoom saved by onStop through the listener.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                lastLocation.getLatitude(), lastLocation.getLongitude()),
                mDataListener.getLastMapZoom()));

        fragmentWasCreated();
    }

    
    /**
     * Turns off zoom controls, rotate and tilt gestures, the my-location button and the compass,
     * and routes info-window, marker-click, camera and drag events to this fragment.
     */
    private void setMapProperties(GoogleMap map) {
        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        // Turn off rotate
        settings.setRotateGesturesEnabled(false);
        // Turn off tilt
        settings.setTiltGesturesEnabled(false);

        // Set on GoogleMap actions listeners
        map.setOnInfoWindowClickListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnCameraChangeListener(this);
        map.setOnMarkerDragListener(this);
        
        settings.setMyLocationButtonEnabled(false);
        settings.setCompassEnabled(false);

        // Traffic is shown unless the show_traffic_on_map setting is false; the default is true.
        map.setTrafficEnabled(AppSettings.getBooleanKey("show_traffic_on_map", true));
        // Masking uiMode keeps only the night bits, so the night style is loaded only when the
        // system is in dark mode; otherwise the default style stays.
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            System.out.println("++++");
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                    getContext(), R.raw.mapstyle_night));
        }

        // setMyLocationEnabled needs location permission; without it the SecurityException is
        // logged and the location layer stays off.
        try {
            map.setMyLocationEnabled(false); // disabled
        } catch (SecurityException se) {
            Log.e("Permissions", "No location permission");
        }

        // When checkGeozoneMode failed earlier because the map could not yet move its camera, the
        // mode is applied here once tiles have loaded.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            
            @Override
            public void onMapLoaded() {
                if (needCheckGeozoneMode) {
                    checkGeozoneMode();
                }
            }
        });
    }

    /**
     * Alternative adapter that keeps the map's default frame (getInfoWindow returns null) and
     * fills it with a bold centred title over a grey snippet taken from the marker.
     */
    private void customizeInfoWindow() {
        if (googleMap == null)
            return;
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoContents(Marker marker) {
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.VERTICAL);
 
                TextView title = new TextView(getContext());
                title.setTextColor(Color.BLACK);
                title.setGravity(Gravity.CENTER);
                title.setTypeface(null, Typeface.BOLD);
                title.setText(marker.getTitle());
 
                TextView snippet = new TextView(getContext());
                snippet.setTextColor(Color.GRAY);
                snippet.setText(marker.getSnippet());
 
                layout.addView(title);
                layout.addView(snippet);
 
                return layout;
            }

            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }
        });
    }

    /**
     * Redraws every known vehicle with closeWindow true, then applies any pending geozone mode.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mDataListener.getVehicles().size() > 0) {
            for (Vehicle vehicle : mDataListener.getVehicles().values()) {
                updateMarker(vehicle, true);
            }
        }
        // Moving the camera to geozone bounds before the map is laid out throws
        // IllegalStateException; the flag defers the check to the map-loaded callback.
        try {
            checkGeozoneMode();
        } catch (IllegalStateException exc) {
            needCheckGeozoneMode = true;
        }
    }

    /**
     * Saves the camera target and zoom through the listener so onMapReady can restore them after
     * the fragment returns.
     */
    @Override
    public void onStop() {
        super.onStop();

        Location location = new Location("");
        if (googleMap != null) {
            location.setLatitude(googleMap.getCameraPosition().target.latitude);
            location.setLongitude(googleMap.getCameraPosition().target.longitude);

            mDataListener.setLastMapLocation(location);
            mDataListener.setLastMapZoom(googleMap.getCameraPosition().zoom);
        }
    }

    /**
     * After this, onCameraChange and updateMyMarkerIcon return early instead of using a null
     * listener.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mDataListener = null;
    }

    /**
     * A tapped vehicle marker becomes the selected vehicle, is shown, and is remembered so its
     * window can be reopened when a proxy button is tapped.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        for (Map.Entry<Integer, Marker> entry : mMarkers.entrySet()) {
            if (marker.equals(entry.getValue())) {
                mDataListener.vehicleMarkerClicked(entry.getKey());
                showVehicle(mDataListener.getSelectedVehicleId());
                mLastShownMarker = marker;
            }
        }

        // Proxy button markers reopen the last vehicle window and are handled by the proxy;
        // returning true consumes the tap so the map neither centres on the button nor opens its
        // window.
        if (mProxy != null && mProxy.isMarkerButton(marker)) {
            if (mLastShownMarker != null)
                mLastShownMarker.showInfoWindow();
            mProxy.handleMarkerClick(marker);
            return true;
        }
        // return boolean shows are we already handled the event or not
        return false;
    }

    /**
     * Changing the type always removes the vertex markers, while repeating the same type keeps
     * them; e.g. "Polygon" to "Circle" clears the vertices but leaves the preview polygon until
     * the type becomes "none".
     */
    @Override
    public void setSelectedGeozoneType(String geozoneType) {
        if (!geozoneType.equals(selectedGeozoneType)) {
            // if we change geozone type - remove vertex markers anyway
            for (int i = 0; i < arrayMarkers.size(); i++) {
                arrayMarkers.get(i).remove();
            }
            arrayMarkers.clear();
            selectedGeozoneType = geozoneType;
        }
        // "none" ends drawing or editing: the preview goes, the geozone hidden for editing is
        // shown again, and touchedGeozoneId returns to -1.
        if (selectedGeozoneType.equals("none")) {
            if (polygonGeozone != null)
                polygonGeozone.remove();
            // Show last existing geozone, which was hidden before
            Object object = mPolygons.get(touchedGeozoneId);
            if (object != null && object instanceof Polygon)
                ((Polygon) object).setVisible(true);
            else if (object != null && object instanceof Circle)
                ((Circle) object).setVisible(true);

            touchedGeozoneId = -1;
        }
    }

    /**
     * A touched geozone that exists in mPolygons is read from its current shape; otherwise the
     * points come from the new-geozone drawing state.
     */
    @Override
    public List<Geozone.Point> getGeozonePoints() {
        List<Geozone.Point> points = new ArrayList<>();
        Object object = mPolygons.get(touchedGeozoneId);
        if (object != null) points = getPointsForEditingGeozone(object);
        else                points = getPointsForNewGeozone();

        return points;
    }

    /**
     * A polygon yields each vertex as string coordinates; a circle yields the camera target plus
     * the on-screen radius, so the edited circle is whatever is centred on screen, not the stored
     * centre.
     */
    private List<Geozone.Point> getPointsForEditingGeozone(Object obj) {
        List<Geozone.Point> points = new ArrayList<>(arrayMarkers.size());
        if (obj instanceof Polygon) {
            Polygon polygon = (Polygon) obj;
            for (int i = 0; i < polygon.getPoints().size(); i++) {
                String lat = String.valueOf(polygon.getPoints().get(i).latitude);
                String lng = String.valueOf(polygon.getPoints().get(i).longitude);
                points.add(new Geozone.Point(lat, lng));
            }
        } else if (obj instanceof Circle) {
            if (googleMap != null) {
                String lat = String.valueOf(googleMap.getCameraPosition().target.latitude);
                String lng = String.valueOf(googleMap.getCameraPosition().target.longitude);
                points.add(new Geozone.Point(lat, lng, getSelectedGeozoneRadius()));
            }
        }
        return points;
    }

    /**
     * Polygon points follow the vertex markers in order; a circle is the camera centre plus the
     * on-screen radius; any other type yields an empty list.
     */
    private List<Geozone.Point> getPointsForNewGeozone() {
        List<Geozone.Point> points = new ArrayList<>(arrayMarkers.size());
        // add new geozone
        if (selectedGeozoneType.equals("Polygon")) {
            for (int i = 0; i < arrayMarkers.size(); i++) {
                Marker marker = arrayMarkers.get(i);
                String lat = String.valueOf(marker.getPosition().latitude);
                String lng = String.valueOf(marker.getPosition().longitude);
                points.add(new Geozone.Point(lat, lng));
            }
        } else if (selectedGeozoneType.equals("Circle")) {
            String lat = String.valueOf(googleMap.getCameraPosition().target.latitude);
            String lng = String.valueOf(googleMap.getCameraPosition().target.longitude);
            points.add(new Geozone.Point(lat, lng, getSelectedGeozoneRadius()));
        }
        return points;
    }


    /**
     * get selected circle geozone radius from user
     * @return geozone radius
     */
    @Override
    public int getSelectedGeozoneRadius() {
        // Example: a 1080 x 1920 view gives a side of 1080 and a distance of 360 px, so the points
        // are (540, 960) and (540, 600), and the result is MapUtils.distance between their map
        // positions, truncated to int. The view must be laid out and the map set.
        Projection projection = googleMap.getProjection();

        int screenWidth = Math.min(getView().getWidth(), getView().getHeight());

        // radius is a third of the smaller screen side
        int earthDistance = screenWidth / 3;
        int earthX = getView().getWidth() / 2;
        int earthY = getView().getHeight() / 2;

        LatLng pos1 = projection.fromScreenLocation(new Point(earthX, earthY));
        LatLng pos2 = projection.fromScreenLocation(new Point(earthX, earthY - earthDistance));

        Location locationCenter = MapUtils.latLngAsLocation(pos1);
        Location locationPoint = MapUtils.latLngAsLocation(pos2);

        return (int) MapUtils.distance(locationCenter, locationPoint);
    }


    /**
     * find the center coordinates of the map
     * @return Location with map center coordinates
     */
    @Override
    public Location getMapCenter() {
        // With no map the returned Location carries latitude and longitude 0.
        Location point = new Location("");
        if (googleMap == null)
            return point;
        point.setLatitude(googleMap.getCameraPosition().target.latitude);
        point.setLongitude(googleMap.getCameraPosition().target.longitude);
        return point;
    }

    /**
     * moves the camera to the geozone with Id - touchedGeozoneId
     */
    @Override
    public void moveCameraToLastPoint() {
        // A polygon is fitted with 50 px padding; a circle is made visible again and centred
        // without a zoom change; with touchedGeozoneId -1 nothing moves.
        if (googleMap == null)
            return;
        Object object = mPolygons.get(touchedGeozoneId);
            if (object != null && object instanceof Polygon) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                        getLatLngGeozoneBounds(touchedGeozoneId), 50);
                googleMap.moveCamera(cu);
            } else if (object != null && object instanceof Circle) {
                ((Circle) object).setVisible(true);
                CameraUpdate cu = CameraUpdateFactory.newLatLng(((Circle) object).getCenter());
                googleMap.moveCamera(cu);
            }
    }

    @Override
    public void setPolygonGeozoneColor(int strokeColor, int fillColor) {
        // Only a polygon is recoloured; a touched circle, or no touched geozone, leaves everything
        // unchanged.
        Object object = mPolygons.get(touchedGeozoneId);
            if (object != null && object instanceof Polygon) {
                Polygon polygon = (Polygon) object;
                polygon.setFillColor(fillColor);
                polygon.setStrokeColor(strokeColor);
            }
    }

    /**
     * Lines are 16 px wide and blue; a repeated id replaces its line rather than adding a second
     * one.
     */
    @Override
    public void drawPolyline(int id, List<LatLng> polyline) {
        if (googleMap == null) return;

        if (_polylines.containsKey(id)) {
            _polylines.get(id).remove();
        }

        PolylineOptions routes = new PolylineOptions()
                .width(16)
                .color(Color.BLUE)
                .addAll(polyline);
        Polyline p = googleMap.addPolyline(routes);
        _polylines.put(id, p);
    }

    /**
     * Stored in mMarkers under markerIconID, the same key space as vehicle ids, which is why the
     * info-window adapter skips keys 1 to 3.
     */
    @Override
    public void addMarker(int markerIconID, LatLng pos, String title,
                          String snippet, BitmapDescriptor icon, float anchorX, float anchorY,
                          boolean showInfoWindow) {
        if (googleMap == null) return;

        // deleteMarker removes an earlier marker under this key, and also removes a vehicle stored
        // under the same id from the listener's collection.
        deleteMarker(markerIconID);

        MarkerOptions markerOptions = new MarkerOptions().position(pos).title(title)
                .anchor(anchorX, anchorY).icon(icon);
        if (snippet != null) {
            markerOptions.snippet(snippet);
        }

        Marker marker = googleMap.addMarker(markerOptions);
        if (showInfoWindow) {
            marker.showInfoWindow();
        }
        mMarkers.put(markerIconID, marker);
    }

    /**
     * The proxy UI is hidden before the move; onCameraChange refreshes and shows it again as the
     * camera moves.
     */
    @Override
    public void animateCamera(CameraUpdate cameraUpdate) {
        if (googleMap == null) return;

        if (mProxy != null)
            mProxy.hideUI();
        googleMap.animateCamera(cameraUpdate);
    }

    /**
     * Get screen distance between two map points
     * @return distance in pixels
     */
    @Override
    public long getScreenDistance(LatLng firstPos, LatLng secondPos) {
        if (googleMap == null) return 0;

        Projection proj = googleMap.getProjection();
        Point p1 = proj.toScreenLocation(firstPos);
        Point p2 = proj.toScreenLocation(secondPos);

        return (long) Math.hypot(p1.x - p2.x, p2.y - p1.y);
    }

    /**
     * A tap on bare map releases the proxy and clears the last marker and the selection to -1.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (mProxy != null) {
            mProxy.releaseResources();
            mProxy = null;
        }
		mLastShownMarker = null;
        mDataListener.setSelectedVehicleId(-1);

        // Only outside geozone drawing, the vehicle circle and geozone label are cleared and the
        // tap is hit-tested against the drawn geozones.
        if (selectedGeozoneType.equals("none")) {
            // map listener for geozone apply mode
            // It is required for check and crossing with polygons
            removeCircle();

            if (geozoneMarker != null) {
                geozoneMarker.remove();
                geozoneMarker = null;
            }
            touchedGeozoneId = -1;

            checkPolygons(point); // check for intersections
        }
        // The listener is told of every tap, in any mode, after local state is updated.
        mDataListener.mapClick(point.latitude, point.longitude);
    }

    /**
     * On every drag step the preview polygon is rebuilt from the positions of all vertex markers,
     * whichever one moved; nothing happens outside Polygon mode or without a preview.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        if (selectedGeozoneType.equals("Polygon")) {
            if (polygonGeozone != null) {
                List<LatLng> polyPoint = new ArrayList<LatLng>(arrayMarkers.size());

                for (int i = 0; i < arrayMarkers.size(); i++) {
                    polyPoint.add(arrayMarkers.get(i).getPosition());
                }
                polygonGeozone.setPoints(polyPoint);
            }
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Markers are matched by id; a click on the geozone label leads to editing, any other
        // window to vehicle navigation.
        if (geozoneMarker != null && geozoneMarker.getId().equals(marker.getId())) {
            // Editing proceeds only for a cached geozone of type "Circle" that is editable; each
            // refusal shows a toast and returns.
            if (!mGeozonesCache.get(touchedGeozoneId).getType().equals("Circle")) {
                Toast.makeText(getActivity(), getString(R.string.geozone_editing_not_supported),
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (!mGeozonesCache.get(touchedGeozoneId).isEditable()) {
                Toast.makeText(getActivity(),
                        getString(R.string.editing_geozone_access_declined),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // A circle is hidden while the editor draws its own shape;
            // setSelectedGeozoneType("none") later shows it again through touchedGeozoneId.
            Object object = mPolygons.get(touchedGeozoneId);
            if (object instanceof Polygon) {
                Polygon polygon = (Polygon) object;
            } else {
                Circle circle = (Circle) object;
                circle.setVisible(false);
            }

            geozoneMarker.hideInfoWindow();
            // The listener switches to edit mode before the camera fits the zone, then the label
            // marker is removed.
            mDataListener.turnOnGeozoneEditMode(mGeozonesCache.get(touchedGeozoneId));
            moveCameraToGeozone(touchedGeozoneId);

            geozoneMarker.remove();
            geozoneMarker = null;
        } else {
            // navigate to...
            Vehicle v = Vehicle.get(getActivity().getContentResolver(),
                    getVehicleId(marker));

            // The current user location is stored on App before navigation to the vehicle starts.
            App.getInstance().mUserLocation = mDataListener.getMyLocation();
            App.getInstance().navigateToVehicle(getContext(), v);
        }
    }

    /**
     * Fires for every camera move, including those from animateCamera and
     * updateMarkerIconAndLabel, so the proxy UI follows the map.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (mDataListener == null)
            return;
        if (mProxy != null) {
            mProxy.updateUI(null, null, "camera_changed");
            mProxy.showUI();
        }
        // set focus to map
        Marker marker =  mMarkers.get(mDataListener.getSelectedVehicleId());
        // The selection is cleared when the selected vehicle has no marker or its window is
        // closed; with id -1 the lookup finds no marker and the selection stays -1.
        if (marker == null || !marker.isInfoWindowShown())
            mDataListener.setSelectedVehicleId(-1);
    }

    /**
     * Passing -1 clears the selection and stops here.
     */
    @Override
    public void showVehicle(int id) {
        mDataListener.setSelectedVehicleId(id);
        if (mDataListener.getSelectedVehicleId() == -1)
            return;

        // The vehicle is read from the content resolver, not from the listener's collection.
        Vehicle v = Vehicle.get(getActivity().getContentResolver(),
                mDataListener.getSelectedVehicleId());

        if (v == null) return;

        // As the selected vehicle, its marker is recentred with its window and circle shown, and
        // the listener is then told it was clicked.
        updateMarker(v, false);
        showCircle(v);
        mDataListener.vehicleMarkerClicked(id);
    }

    /**
     * Redraws every marker, passing closeWindow false for open windows; keys with no vehicle give
     * null, which updateMarker ignores, and any exception ends the pass quietly.
     */
    @Override
    public void updateInfoWindow() {
        try {
            for (Map.Entry<Integer, Marker> entry : mMarkers.entrySet()) {
                if (entry.getValue().isInfoWindowShown()) {
                    updateMarker(mDataListener.getVehicles().get(entry.getKey()), false);
                } else {
                    updateMarker(mDataListener.getVehicles().get(entry.getKey()), true);
                }
            }
        } catch (Exception exc) {
            // ignored
        }
    }

    /**
     * Null and ignored vehicles are skipped.
     */
    @Override
    public void updateMarker(final Vehicle vehicle, boolean closeWindow) {
        if (vehicle == null || vehicle.isIgnored())
            return;

        // The user's own vehicle, with a non-zero id, takes the phone location and account address
        // and is stored as my vehicle.
        if (vehicle.id != null && (vehicle.id == mDataListener.getUserVehicleId() && mDataListener.getUserVehicleId() != 0)) {
            vehicle.overrideUserLocationAndSensors(mDataListener.getMyLocation(), Account.getUserAddress());
            mDataListener.setMyVehicle(vehicle);
        }

        // check whether the cached vehicle is present in array
        if (!mDataListener.getVehicles().containsKey(vehicle.id)) {
            // A vehicle missing from the listener's collection loses its marker.
            Set<Integer> set = new HashSet<>();
            set.add(vehicle.id);
            deleteMarkers(set);
        } else {
            updateMarkerIconAndLabel(vehicle, closeWindow);
        }
    }

    /**
     * Builds both a plain and a labelled icon, picks one by selection and label setting, then
     * creates or updates the marker; a selected vehicle also recentres the camera.
     */
    private void updateMarkerIconAndLabel(Vehicle vehicle, boolean closeWindow) {
        if (googleMap == null)
            return;
        boolean isSelected = vehicle.id.equals(mDataListener.getSelectedVehicleId());
        boolean showObjectTitle = AppSettings.getBooleanKey("show_object_labals", true);
        // Example: icon size 10 gives 0.5 + 10 / 20 = 1.0; size 0 gives 0.5 and size 20 gives 1.5.
        float coeff = 0.5f + ((float) AppSettings.getIntegerKey("object_map_icon_size", 10)) / 20;

        Bitmap smallMarker = MapUtils.getMarkerIconAsBitmap(getActivity(), vehicle, vehicle.getCourse());
        Bitmap smallMarkerScaled = Bitmap.createScaledBitmap(smallMarker,
                (int) (smallMarker.getWidth() * coeff), (int) (smallMarker.getHeight() * coeff), false);
        Bitmap bigMarker = MapUtils.getMarkerIconWithLabelAsBitmap(getActivity(), vehicle, vehicle.getCourse());
        Bitmap bigMarkerScaled = Bitmap.createScaledBitmap(bigMarker,
                (int) (bigMarker.getWidth() * coeff), (int) (bigMarker.getHeight() * coeff), false);

        // Half the plain width as a fraction of the labelled width; e.g. 60 px and 240 px give
        // 0.125. A plain icon uses 0.5 instead.
        float anchorX = 0.5f * smallMarkerScaled.getWidth() / bigMarkerScaled.getWidth();
        if (!showObjectTitle)
            anchorX = 0.5f;
        // if object selected, use small marker
        if (isSelected)
            anchorX = 0.5f;
        // Selected vehicles use the plain icon; others use the labelled one only when titles are
        // shown.
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                isSelected ? smallMarkerScaled : showObjectTitle ? bigMarkerScaled : smallMarkerScaled);

        Marker marker = null;
        // Without a position no marker is created or moved, so marker stays null and the camera
        // does not follow.
        if (vehicle.getPosition() != null) {
            // need to add marker? id is the unique cross-map key
            if (!mMarkers.containsKey((vehicle.id))) {
                // A new marker's title has no SOS suffix; later updates add it while the vehicle
                // is alarmed.
                MarkerOptions options = new MarkerOptions().position(vehicle.getPosition())
                        .title(getVehicleName(vehicle))
                        .snippet(DateHelper.formatTimeElapsed(vehicle.posDate) + " " +
                                (vehicle.address != null ? vehicle.address : ""))
                        .anchor(anchorX, 0.5f)
                        .icon(bitmapDescriptor);

                marker = googleMap.addMarker(options);
                mMarkers.put(vehicle.id, marker);
            } else {
                // An existing marker is updated in place so its id and mMarkers entry stay the
                // same.
                marker = mMarkers.get(vehicle.id);
                // info window is shown
                boolean isVisible = marker.isInfoWindowShown();
                // set new properties
                marker.setPosition(vehicle.getPosition());
                if (vehicle.isAlarmed())
                    marker.setTitle(getVehicleName(vehicle) + " " + getString(R.string.message_sos_alarm_pressed));
                else
                    marker.setTitle(getVehicleName(vehicle));
                marker.setSnippet(DateHelper.formatTimeElapsed(vehicle.posDate) + " " +
                        (vehicle.address != null ? vehicle.address : ""));
                // With its window open, the marker is centred on its icon, the window is reopened
                // to show the new text, and the proxy is refreshed.
                if (isVisible) {
                    marker.setAnchor(0.5f, 0.5f);
                    marker.setIcon(getMarkerIconWithLabel(vehicle, true));
                    marker.showInfoWindow();
                    if (mProxy != null)
                        mProxy.updateUI(marker, vehicle);
                } else {
                    marker.setAnchor(anchorX, 0.5f);
                    marker.setIcon(bitmapDescriptor);
                }
            }
        }
        // Each update of the selected vehicle recentres the camera on it and keeps its window and
        // circle shown.
        if (marker != null && isSelected) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
            showCircle(vehicle);
        }
   }

    /**
     * Rejects null and any position with a latitude or longitude of exactly 0, e.g. (0, 37.6) is
     * false.
     */
    private boolean hasCorrectCoordinates(LatLng position) {
        return position != null && position.latitude != 0 && position.longitude != 0;
    }

    /**
     * The icon becomes a circular bitmap built by MapUtils from the given image and the vehicle's
     * data; an open window is reopened after the change.
     */
    @Override
    public void setSpecificMarkerIcon(int checkVehicleId, Bitmap icon) {
        if (mMarkers.containsKey(checkVehicleId)) {
            Marker marker = mMarkers.get(checkVehicleId);
            boolean isVisible = marker.isInfoWindowShown();

            marker.setIcon(MapUtils.getCircleBitmapAsBitmapDescriptorWithTimeAndCourseAndBattery(
                    getActivity(), icon, mDataListener.getVehicles().get(checkVehicleId)));
            if (isVisible) {
                marker.showInfoWindow();
            }
        }
    }

    /**
     * Restores the labelled icon and reopens the window if it was open.
     */
    @Override
    public void setDefaultMarkerIcon(int checkVehicleId) {
        if (mMarkers.containsKey(checkVehicleId)) {
            Marker marker = mMarkers.get(checkVehicleId);
            Vehicle vehicle = mDataListener.getVehicles().get(checkVehicleId);
            boolean isVisible = marker.isInfoWindowShown();
            marker.setIcon(getMarkerIconWithLabel(vehicle, true));
            if (isVisible)
                marker.showInfoWindow();
        }
    }

    // helper method
    private String getVehicleName(Vehicle vehicle) {
        String name = vehicle.getName(getString(R.string.noname));
        return name;
    }

    /**
     * Removes the map marker and its key, then the vehicle with that id from the listener's
     * collection; an absent id does nothing.
     */
    @Override
    public void deleteMarker(Integer vehicleId) {
        // If no entry in HashMap table
        if (!mMarkers.containsKey(vehicleId))
            return;
        Marker marker = mMarkers.get(vehicleId);
        if (marker == null)
            return;
        marker.remove();
        mMarkers.remove(vehicleId);
        // If vehicle already deleted from vehicleStorage
        Vehicle vehicle = mDataListener.getVehicles().get(vehicleId);
        if (vehicle == null)
            return;
        // Any failure while removing the vehicle is printed and ignored; the marker is already
        // gone.
        try {
            mDataListener.getVehicles().remove(vehicleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids without a marker are skipped by deleteMarker.
     */
    @Override
    public void deleteMarkers(Set<Integer> vehiclesId) {
        for (Integer id : vehiclesId) {
            deleteMarker(id);
        }
    }

    /**
     * Needs the map and my vehicle with a position; the own vehicle becomes selected even when it
     * has no marker.
     */
    @Override
    public void showMyLocation() {
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(mDataListener.getMyVehicle().getPosition()));
        Marker marker = mMarkers.get(mDataListener.getMyVehicle().id);
        if (marker != null) {
            marker.showInfoWindow();
            showCircle(mDataListener.getMyVehicle());
        }
        mDataListener.setSelectedVehicleId(mDataListener.getMyVehicle().id);
    }

    /**
     * Map support depends on the Play services check.
     */
    @Override
    public boolean isMapSupported() {
        return checkPlayServices();
    }

    /**
     * A null or empty list clears every drawn geozone; otherwise removed ones are pruned, each
     * "Circle" or "Polygon" item is drawn or updated, and other types are skipped.
     */
    @Override
    public void updateGeozones() {
        List<Geozone> items = Geozone.getGeozonesAsList(getActivity().getContentResolver());
        if (items == null || items.size() == 0) {
            removeGeozonesFromMap();
            return;
        }
        removeDeletedGeozones(items);
        // start of drawing geozones
        for (int j = 0; j < items.size(); j++) {
            if (items.get(j).getType().equals("Circle"))
                drawCircleGeozone(items.get(j));
            else if (items.get(j).getType().equals("Polygon"))
                drawPolygonGeozone(items.get(j));
        }
        // check geozone mode
        try {
            checkGeozoneMode();
        } catch (IllegalStateException exc) {
            needCheckGeozoneMode = true;
        }
    }

    /**
     * The previous POI list goes in and the returned list replaces it.
     */
    @Override
    public void updatePOIs() {
        markerPOIs = MapUtils.addPOIs(getActivity(), googleMap, markerPOIs, getContext());
    }

    /**
     * Refreshes only the own vehicle's labelled icon, and only while attached with my vehicle set.
     */
    @Override
    public void updateMyMarkerIcon() {
        if (mDataListener == null || mDataListener.getMyVehicle() == null)
            return;
        Vehicle myVehicle = mDataListener.getMyVehicle();
        Marker marker = mMarkers.get(myVehicle.id);
        if (marker != null) {
            marker.setIcon(getMarkerIconWithLabel(myVehicle, true));
        }
    }

    // remove cached geozones that are no longer in the given list
    private void removeDeletedGeozones(List<Geozone> items) {
        // Example: cached ids {5, 7} and loaded items [7, 9] remove 5 from the map and both
        // stores; 9 is added by the drawing loop in updateGeozones.
        Iterator<Map.Entry<Integer, Geozone>> iterator = mGeozonesCache.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Geozone> pair = iterator.next();
            boolean hasRemovedGeozone = true;
            for (int i = 0; i < items.size(); i++) {
                // Ids compare as int values, not as Integer objects.
                if (items.get(i).getId().intValue() == pair.getValue().getId().intValue()) {
                    hasRemovedGeozone = false;
                    break;
                }
            }
            if (hasRemovedGeozone) {
                // remove Geozone from Map
                Object object = mPolygons.get(pair.getValue().getId());
                if (object != null && object instanceof Polygon)
                    ((Polygon) object).remove();
                else if (object != null && object instanceof Circle)
                    ((Circle) object).remove();
                // remove Geozone from cache
                iterator.remove();
                mPolygons.remove(pair.getValue().getId());
            }
        }
    }

    /**
     * Before onActivityCreated the store is null, and then there is nothing to clear.
     */
    private void removeGeozonesFromMap() {
        if (mPolygons == null || mPolygons.size() == 0)
            return;
        // remove geozones
        for (Object object : mPolygons.values()) {
            if (object != null && object instanceof Polygon)
                ((Polygon) object).remove();
            else if (object != null && object instanceof Circle)
                ((Circle) object).remove();
        }
        mPolygons.clear();
        mGeozonesCache.clear();
    }

    /**
     * The mode is a one-shot request: each handled case resets it to None, but only after the
     * camera call, so an IllegalStateException leaves the mode in place for the retry.
     */
    private void checkGeozoneMode() {
        AppSettings.GeozoneMode geozoneMode = AppSettings.getGeozoneMode(getActivity());
        int geozoneId = AppSettings.getEditableGeozoneId(getActivity());
        switch (geozoneMode) {
            // Read labels the geozone and fits the camera to it.
            case Read:             // Read Mode
                updateGeozoneMarker(geozoneId);
                moveCameraToGeozone(geozoneId);
                AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.None);
                break;
            // Edit labels the geozone, setting touchedGeozoneId, then opens the editor for it.
            case Edit:             // Edit Mode
                updateGeozoneMarker(geozoneId);
                turnOnGeozoneEditor(geozoneId);
                AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.None);
                break;
            // Add only asks the listener for new-geozone mode; the camera does not move.
            case Add:             // Add New Mode
                mDataListener.turnOnGeozoneNewMode();
                AppSettings.setGeozoneMode(getActivity(), AppSettings.GeozoneMode.None);
                break;
            default:             // No mode
                break;
        }
    }

    /**
     * Needs at least two vertex markers; the preview is removed and re-added in blue outline with
     * cyan fill on every call, not updated in place.
     */
    public void updatePolygonPoints() {
        if (arrayMarkers.size() >= 2) {
            List<LatLng> polyPoint = new ArrayList<>(arrayMarkers.size());

            for (int i = 0; i < arrayMarkers.size(); i++) {
                polyPoint.add(arrayMarkers.get(i).getPosition());
            }

            PolygonOptions options = new PolygonOptions();
            options.addAll(polyPoint);
            options.strokeColor(Color.BLUE);
            options.strokeWidth(7);
            options.fillColor(Color.CYAN);
            if (polygonGeozone != null)
                polygonGeozone.remove();
            polygonGeozone = googleMap.addPolygon(options);
        }
    }

    /**
     * This method is needed to draw circle geozone
     * @param geozone - geozone's object
     */
    private void drawCircleGeozone(Geozone geozone) {
        if (googleMap == null) return;

        Circle circle;
        // An existing circle is moved and resized in place; a polygon under the same id is removed
        // and replaced by a new circle; otherwise a circle is added.
        if (mPolygons.containsKey(geozone.getId())) {
            if (mPolygons.get(geozone.getId()) instanceof Circle) {
                // bind an UI controller to the geozone's item properties
                circle = (Circle) mPolygons.get(geozone.getId());
                // set a center and radius
                // get a radius from points corresponding to circle goezone
                circle.setRadius(geozone.getPoints().get(0).getRadius());
                circle.setCenter(getPointsAsLatLng(geozone.getPoints()).get(0));
            } else { // a polygon did geozone type and it was amended, remove a polygon
                ((Polygon) mPolygons.get(geozone.getId())).remove();
                CircleOptions options = new CircleOptions();
                // set a center and radius
                // get a radius from points corresponding to circle goezone
                options.center(getPointsAsLatLng(geozone.getPoints()).get(0));
                options.radius(geozone.getPoints().get(0).getRadius());
                circle = googleMap.addCircle(options);
                mPolygons.put(geozone.getId(), circle);
            }
        } else {
            CircleOptions options = new CircleOptions();
            // set a center and radius
            // get a radius from points corresponding to circle goezone
            options.center(getPointsAsLatLng(geozone.getPoints()).get(0));
            options.radius(geozone.getPoints().get(0).getRadius());
            circle = googleMap.addCircle(options);
            mPolygons.put(geozone.getId(), circle);
        }
        mGeozonesCache.put(geozone.getId(), geozone);

        // add a fill to outline
        String colorString = geozone.getColorAsString();
        // With a #RRGGBB color the opacity code is inserted after the #, giving the alpha-first
        // form Color.parseColor reads for the fill; the stroke keeps the original color.
        String firstChar = colorString.substring(0, 1);
        String geozoneOpacity = MapUtils.getTransparentCodeAsString(20);
        String restOfString = colorString.substring(1);
        String colorStringOpacity = firstChar + geozoneOpacity + restOfString;

        circle.setStrokeColor(Color.parseColor(geozone.getColorAsString()));
        circle.setFillColor(Color.parseColor(colorStringOpacity));
        // Stroke width is 1 dp converted to pixels.
        circle.setStrokeWidth(UiUtil.convertDpToPixel(1f, getActivity()));
    }

    /**
     * This method is needed to draw polygon geozone
     * @param geozone - geozone's object
     */
    private void drawPolygonGeozone(Geozone geozone) {
        if (googleMap == null) return;

        Polygon polygon;
        // An existing polygon gets new points in place; a circle under the same id is removed and
        // replaced; otherwise a polygon is added.
        if (mPolygons.containsKey(geozone.getId())) {
            if (mPolygons.get(geozone.getId()) instanceof Polygon) {
                // bind an UI controller to the geozone's item properties
                polygon = (Polygon) mPolygons.get(geozone.getId());
                // set of polygon points
                polygon.setPoints(getPointsAsLatLng(geozone.getPoints()));
            } else {// a circle did geozone type and it was amended, remove a circle
                ((Circle) mPolygons.get(geozone.getId())).remove();
                // set of polygon points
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

        // add a fill to outline
        String colorString = geozone.getColorAsString();
        String firstChar = colorString.substring(0, 1);
        // Polygon fills use 15 where circle fills use 20.
        String geozoneOpacity = MapUtils.getTransparentCodeAsString(15);
        String restOfString = colorString.substring(1);
        String colorStringOpacity = firstChar + geozoneOpacity + restOfString;

        polygon.setStrokeColor(Color.parseColor(geozone.getColorAsString()));
        polygon.setFillColor(Color.parseColor(colorStringOpacity));
        polygon.setStrokeWidth(UiUtil.convertDpToPixel(1f, getActivity()));
    }

    /**
     * Coordinates are stored as strings; a non-numeric string throws NumberFormatException.
     */
    private List<LatLng> getPointsAsLatLng(List<Geozone.Point> points) {
        List<LatLng> latLngs = new ArrayList<>(points.size());
        double lat;
        double lng;
        LatLng point;
        for (int l = 0; l < points.size(); l++) {
            lat = Double.parseDouble(points.get(l).getLat());
            lng = Double.parseDouble(points.get(l).getLng());
            point = new LatLng(lat, lng);
            latLngs.add(point);
        }
        return latLngs;
    }

    /**
     * Checks, is given LatLng inside each of mPolygon values,
     * mPolygon contains{{Integer,Long},(Polygon,Circle)}
     * @param touchedPoint given LatLng object to check in loop
     */
    private void checkPolygons(LatLng touchedPoint) {
        // The zone found is labelled through updateGeozoneMarker, which keeps the label marker
        // and the zone's id in geozoneMarker and touchedGeozoneId.
        int geozoneId = MapUtils.checkPolygons(touchedPoint, mPolygons);
        // -1 means no geozone contains the tap, and the label removed by onMapClick stays gone.
        if (geozoneId != -1)
            updateGeozoneMarker(geozoneId);
    }

    /**
     * creating geozone marker by polygonId param for getting Geozone information
     * @param geozoneId geozone's id
     */
    private void updateGeozoneMarker(Integer geozoneId) {
        // MapUtils receives the previous label and the previous touched id, so touchedGeozoneId is
        // updated only after the call.
        geozoneMarker = MapUtils.updateGeozoneMarker(mPolygons, googleMap, geozoneId, mGeozonesCache, geozoneMarker, touchedGeozoneId);
        touchedGeozoneId = geozoneId;
    }

    /**
     * Linear reverse lookup; returns null for markers not in mMarkers.
     */
    private Integer getVehicleId(Marker marker) {
        for (Map.Entry<Integer, Marker> pair : mMarkers.entrySet()) {
            if (marker.equals(pair.getValue())) {
                return pair.getKey();
            }
        }
        return null;
    }

    /**
     * this method opens geozone' editing for edit information about geozone
     * @param turnOnGeozoneId - ID for geozone marker
     */
    private void turnOnGeozoneEditor(int turnOnGeozoneId) {
        // An unknown id does nothing; a non-editable geozone shows a toast and stops.
        if (!mGeozonesCache.containsKey(turnOnGeozoneId))
            return;

        if (!mGeozonesCache.get(turnOnGeozoneId).isEditable()) {
            Toast.makeText(getActivity(), getString(R.string.editing_denied),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A circle is hidden during editing; setSelectedGeozoneType("none") shows it again.
        Object object = mPolygons.get(turnOnGeozoneId);
        if (object instanceof Polygon) {
            Polygon polygon = (Polygon) object;
        } else {
            Circle circle = (Circle) object;
            circle.setVisible(false);
        }

        if (geozoneMarker != null)
            geozoneMarker.hideInfoWindow();
        // Listener enters edit mode, the camera fits the zone, then the label is removed.
        mDataListener.turnOnGeozoneEditMode(mGeozonesCache.get(turnOnGeozoneId));
        moveCameraToGeozone(turnOnGeozoneId);

        if (geozoneMarker != null)
            geozoneMarker.remove();
        geozoneMarker = null;
    }

    /**
     * Example: a 1080 x 1920 view gives window 1080 and padding 360, so edgePadding = 540 - 360 =
     * 180 px. In landscape, 1920 x 1080 gives 540 - 360 = 180 px. The view must be laid out, or
     * the camera call throws IllegalStateException.
     */
    private void moveCameraToGeozone(int id) {
        int width = getView().getWidth();
        int window = Math.min(width, getView().getHeight());
        int padding = window / 3;

        int edgePadding = window / 2 - padding;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                getLatLngGeozoneBounds(id), edgePadding);
        googleMap.moveCamera(cu);
    }

    /**
     * For an id with no drawn geozone nothing is included, and build throws IllegalStateException,
     * which the checkGeozoneMode callers catch.
     */
    private LatLngBounds getLatLngGeozoneBounds(int id) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        Object object = mPolygons.get(id);
        if (object instanceof Polygon) {
            Polygon polygon = (Polygon) object;
            for (int i = 0; i < polygon.getPoints().size(); i++) {
                builder.include(polygon.getPoints().get(i));
            }
        } else if (object instanceof Circle) {
            Circle circle = (Circle) object;
            // center point
            builder.include(circle.getCenter());
            // cardinal points
            Location startPoint = new Location("");
            startPoint.setLatitude(circle.getCenter().latitude);
            startPoint.setLongitude(circle.getCenter().longitude);
            // Bearings 0, 90, 180 and 270 degrees at the radius divided by 1000; e.g. a 500 m
            // circle passes 0.5 to findPointAtDistanceFrom.
            for (int i = 0; i < 360; i += 90) {
                LatLng cardinalPoint;
                Location cardinalPoi = MapUtils.findPointAtDistanceFrom(startPoint,
                        MapUtils.degreesToRadians(i), circle.getRadius() / 1000);
                cardinalPoint = new LatLng(cardinalPoi.getLatitude(), cardinalPoi.getLongitude());
                builder.include(cardinalPoint);
            }
        }
        return builder.build();
    }

    @Override
    public String getSelectedGeozoneType() {
        // "none" until setSelectedGeozoneType is called.
        return selectedGeozoneType;
    }

    @Override
    public boolean isMapReady() {
        // True once onActivityCreated has run.
        return mapReady;
    }
}
