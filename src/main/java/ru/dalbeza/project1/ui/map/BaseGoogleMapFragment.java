/*
 * Base map fragment that wraps the Google map view in a frame layout so subclasses can see every
 * touch event, and switches the base layer between Google normal, Google hybrid and OpenStreetMap
 * tiles. onMapReady stores the map and applies the map type saved in AppSettings. setMapSource,
 * showCircle and the layer helpers do nothing until that map reference is set. The OSM tile
 * overlay is added to the map once and afterwards only shown or hidden, and one radius circle is
 * reused for whichever vehicle is shown. Subclasses supply the selected geozone and may override
 * the touch hook.
 */
package ru.dalbeza.project1.ui.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

import ru.dalbeza.project1.AppSettings;
import ru.dalbeza.project1.R;
import ru.dalbeza.project1.models.Geozone;
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.ui.FragmentCreatedListener;
import ru.dalbeza.project1.util.Utils;

abstract public class BaseGoogleMapFragment extends SupportMapFragment implements OnMapReadyCallback {
    public GoogleMap googleMap;

    private TouchableWrapper mTouchView;
    private View mOriginalContentView;
    private boolean created = false;

    /**
     * Holds -1 until setMapSource first runs, then the last requested type code, including codes
     * that match no case.
     */
    private int currentMapType = -1;
    /**
     * The single radius circle on the map; showCircle moves it instead of adding another, and
     * removeCircle clears it so the next showCircle draws a new one.
     */
    private Circle activeCircle;

    // OpenStreetMap integration
    private TileOverlay mOSMTileOverlay;

    // Define a tile provider that points to where the tile images come from
    private UrlTileProvider mOsmTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public URL getTileUrl(int x, int y, int zoom) {
            try {
                // Builds the zoom/x/y tile path, so zoom 5, x 10, y 12 gives .../5/10/12.png, with
                // tiles 256 pixels square as set in the constructor.
                return new URL(String.format("http://tile.openstreetmap.org/%d/%d/%d.png", zoom, x, y));
            } catch (MalformedURLException e) {
                Log.d(Utils.getMethodName(), "osm exception", e);
            }

            // A null URL tells the map there is no tile for this coordinate.
            return null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Keeps the map's own view so getView can return it instead of the wrapper.
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(getActivity());
        // The wrapper becomes the fragment's root, so every touch on the map passes through it
        // first.
        mTouchView.addView(mOriginalContentView);
        return mTouchView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true); // do not destroy the fragment on activity recreate

        // Marks that onActivityCreated has finished; read through isFragmentCreated.
        created = true;
    }

    /**
     * Notifies the activity, if it is a FragmentCreatedListener, that the fragment was created.
     */
    protected void fragmentWasCreated() {
        if (getActivity() instanceof FragmentCreatedListener) {
            ((FragmentCreatedListener) getActivity()).onFragmentCreated();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * This callback is triggered when the map is ready to be used.
     * Applies the map source chosen in the settings.
     */
    @Override
    public void onMapReady(GoogleMap m) {
        googleMap = m;
        if (googleMap == null) return;

        // The stored map type is one of the codes setMapSource handles.
        setMapSource(AppSettings.getMapType(getActivity()));
    }

    public boolean checkPlayServices() {
        // Request code handed to the Play services error dialog.
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

        Dialog dialog;
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                // For a recoverable status, the Play services dialog lets the user install or
                // update the services.
                dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST);
            } else {
                AlertDialog.Builder adb = Utils.createSimpleAlertBuilder(getActivity(), getString(R.string.device_not_supported));
                adb.setTitle("");

                dialog = adb.create();
            }

            // Either dialog closes the activity when dismissed, so the screen does not stay open
            // without Play services.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    getActivity().finish();
                }
            });

            dialog.show();

            // False means a dialog is already showing and the activity will finish on dismiss;
            // callers should not go on to set up the map.
            return false;
        }

        return true;
    }

    /**
     *  0 - normal map.
     *  1 - hybrid map (satellite with labels).
     *  2 - OpenStreetMap tiles without Google base map tiles.
     */
    public void setMapSource(int type) {
        if (googleMap == null) return;

        // Traffic is shown unless the setting has been turned off.
        googleMap.setTrafficEnabled(AppSettings.getBooleanKey("show_traffic_on_map", true));

        // Codes outside 0 to 2 leave the current layers unchanged.
        switch (type) {
            case 0:
                setDefaultMapLayer();
                break;
            case 1:
                showSatellite();
                break;
            case 2:
                showOSMTiles(true);
                break;
        }

        currentMapType = type;
    }

    public void showCircle(Vehicle v) {
        // Without a position or radius nothing is drawn, and an existing circle stays where it
        // was.
        if (v == null || v.getPosition() == null || v.radius == null) {
            return;
        }
        if (googleMap == null) return;

        int color = getActivity().getResources().getColor(R.color.radius_color);
        if (activeCircle != null) {
            activeCircle.setCenter(v.getPosition());
            // intValue drops the fraction, so a radius of 150.7 becomes 150 meters.
            activeCircle.setRadius(v.radius.intValue());
        }
        else {
            CircleOptions circleOptions = new CircleOptions()
                    .center(v.getPosition())
                    .radius(v.radius.intValue())
                    .fillColor(color)
                    .strokeColor(color)
                    .strokeWidth(2);

            activeCircle = googleMap.addCircle(circleOptions);
        }
    }

    public void removeCircle() {
        if (activeCircle != null) {
            activeCircle.remove();
            activeCircle = null;
        }
    }

    public abstract Geozone getSelectedGeozone();

    private void showSatellite() {
        if (googleMap == null) return;

        // Hides OSM tiles so they do not cover the satellite imagery.
        getOSMTileOverlay().setVisible(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    private void showOSMTiles(boolean visible) {
        if (googleMap == null) return;

        getOSMTileOverlay().setVisible(visible);

        if (visible) {
            // MAP_TYPE_NONE drops Google's base tiles so only OSM tiles show; passing false only
            // hides the overlay and keeps the current map type.
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        }
    }

    private void setDefaultMapLayer() {
        if (googleMap == null) return;

        getOSMTileOverlay().setVisible(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    public TileOverlay getOSMTileOverlay() {
        if (mOSMTileOverlay == null && googleMap != null) {
            // Added once and reused; later calls only change its visibility.
            mOSMTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(mOsmTileProvider));
        }

        return mOSMTileOverlay;
    }

    private class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Hands the event to the fragment first, then continues normal dispatch, so the map
            // still gets the gesture.
            BaseGoogleMapFragment.this.dispatchTouchEvent(ev);
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Empty hook; subclasses override it to see every touch before the map handles it.
     */
    protected void dispatchTouchEvent(MotionEvent ev) {
    }

    /**
     * Returns the marker icon for the vehicle: a scaled icon when prettyScale is set,
     * otherwise an icon with or without a label, depending on the settings.
     */
    public BitmapDescriptor getMarkerIconWithLabel(Vehicle v, boolean prettyScale) {
        BitmapDescriptor markerIcon;
        if (prettyScale) {
            markerIcon = MapUtils.getScaledMarkerIconAsBitmapDescriptor(getActivity(), v);
        } else if (AppSettings.getBooleanKey("show_object_labals", true)) {
            markerIcon = MapUtils.getMarkerIconWithLabelAsBitmapDescriptor(getActivity(), v);
        } else {
            markerIcon = MapUtils.getMarkerIconAsBitmapDescriptor(getActivity(), v);
        }

        return markerIcon;
    }

    @Override
    public View getView() {
        // Returns the map's own view rather than the touch wrapper that onCreateView returned.
        return mOriginalContentView;
    }

    public boolean isFragmentCreated() {
        return created;
    }
}
