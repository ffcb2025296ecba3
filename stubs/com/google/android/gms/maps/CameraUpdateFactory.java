// Stand-in for Google Play services maps CameraUpdateFactory: makes the camera moves callers request.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(current.target, current.zoom + 1));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(current.target, current.zoom - 1));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(latLng, zoom));
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit inside the map less the
     * padding on each side. Like the map, it fails while the map has no size (not laid out yet).
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }
            double west = Projection.x(bounds.southwest);
            double east = Projection.x(bounds.northeast);
            if (east < west) east += 1;
            double north = Projection.y(bounds.northeast);
            double south = Projection.y(bounds.southwest);
            double spanX = Math.max(east - west, 1e-12);
            double spanY = Math.max(south - north, 1e-12);
            double fitWidth = Math.max(1, width - 2 * padding);
            double fitHeight = Math.max(1, height - 2 * padding);
            double zoom = Math.min(log2(fitWidth / (256.0 * density * spanX)), log2(fitHeight / (256.0 * density * spanY)));
            double centerX = (west + east) / 2;
            LatLng center = Projection.fromMercator(centerX - Math.floor(centerX), (north + south) / 2);
            return new CameraPosition(center, (float) zoom);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
