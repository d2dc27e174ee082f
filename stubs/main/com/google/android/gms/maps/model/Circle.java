// Stands in for Google Maps' Circle (the map renderer isn't here): a circle on the stand-in GoogleMap, copied from
// its options when added.
package com.google.android.gms.maps.model;

public final class Circle {
    public final LatLng center;
    public final double radius;
    public final float strokeWidth;
    public final int strokeColor, fillColor;
    public final boolean visible;
    public boolean clickable;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        visible = options.visible;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
