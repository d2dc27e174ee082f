/*
 * Process-wide singleton that passes each location fix first to FiloManager and then to up to two
 * ChangeLocationListener slots. One slot hears every update and the other only updates flagged
 * high. Each setter replaces the listener in its slot, and an empty slot is logged and skipped.
 */
package com.galdera.filo.geolocation;

import android.location.Location;

import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.library.ble.FiloManager;

public class SendLocationUpdate {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static SendLocationUpdate instance;

    private ChangeLocationListener changeCallback;

    /**
     * Only called from broadcastUpdate when the high flag is true.
     */
    private ChangeLocationListener changeHighLocationListener;

    public void setChangeLocationListener(ChangeLocationListener listener) {
        changeCallback = listener;
    }

    public static SendLocationUpdate getInstance() {
        if (instance == null) {
            instance = new SendLocationUpdate();
        }
        return instance;
    }

    /**
     * FiloManager is updated before either listener; the high listener fires only when high is
     * true, the general listener for every update.
     */
    public void broadcastUpdate(Location location, boolean high) {

        FiloManager.INSTANCE.updatePosition(location, high);
        Log.i("POSITION_UPDATE_BC",high+ " "+ location.toString());

        if (high) {
            if (changeHighLocationListener != null) {
                changeHighLocationListener.updatePosition(location, high);
            } else {
                Log.i("POSITION_UPDATE_BC","LOCATION_CALLBACK NULL");
            }
        }

        if (changeCallback != null) {
            changeCallback.updatePosition(location, high);
        } else {
            Log.i("POSITION_UPDATE_BC","LOCATION_CALLBACK NULL");
        }
    }

    public void setChangeHighLocationListener(ChangeLocationListener listener) {
        changeHighLocationListener = listener;
    }
}
