// Stands in for Google Play services' LocationResult (the Play services app is a host program that isn't here):
// one fix from the phone's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
