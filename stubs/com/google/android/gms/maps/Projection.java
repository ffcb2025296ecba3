// Stand-in for Google Play services maps Projection: screen pixels <-> LatLng by Web-Mercator arithmetic.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A snapshot of the camera and map size when GoogleMap.getProjection was called. The world is
 * 256 dp wide at zoom 0 and doubles with each zoom level; the camera target is the view centre.
 */
public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = worldSize(camera.zoom, density);
        this.centerX = x(camera.target) * worldSize;
        this.centerY = y(camera.target) * worldSize;
        this.width = width;
        this.height = height;
    }

    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Mercator x of the point, 0 at longitude -180 and 1 at +180. */
    static double x(LatLng point) {
        return (point.longitude + 180.0) / 360.0;
    }

    /** Mercator y of the point, 0 at the top (north) and 1 at the bottom (south). */
    static double y(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double lng = x * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, lng);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location) * worldSize - centerX;
        // The shorter way round the world, as the map draws it.
        if (dx > worldSize / 2) dx -= worldSize;
        if (dx < -worldSize / 2) dx += worldSize;
        double dy = y(location) * worldSize - centerY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double px = (centerX + point.x - width / 2.0) / worldSize;
        double py = (centerY + point.y - height / 2.0) / worldSize;
        return fromMercator(px - Math.floor(px), Math.max(0, Math.min(1, py)));
    }
}
