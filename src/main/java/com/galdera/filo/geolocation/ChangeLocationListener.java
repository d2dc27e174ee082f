/*
 * Callback for a new location fix plus a boolean flag, high.
 */
package com.galdera.filo.geolocation;

import android.location.Location;

public interface ChangeLocationListener {
    public void updatePosition(Location location, boolean high);

}
