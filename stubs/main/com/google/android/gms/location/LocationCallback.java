// Stands in for Google Play services' LocationCallback (the Play services app is a host program that isn't here):
// called with each fix from the phone's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
