// Stands in for Google Play services' LocationListener (the Play services app is a host program that isn't here).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
