// Stands in for Google Maps' CircleOptions (the map renderer isn't here).
package com.google.android.gms.maps.model;

/**
 * Stroke width and colour start at 0, not Google Maps' 10 and black.
 */
public final class CircleOptions {
    LatLng center;
    double radius;
    float strokeWidth;
    int strokeColor, fillColor;
    boolean visible = true;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double meters) {
        radius = meters;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public CircleOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
