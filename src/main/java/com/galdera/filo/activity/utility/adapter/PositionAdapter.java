package com.galdera.filo.activity.utility.adapter;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdera.filo.activity.utility.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Singleton class that find the address starting from latitude and longitude
 * It stores the latest search that it has been executed
 */
public class PositionAdapter {
    /**
     * The values -91 and -181 lie outside the valid latitude and longitude ranges, which marks
     * that no lookup has happened yet.
     */
    double lastLat = -91.0, lastLon = -181.0;
    private static PositionAdapter instance;
    String lastaddress = "";


    private PositionAdapter() {

    }


    /**
     * This lazy singleton has no synchronisation, so it assumes calls come from a single thread.
     */
    public static PositionAdapter getInstance() {

        if (instance == null)
            instance = new PositionAdapter();

        return instance;
    }

    /**
     * Finds an address starting from latitude and longitude using the Geocoder,
     * resulting in a position made only of street and city.
     * If the coordinates are the same of the last search, the last address is returned.
     *
     * @param lat     latitude of the geolocated point
     * @param lon     longitude of the geolocated point
     * @param context
     * @return the address found, or an empty string
     */
    public String getMyPosAddress(double lat, double lon, Context context) {
        String addressstr = "";

        // The cache is used only after a lookup has stored an address. The string != comparison
        // checks reference identity, so an empty result computed earlier does not count as the ""
        // literal.
        if (lastaddress != "" && lastLat != -91.0 && lastLon != -181.0 && lastaddress != null) {
            // Reuse needs an exact double match, so any small change in the coordinates triggers a
            // fresh Geocoder call.
            if (lastLat == lat && lastLon == lon) {
                Log.i("RITORNO IL VECCHIO INDIRIZZO", lastaddress);
                return lastaddress;
            }
        }

        Geocoder g = new Geocoder(context, Locale.getDefault());
        try {
            List<Address> address = g.getFromLocation(lat, lon, 1);
            if (address != null && !address.isEmpty() && address.size() > 0) {

                //c'è via e la piazza
                if (address.get(0).getThoroughfare() != null && address.get(0).getLocality() != null)
                    addressstr = address.get(0).getThoroughfare() + ", " + address.get(0).getLocality();
                else if (address.get(0).getLocality() != null)
                    addressstr = address.get(0).getLocality();

                // The cache updates whenever a result list exists, even if addressstr stayed
                // empty.
                lastLon = lon;
                lastLat = lat;
                lastaddress = addressstr;
            }

        } catch (IOException ignored) {

        }

        // An IOException, such as no network, yields "" and leaves the cache unchanged.
        return addressstr;
    }

    //---------------------------------------------------------

    /**
     * Checks whether the device is connected to the internet
     *
     * @param context
     * @return
     */
    public boolean isConnectingToInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
