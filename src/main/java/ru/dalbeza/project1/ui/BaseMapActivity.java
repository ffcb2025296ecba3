/*
 * Base for map screens that finds or attaches a GoogleMapFragmentVL in a container view and
 * reaches it through the BaseMapListener interface. After each setContentView it wires the zoom
 * buttons and the search button: a tap zooms one step, and a press held at least 300 ms repeats
 * the zoom through a Handler loop until release. The listener is cached in mapListener and cleared
 * in onStop, so getMapListener searches the fragment manager again after a restart. setMapSource
 * and setMapSourceVL attach the map fragment only when the requested type differs from the last
 * one. Back presses are ignored, and subclasses must provide showGeozoneButtons.
 */
package ru.dalbeza.project1.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.ObjectList.VehicleListActivity;
import ru.dalbeza.project1.ui.map.GoogleMapFragmentVL;
import ru.dalbeza.project1.util.UiUtil;

public abstract class BaseMapActivity extends BaseActivity {

    public static final int GOOGLE_TYPE_NORMAL = 0;
    public static final int GOOGLE_TYPE_SATELLITES = 1;
    public static final int OPEN_STREET_MAP_TYPE = 2;

    private BaseMapListener mapListener;
    /**
     * Starts at -1, which matches none of the type constants, so the first setMapSource call with
     * 0, 1 or 2 always attaches the map.
     */
    private int mCurrentMapType = -1;
    /**
     * Id of the view that holds the map fragment; setMapContainer must change it before the first
     * lookup or attach so both use the same container.
     */
    private int mapContainer = R.id.ll_container;
    /**
     * Shared by both zoom buttons and read on every tick; clearing it is what ends the repeat
     * loop.
     */
    private boolean startZoom;
    private boolean zoomInActive;
    private boolean zoomOutActive;
    private List<Integer> _mapButtonIds;
    /**
     * Created on the thread that builds the activity, so zoom ticks run there as well.
     */
    private final Handler zoomHandler = new Handler();

    public abstract void showGeozoneButtons(boolean isShow);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs after every setContentView override; buttons missing from the layout are skipped by the
     * helper methods.
     */
    public void initCommonControls() {

        setOnClickListener(R.id.zoom_in, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMapListener listener = getMapListener();
                // Does nothing while no map fragment is attached.
                if (listener != null) listener.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });

        setOnClickListener(R.id.zoom_out, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMapListener listener = getMapListener();
                if (listener != null) listener.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });

        setOnClickListener(R.id.search_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), VehicleListActivity.class);
                startActivity(myIntent);
                // Sets the slide-in animation for the list screen that was just started.
                overridePendingTransition(R.anim.enter_from_bottom, R.anim.exit_to_top);
            }
        });

        // Holding the button zooms repeatedly. ACTION_DOWN starts a loop that ACTION_UP or
        // ACTION_CANCEL ends by clearing startZoom. Returning true consumes the touch, so a quick
        // release performs the click itself.
        setOnTouchListener(R.id.zoom_in, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startZoom = true;
                    zoomInActive = true;
                    startZoom();
                }
                // Timing example for a 200 ms tap: the down event posts a tick for 300 ms, the up
                // event at 200 ms clears startZoom and calls performClick, which zooms once, and
                // the tick at 300 ms finds startZoom false and stops.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    zoomInActive = false;
                    startZoom = false;
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP
                            && motionEvent.getEventTime() - motionEvent.getDownTime() < 300) {
                        view.performClick();
                    }
                }
                return true;
            }
        });

        setOnTouchListener(R.id.zoom_out, new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    startZoom = true;
                    zoomOutActive = true;
                    startZoom();
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    zoomOutActive = false;
                    startZoom = false;
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP
                            && motionEvent.getEventTime() - motionEvent.getDownTime() < 300) {
                        view.performClick();
                    }
                }
                return true;
            }
        });
    }

    private void startZoom() {
        // Clears any pending tick first, so repeated down events cannot stack several loops.
        zoomHandler.removeCallbacksAndMessages(null);
        zoomHandler.postDelayed(new Runnable() {
            public void run() {
                zoom();
            }
        }, 300);
    }

    private void zoom() {
        // The loop stops on the first tick after release, or with no map fragment, because it does
        // not post again.
        if (!startZoom || getMapListener() == null) return;
        // Both flags are checked on every tick, so holding both buttons zooms in and out on the
        // same tick.
        if (zoomInActive) getMapListener().animateCamera(CameraUpdateFactory.zoomIn());
        if (zoomOutActive) getMapListener().animateCamera(CameraUpdateFactory.zoomOut());
        // Schedules the next tick 300 ms later.
        startZoom();
    }


    /**
     * Must run before showMapButtons or hideMapButtons, which loop over this list.
     */
    public void createMapButtonsArray() {
        _mapButtonIds = new ArrayList<Integer>();
        _mapButtonIds.add(R.id.my_location_image_btn);
    }

    public void showMapButtons() {
        for (Integer integer : _mapButtonIds) {
            View view = findViewById(integer);
            // Each listed id must exist in the current layout, since the found view is used
            // without a null check.
            view.setVisibility(View.VISIBLE);
        }
    }

    public void hideMapButtons() {
        for (Integer integer : _mapButtonIds) {
            View view = findViewById(integer);
            // INVISIBLE keeps the space the buttons take in the layout, unlike GONE.
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initCommonControls();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initCommonControls();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initCommonControls();
    }

    /**
     * Ignores ids the current layout lacks, so subclasses with fewer controls can share this
     * wiring.
     */
    private void setOnClickListener(int resID, View.OnClickListener listener) {
        View v = findViewById(resID);
        if (v == null) {
            return;
        }
        v.setOnClickListener(listener);
    }

    private void setOnTouchListener(int resID, View.OnTouchListener listener) {
        View v = findViewById(resID);
        if (v == null) {
            return;
        }
        v.setOnTouchListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the cached listener so a fragment that is recreated later is looked up fresh
        // instead of using a stale reference.
        mapListener = null;
    }

    public synchronized void setMapSource(int type) {
        // Repeating the current type returns at once, so a fragment is never attached twice for
        // the same type.
        if (type == mCurrentMapType) return;
        mCurrentMapType = type;
        // The type is only stored and compared here; showGoogleMapSourceVL does not receive it.
        showGoogleMapSourceVL();
    }

    public synchronized void setMapSourceVL(int type) {
        if (type == mCurrentMapType) return;
        mCurrentMapType = type;
        showGoogleMapSourceVL();
    }

    public BaseMapListener getMapListener() {
        if (mapListener != null)
            return mapListener;
        FragmentManager fm = getSupportFragmentManager();
        // Looks up by container id, whereas the attach and refresh methods look up by tag.
        Fragment fragment = fm.findFragmentById(mapContainer);
        if (fragment == null)
            return null;
        // Requires the exact class, so a subclass of GoogleMapFragmentVL is not treated as the
        // map.
        if (fragment.getClass().equals(GoogleMapFragmentVL.class)) {
            try {
                // The assignment also caches the listener for later calls.
                return mapListener = (BaseMapListener) fragment;
            } catch (Exception e) {
                return null;
            }
        } else
            return null;
    }


    private void showGoogleMapSourceVL() {
        // Check Google play services availability
        if (!UiUtil.isGooglePlayServicesAvailable()) {
            UiUtil.showGooglePlayServicesErrorDialog(this);
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment mapFragment = fm.findFragmentById(mapContainer);

        // Check is map fragment attached
        if (mapFragment != null && mapFragment.getClass().equals(GoogleMapFragmentVL.class)) {
            // A map already in the container is reused, which avoids replacing it.
            mapListener = (BaseMapListener) mapFragment;
            return;
        }

        attachGoogleAndOsmMapFragmentVL();
    }

    private void attachGoogleAndOsmMapFragmentVL() {
        FragmentManager fm = getSupportFragmentManager();
        GoogleMapFragmentVL mapFragment = (GoogleMapFragmentVL) fm.findFragmentByTag("osm_and_google_map_fragment_vl");
        // Reuses a fragment with the same tag; otherwise a new one replaces whatever the container
        // holds.
        if (mapFragment == null) {
            mapFragment = new GoogleMapFragmentVL();
            fm.beginTransaction().replace(mapContainer, mapFragment, "osm_and_google_map_fragment_vl").commit();
        }
        // Assigned directly because commit is asynchronous, so a lookup by id right after it might
        // not find the new fragment yet.
        mapListener = mapFragment;
    }

    protected void refreshOverlayVL() {
        FragmentManager fm = getSupportFragmentManager();
        GoogleMapFragmentVL fragmentVL = (GoogleMapFragmentVL) fm.findFragmentByTag("osm_and_google_map_fragment_vl");
        // Passes the saved map type to the fragment, then stores the result even when it is null,
        // which makes the next getMapListener search again.
        if (fragmentVL != null) fragmentVL.setMapSource(AppSettings.getMapType(this));
        mapListener = fragmentVL;
    }

    @Override
    public void onBackPressed() {
        // back navigation by button is disabled
    }

    public void setMapContainer(int mapContainer) {
        this.mapContainer = mapContainer;
    }

    /**
     * Calls from the activity to the attached map fragment; in the code shown here, the zoom
     * buttons call only animateCamera.
     */
    public interface BaseMapListener {

        public boolean isMapReady();

        public float getCurrentZoom();

        public void showMyLocation();

        public void updateMyMarkerIcon();

        public void updateInfoWindow();

        public void updatePOIs();

        public void updateGeozones();

        public void drawPolyline(int vehicleId, List<LatLng> points);

        /**
         * Устанавливает иконку маркера машины
         *
         * @param vehicleId
         * @param bitmap
         */
        public void setSpecificMarkerIcon(int vehicleId, Bitmap bitmap);

        /**
         * Перемещает карту так, что бы был виден последний маркер
         */
        public void moveCameraToLastPoint();

        /**
         * Ставит дефолтный маркер (с направлением), для машины vehicleId
         *
         * @param vehicleId
         */
        public void setDefaultMarkerIcon(int vehicleId);

        /**
         * Устанавливает какая машина будет центром выделения
         *
         * @param vehicleId
         */
        public void showVehicle(int vehicleId);

        /**
         * Null is allowed for ignoreIds here, but the annotation is absent on getGeozonePoints.
         */
        public void centerCameraOnGeozoneCircleCenter(@Nullable int[] ignoreIds);

        public List<Geozone.Point> getGeozonePoints(int[] ignoreIds);

        public Location getMapCenter();

        /**
         * Добавляет маркер на карту
         *
         * @param markerId    - идентификатор маркера
         * @param coord       - координата
         * @param title       - Заголовок (опционально)
         * @param description - Описание (опционально)
         * @param icon        - Иконка
         * @param anchorX     - Точка на иконке, которая привязывается к координате (Х)
         * @param anchorY     - Точка иконки, которая привязывается к координате (У)
         * @param draggable   - Возможность перетаскивать
         */
        public void addMarker(final int markerId, final LatLng coord, final String title, final String description,
                              final BitmapDescriptor icon, final float anchorX, final float anchorY, final boolean draggable);

        public abstract void deleteMarker(Integer mId);

        public abstract void deleteMarkers(Set<Integer> remDevicesId);

        /**
         * Receives any CameraUpdate, even though the parameter is named zoomIn; the zoom-out
         * button passes a zoom-out update too.
         */
        public void animateCamera(CameraUpdate zoomIn);

        public void updateMarker(Vehicle vehicle, boolean toFront);

        public int getSelectedGeozoneRadius();

        public Geozone getSelectedGeozone();

        /**
         * Удаляет маркер центра выбранной геозоны
         */
        public void removeSelectedGeozoneMarker();

        public long getScreenDistance(LatLng latLng, LatLng curLatlng);

        public String getSelectedGeozoneType();

        public void setSelectedGeozoneType(String type);

        public void setPolygonGeozoneColor(int pId, int color);

        boolean isMapSupported();
    }
}
