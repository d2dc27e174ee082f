// Stands in for Google Maps' Marker (the map renderer isn't here): a marker on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    public final LatLng position;
    public final float anchorU, anchorV;
    public BitmapDescriptor icon;
    public boolean visible = true;

    public Marker(MarkerOptions options) {
        position = options.position;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        icon = options.icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
