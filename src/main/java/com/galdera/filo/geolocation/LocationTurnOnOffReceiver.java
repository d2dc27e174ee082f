/*
 * Listens for location-provider change broadcasts, reads the system location mode and turns it
 * into an on or off call on one optional TurnLocationListener. A mode of off calls
 * turnLocationOffAction. Any other mode calls turnLocationOnAction after building a text of which
 * providers are enabled, which only appears in a debug toast. With no listener set, nothing is
 * forwarded.
 */
package com.galdera.filo.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.galdera.filo.activity.utility.utils.Log;

public class LocationTurnOnOffReceiver extends BroadcastReceiver {

    /**
     * Single listener slot; setListener replaces any earlier one, and null disables forwarding.
     */
    TurnLocationListener locationCallback;

    public void setListener(TurnLocationListener listener) {
        locationCallback =listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // String.matches tests the whole action as a regular expression, so other broadcast
        // actions delivered here are ignored.
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            if (Log.enable)
                Toast.makeText(context, "in android.location.PROVIDERS_CHANGED", Toast.LENGTH_SHORT).show();
            // LOCATION_MODE_OFF is the fallback when the setting cannot be read, so a missing
            // setting is reported as location off.
            int locationMode  = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

            if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
                if (locationCallback != null) {
                    if (Log.enable)
                        Toast.makeText(context, "LOCATION_OFF ", Toast.LENGTH_SHORT).show();
                    locationCallback.turnLocationOffAction();
                }
            } else {
                // Stays empty when neither the GPS nor the network provider is enabled; it is used
                // only in the debug toast text.
                String mode = "";
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    mode =  "High accuracy. " +
                            "Uses GPS, Wi-Fi, and mobile networks to determine location";
                } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    mode =  "Device only. " +
                            "Uses GPS to determine location";
                } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    mode =  "Battery saving. " +
                            "Uses Wi-Fi and mobile networks to determine location";
                }
                if (locationCallback != null) {
                    if (Log.enable)
                        Toast.makeText(context, "LOCATION_ON "+mode, Toast.LENGTH_SHORT).show();
                    locationCallback.turnLocationOnAction();
                }
            }
        }
    }
}
