// Stand-in for Google Play services maps Circle: a circle kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.Collection;

/**
 * Unlike the Google Maps Circle, this one has no z-index, clickable flag, tag or id, and it always
 * starts visible because these CircleOptions carry no visibility.
 */
public final class Circle {
    private final Collection<Circle> owner;
    private LatLng center;
    private double radius;
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private boolean visible = true;

    /** Made by GoogleMap.addCircle; owner is the map's list of circles. */
    public Circle(CircleOptions options, Collection<Circle> owner) {
        if (options.center == null) {
            throw new IllegalArgumentException("Center must be specified");
        }
        this.owner = owner;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
