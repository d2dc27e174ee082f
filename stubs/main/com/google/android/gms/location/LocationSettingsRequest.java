// Stands in for Google Play services' LocationSettingsRequest (the Play services app is a host program that isn't
// here): what SettingsClient checks.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
