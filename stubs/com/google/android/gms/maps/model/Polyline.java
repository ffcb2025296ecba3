// Stand-in for Google Play services maps Polyline: a line kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unlike the Google Maps Polyline, only visibility and tag can change after creation, with no
 * setPoints, setColor, setWidth, setZIndex, setClickable or setGeodesic.
 */
public final class Polyline {
    private final Collection<Polyline> owner;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final float zIndex;
    private final boolean clickable;
    private final boolean geodesic;
    private boolean visible;
    private Object tag;

    /** Made by GoogleMap.addPolyline; owner is the map's list of polylines. */
    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        zIndex = options.zIndex;
        clickable = options.clickable;
        geodesic = options.geodesic;
        visible = options.visible;
    }

    public void remove() {
        owner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isClickable() {
        return clickable;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
