/*
 * Extends the Play Services map fragment with app map-type switching, a single radius circle and
 * vehicle marker icons. onCreateView wraps the map view in a FrameLayout whose dispatchTouchEvent
 * first passes each event to an overridable hook, while getView still returns the inner map view.
 * When the map is ready, the stored map type is applied through setMapSource. That method maps app
 * codes either to Google map types or to an OpenStreetMap tile overlay that is added only when
 * first needed. Methods that need the map return early while googleMap is null.
 */
package ru.dalbeza.project1.ui.fragments;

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
import ru.dalbeza.project1.models.Vehicle;
import ru.dalbeza.project1.util.Utils;

public class BaseGoogleMapFragment extends SupportMapFragment implements OnMapReadyCallback {
    /**
     * Request code passed to the Play Services error dialog.
     */
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    protected GoogleMap googleMap;
    private boolean created = false;
    private View mOriginalContentView;
    private TouchableWrapper mTouchView;
    private Circle activeCircle;
    /**
     * -1 matches no app code, so the first setMapSource call always applies a type.
     */
    private int currentMapType = -1;

    private TileOverlay mOSMTileOverlay;
    /**
     * Tiles are 256 px. getTileUrl builds zoom/x/y paths, so z=3, x=4, y=2 requests
     * ".../3/4/2.png". Returning null on a malformed URL means no tile for that coordinate.
     */
    private UrlTileProvider mOsmTileProvider = new UrlTileProvider(256, 256) {
        @Override
        public URL getTileUrl(int x, int y, int z) {

            /* Define the URL pattern for the tile images */
            try {
                return new URL(String.format("http://tile.openstreetmap.org/%d/%d/%d.png", z, x, y));
            } catch (MalformedURLException e) {
                Log.d(Utils.getMethodName(), "osm exception", e);
                return null;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The superclass's map view is kept so getView can return it instead of the wrapper.
        mOriginalContentView = super.onCreateView(inflater, parent, savedInstanceState);
        mTouchView = new TouchableWrapper(getActivity());
        mTouchView.addView(mOriginalContentView);

        return mTouchView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps this instance, with its map and overlay fields, across configuration changes of
        // the host activity.
        setRetainInstance(true);

        created = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (googleMap == null) {
            return;
        }

        // Applies the saved map type as soon as a map exists.
        setMapSource(AppSettings.getMapType(getActivity()));
    }

    public boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }

        // Recoverable errors get the Play Services resolution dialog, and anything else gets a
        // plain not-supported alert with an empty title. In both cases, dismissing the dialog
        // finishes the activity, and the method returns false.
        Dialog dialog = null;
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                    PLAY_SERVICES_RESOLUTION_REQUEST);
        } else {
            AlertDialog.Builder builder = Utils.createSimpleAlertBuilder(
                    getActivity(), getString(R.string.device_not_supported));
            builder.setTitle("");
            dialog = builder.create();
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                getActivity().finish();
            }
        });
        dialog.show();

        return false;
    }

    public void setMapSource(int mapType) {
        if(googleMap == null) {
            return;
        }

        // Traffic follows the saved preference, which defaults to on. It is set before the
        // unchanged-type check, so a repeat call with the same type still refreshes it.
        googleMap.setTrafficEnabled(AppSettings.getBooleanKey("show_traffic_on_map", true));

        if (mapType == currentMapType)
            return;

        // app map type codes: 0 - google, 1 - satellites, 2 - OSM
        switch (mapType) {
            // Code 1 shows hybrid imagery with the OSM overlay hidden. Code 2 uses MAP_TYPE_NONE
            // to drop Google's base tiles, so only the OSM overlay draws.
            case 1:
                getOSMTileOverlay().setVisible(false);
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case 2:
                getOSMTileOverlay().setVisible(true);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                break;
            case 0:
                setDefaultMapLayer();
                break;
            // An unknown code changes no layers, but it is still stored in currentMapType below.
            default:
                break;
        }

        currentMapType = mapType;
    }

    public void showCircle(Vehicle obj) {
        if (obj == null || obj.getPosition() == null || obj.radius == null || googleMap == null) {
            return;
        }

        int color = getActivity().getResources().getColor(R.color.radius_color);

        // A single circle is reused, so later calls move and resize it. The radius is cut to an
        // int by intValue, so for example 150.7 becomes 150.
        if (activeCircle != null) {
            activeCircle.setCenter(obj.getPosition());
            activeCircle.setRadius(obj.radius.intValue());
        } else {
            CircleOptions circleOptions = new CircleOptions()
                    .center(obj.getPosition())
                    .radius(obj.radius.intValue())
                    .fillColor(color)
                    .strokeColor(color)
                    .strokeWidth(2);
            activeCircle = googleMap.addCircle(circleOptions);
        }
    }

    public void removeCircle() {
        if (activeCircle != null) {
            activeCircle.remove();
            // Clearing the field makes the next showCircle call create a new circle.
            activeCircle = null;
        }
    }

    private void setDefaultMapLayer() {
        if(googleMap == null) {
            return;
        }

        getOSMTileOverlay().setVisible(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * The overlay is added once, on first use with a ready map. This returns null while googleMap
     * is null.
     */
    public TileOverlay getOSMTileOverlay() {
        if(mOSMTileOverlay == null && googleMap != null) {
            mOSMTileOverlay = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(mOsmTileProvider));
        }

        return mOSMTileOverlay;
    }

    /**
     * Empty hook. TouchableWrapper calls it for every touch before normal dispatch, so subclasses
     * can observe gestures without consuming them.
     */
    protected void dispatchTouchEvent(MotionEvent ev) {}

    protected void fragmentWasCreated() {
        if (getActivity() instanceof FragmentCreatedListener) {
            ((FragmentCreatedListener)getActivity()).onFragmentCreated();
        }
    }

    private class TouchableWrapper extends FrameLayout {
        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            BaseGoogleMapFragment.this.dispatchTouchEvent(event);
            // Returns the result of the normal dispatch, so the hook never blocks the map's own
            // touch handling.
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public View getView() {
        return mOriginalContentView;
    }

    /**
     * True only after onActivityCreated has run.
     */
    public boolean isFragmentCreated() {
        return created;
    }

    /**
     * A vehicle at its start address gets the plain icon. Otherwise the "show_object_labals"
     * preference, which defaults to true, decides whether the label is drawn into the icon.
     */
    public BitmapDescriptor getMarkerIconWithLabel(Vehicle obj, boolean atStartAddress) {
        if (atStartAddress) {
            return MapUtils.getMarkerIconAsBitmapDescriptor(getActivity(), obj);
        } else if (AppSettings.getBooleanKey("show_object_labals", true)) {
            return MapUtils.getMarkerIconWithLabelAsBitmapDescriptor(getActivity(), obj);
        } else {
            return MapUtils.getMarkerIconAsBitmapDescriptor(getActivity(), obj);
        }
    }
}
