/*
 * Lazily created singleton holding the most recent fix, which the location classes write on every
 * update and other code can read back.
 */
package com.galdera.filo.geolocation;

import android.content.Context;
import android.location.Location;

public class CurrentPosition {

    public static Context context;
    public static CurrentPosition instance = null;


    Location position = null;

    public Location getPosition() {
        return position;
    }

    public synchronized void setPosition(Location position) {
        this.position = position;
    }

    /**
     * Not synchronized; ctx is kept only on the first call, and later contexts are ignored.
     */
    public static CurrentPosition getInstance(Context ctx) {
        if (instance == null) {
            instance = new CurrentPosition();
            context = ctx;
        }
        return instance;
    }
}
