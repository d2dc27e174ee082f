package com.galdera.filo.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the phone's geocoding service (a host service reached over the network), as a
 * Robolectric shadow of Geocoder: getFromLocation answers with the place a test put at those
 * coordinates, and with no address elsewhere. Use with @Config(shadows = Geocoding.class).
 */
@Implements(Geocoder.class)
public class Geocoding {
    private static final Map<String, Address> places = new HashMap<>();

    public static void place(double latitude, double longitude, String street, String city) {
        Address address = new Address(Locale.getDefault());
        address.setThoroughfare(street);
        address.setLocality(city);
        places.put(latitude + "," + longitude, address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = places.get(latitude + "," + longitude);
        return address == null ? new ArrayList<Address>() : Collections.singletonList(address);
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
