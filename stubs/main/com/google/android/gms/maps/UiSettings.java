// Stands in for Google Maps' UiSettings (the map renderer isn't here): keeps the settings it is given.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean mapToolbarEnabled;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
