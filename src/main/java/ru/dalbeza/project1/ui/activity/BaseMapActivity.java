/*
 * Adds map handling on top of the base screen: each setContentView overload wires the shared
 * buttons, with zoom acting on the map and the rest opening the list, notification and settings
 * screens. The map is a GoogleMapFragment placed into map_container by setMapSource.
 * getMapListener finds it lazily, casts it to BaseMapListener and caches it until onStop clears
 * the cache. refreshOverlay later hands the map type stored in AppSettings to that fragment, and
 * createMapButtonsArray must run before the buttons can be shown or hidden as a group.
 */
package ru.dalbeza.project1.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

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
import ru.dalbeza.project1.ui.fragments.GoogleMapFragment;
import ru.dalbeza.project1.util.UiUtil;

/**
 * Базовый класс activity для управления тайлами и общие элементы
 * управления (карта, зум-ин, зум-аут, поиск)
 */
public class BaseMapActivity extends BaseActivity {

    /**
     * These are map type codes; setMapSource only records the code, and each one leads to the same
     * Google map fragment.
     */
    public static final int OPEN_STREET_MAP_TYPE = 2;
    public static final int GOOGLE_TYPE_NORMAL = 0;
    public static final int GOOGLE_TYPE_SATELLITES = 1;

    private BaseMapListener mapListener;
    /**
     * -1 matches none of the codes above, so the first setMapSource call never returns early.
     */
    private int mCurrentMapType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initCommonControls() {
        // Zoom taps are dropped while no map fragment is found, since getMapListener returns null
        // then.
        setOnClickListener(R.id.zoom_in, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseMapListener listener = getMapListener();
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
                startActivity(new Intent(getApplicationContext(), VehicleListActivity.class));
            }
        });

        setOnClickListener(R.id.log_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), NotificationActivity.class));
            }
        });

        setOnClickListener(R.id.settings_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Settings opens with both email flags false, so neither the email dialog nor
                // focus on the email field is requested.
                final Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                intent.putExtra(SettingsActivity.BUNDLE_SHOW_EMAIL_DIALOG, false);
                intent.putExtra(SettingsActivity.BUNDLE_FOCUS_EMAIL_FIELD, false);
                startActivity(intent);
            }
        });
    }

    private List<Integer> _mapButtonIds;

    public void createMapButtonsArray() {
        // Builds a new list on each call. settings_btn is listed twice, and showing or hiding it
        // twice gives the same result.
        _mapButtonIds = new ArrayList<>();
        _mapButtonIds.add(R.id.my_location_image_btn);
        _mapButtonIds.add(R.id.add_btn);
        _mapButtonIds.add(R.id.log_btn);
        _mapButtonIds.add(R.id.settings_btn);
        _mapButtonIds.add(R.id.search_btn);
        _mapButtonIds.add(R.id.alert_btn);
        _mapButtonIds.add(R.id.settings_btn);
        _mapButtonIds.add(R.id.show_labels_btn);
        _mapButtonIds.add(R.id.show_pois_btn);
    }

    public void showMapButtons() {
        // createMapButtonsArray must run first, or the loop reads a null list; every listed id
        // must also exist in the current layout, because a null result from findViewById throws
        // here.
        for (int id :_mapButtonIds) {
            findViewById(id).setVisibility(View.VISIBLE);
        }
    }

    public void hideMapButtons() {
        // The same preconditions apply as in showMapButtons; INVISIBLE keeps the buttons' space in
        // the layout, unlike GONE.
        for (int id :_mapButtonIds) {
            findViewById(id).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The base class builds the wrapper and binds views first, so the buttons looked up in
        // initCommonControls already exist.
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

    private void setOnClickListener(int viewId, View.OnClickListener listener) {
        View verticalScroll = findViewById(viewId);
        // Layouts without a given button are allowed; that button's listener is simply not set.
        if (verticalScroll == null) return;
        verticalScroll.setOnClickListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping the cached listener makes the next getMapListener look the fragment up again,
        // so a fragment replaced or recreated in the meantime is not reused.
        mapListener = null;
    }

    /**
     * Выставляет источник тайлов основной карты
     */
    public synchronized void setMapSource(int mapType) {
        // The same type returns early only while a map fragment is attached, so repeating it after
        // a failure retries. Every type, OPEN_STREET_MAP_TYPE included, goes through the
        // Google map fragment.
        if (mapType == mCurrentMapType && getMapListener() != null) return;

        // The mapType argument is only remembered here; the fragment gets its type from
        // AppSettings through refreshOverlay.
        mCurrentMapType = mapType;
        showGoogleMapSource();
    }

    public BaseMapListener getMapListener() {
        if (mapListener != null) return mapListener;
        // Returns null when no fragment is attached yet; the cast throws ClassCastException if the
        // fragment in map_container does not implement BaseMapListener.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_container);
        if (fragment == null) return null;
        mapListener = (BaseMapListener) fragment;
        return mapListener;
    }

    private void showGoogleMapSource() {
        // Without Play services, an error dialog is shown and no fragment is attached or cached.
        if (!UiUtil.isGooglePlayServicesAvailable()) {
            UiUtil.showGooglePlayServicesErrorDialog(this);
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.map_container);
        // The class must match exactly, so a subclass of GoogleMapFragment found in the container
        // is replaced.
        if (fragment != null && fragment.getClass().equals(GoogleMapFragment.class) ) {
            //Already added
            mapListener = (BaseMapListener) fragment;
        } else {
            attachGoogleAndOsmMapFragment();
        }
    }

    private void attachGoogleAndOsmMapFragment() {

        // A fragment still registered under the tag is reused instead of creating a new one. It is
        // then put into map_container with replace, which removes whatever was there.
        GoogleMapFragment googleMapFragment =  (GoogleMapFragment)
                getSupportFragmentManager().
                        findFragmentByTag("osm_and_google_map_fragment");

        if ( googleMapFragment == null ) {
            googleMapFragment = new GoogleMapFragment();
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.map_container, googleMapFragment, "osm_and_google_map_fragment");

        ft.commit();

        // The commit runs later, so findFragmentById may not see the fragment yet; the listener is
        // stored directly for callers in the meantime.
        mapListener = (BaseMapListener) googleMapFragment;

    }

    protected void refreshOverlay() {

        GoogleMapFragment googleMapFragment =  (GoogleMapFragment)
                getSupportFragmentManager().
                        findFragmentByTag("osm_and_google_map_fragment");

        // Nothing happens when no fragment carries the tag, for example before setMapSource has
        // attached one.
        if ( googleMapFragment != null ) {
            googleMapFragment.setMapSource(AppSettings.getMapType(this));
        }

    }


    /**
     * Базовый интерфейс для взаимодействия с картой
     */
    public interface BaseMapListener {

        /**
         * The zoom buttons call this with CameraUpdateFactory.zoomIn() and zoomOut().
         */
        void animateCamera(CameraUpdate update);

        long getScreenDistance(LatLng from, LatLng to);

        void deleteMarker(Integer id);

        void deleteMarkers(Set<Integer> ids);

        void addMarker(int id, LatLng ll, String text, String subtext, BitmapDescriptor icon, float anchorX, float anchorY, boolean draggable);

        void showVehicle(int vehicleId);

        void setDefaultMarkerIcon(int id);

        void setSpecificMarkerIcon(int id, Bitmap icon);

        void updateMarker(Vehicle vehicle, boolean isClusterItem);

        void moveCameraToLastPoint();

        void drawPolyline(int id, List<LatLng> points);

        void updateInfoWindow();

        void setSelectedGeozoneType(String type);

        void setPolygonGeozoneColor(int color, int alpha);

        String getSelectedGeozoneType();

        void updatePOIs();

        void updateGeozones();

        void showMyLocation();

        boolean isMapReady();

        boolean isMapSupported();

        Location getMapCenter();
        int getSelectedGeozoneRadius();
        List<Geozone.Point> getGeozonePoints();
        void updateMyMarkerIcon();
    }

}
