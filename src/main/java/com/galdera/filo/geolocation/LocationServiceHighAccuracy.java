/*
 * Singleton, not a Service, that runs a short burst of high-accuracy fused location requests and
 * then stops itself. Creating it through getInstance subscribes at once. Every fix gets the
 * current clock time, goes into CurrentPosition and is sent to SendLocationUpdate with the flag
 * true. The burst ends after a fix with accuracy under 30 metres, after the third fix, or when
 * LifeCycleListener reports the app in background; closeRequest then removes the updates and
 * clears the singleton, so the next getInstance starts a new burst. The context is static and
 * replaced by each construction.
 */
package com.galdera.filo.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.galdera.filo.FiloApp;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.helper.AppStateInterface;
import com.galdera.filo.helper.LifeCycleListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationServiceHighAccuracy implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, AppStateInterface {
    private static final String TAG = "FUSED_LOCATION_SERVICE";
    private static LocationServiceHighAccuracy instance = null;


    /**
     * TWENTY_SECS is the update interval; fixes may arrive every 5 seconds at the fastest.
     */
    private static final long TWENTY_SECS = 1000 * 20;
    /**
     * INTERVAL is 300,000 ms (5 minutes); FASTEST_INTERVAL is 5,000 ms.
     */
    private static final long INTERVAL = TWENTY_SECS * 15;
    private static final long FASTEST_INTERVAL = 5000;
    private LocationRequest locationRequest;
    private Location location;
    /**
     * Fix before the current one; after the first fix it equals that fix.
     */
    private Location lastLocation;
    FusedLocationProviderClient client;
    private LocationCallback locationCallback;
    private Location mLastLocation;
    private SendLocationUpdate sendLocationUpdate;
    /**
     * Counts fixes this object has handled, including a last-known fix from onConnected; each new
     * instance starts at zero.
     */
    private int attempt = 0;
    LifeCycleListener lifeCycleListener;

    private static Context context;


    /**
     * context must be set before startLocationUpdates, which reads it for the settings and fused
     * clients.
     */
    private LocationServiceHighAccuracy(Context ctx) {
        context = ctx;
        startLocationUpdates();

        Log.i("LOCATION", "onCreate high ");
        lifeCycleListener = LifeCycleListener.getInstance(FiloApp.getApplication());
        lifeCycleListener.setAppStateInterface(this);
    }

    public static LocationServiceHighAccuracy getInstance(Context ctx) {
        // An instance made before the location permission never subscribed (no client): it would
        // never get a fix nor close, so a new one is made.
        if (instance == null || instance.client == null) {
            instance = new LocationServiceHighAccuracy(ctx);
        }
        return instance;
    }


    /**
     * The listener is handed to SendLocationUpdate rather than kept in this object.
     */
    public void setChangeLocationListener(ChangeLocationListener changeLocationListener) {
        sendLocationUpdate = SendLocationUpdate.getInstance();
        sendLocationUpdate.setChangeHighLocationListener(changeLocationListener);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.i("ConnectedClient", "onConnected");

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        client = LocationServices.getFusedLocationProviderClient(context);
        client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    mLastLocation = location;
                    onLocationChanged(location);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.i("LOCATION_HIGHT_EXC", e.toString());
            }
        });
        startLocationUpdates();

    }

    /**
     * Each call replaces locationRequest, locationCallback and client; stopLocationUpdate removes
     * only the callback held at that moment.
     */
    protected void startLocationUpdates() {

        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Uses TWENTY_SECS, not INTERVAL.
        locationRequest.setInterval(TWENTY_SECS);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // Proceeds if either fine or coarse permission is granted; with neither, client stays null
        // and getInstance will replace this instance.
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {

                onLocationChanged(locationResult.getLastLocation());


            }
        };
        client = LocationServices.getFusedLocationProviderClient(context);
        // Callbacks are posted to the main looper, so onLocationChanged runs on the main thread.
        client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    public void stopLocationUpdate() {
        client.removeLocationUpdates(locationCallback);
    }

    @Override
    public void onLocationChanged(Location location) {
        // lastLocation takes the previous fix; on the first fix there is none, so it takes this
        // one.
        this.lastLocation = this.location;

        if (this.lastLocation == null) {
            this.lastLocation = location;
        }
        attempt++;
        this.location = location;
        // The fix's time becomes the current clock time before it is stored and broadcast.
        this.location.setTime(System.currentTimeMillis());
        CurrentPosition.getInstance(context).setPosition(this.location);
        Log.i("LOCATION_HIGHT", location.toString());

        Log.i("LOCATION", "high " + location.toString() + location.getTime());
        Log.i("LOCATION_HIGHT_ATTEMPT", attempt + " Accuracy " + location.getAccuracy());


        // Broadcast comes before the stop check, so the fix that ends the burst is still
        // delivered.
        SendLocationUpdate.getInstance().broadcastUpdate(location, true);

        // && binds tighter than ||, so the background clause needs a non-null listener and a
        // non-null Boolean that is true. For example, accuracies of 45 m and 40 m keep the burst
        // open, and the third fix closes it at attempt 3 whatever its accuracy; a first fix of 12
        // m closes it at once.
        if (location.getAccuracy() < 30 || attempt >= 3 || lifeCycleListener != null
                && lifeCycleListener.getInBackground() != null && lifeCycleListener.getInBackground()) {
            closeRequest();
        }
    }

    public Location getLocation() {
        return this.location;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i("LOCATION_HIGHT", "SUSPENDED");
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i("LOCATION_HIGHT", "FAILED");
    }


    /**
     * Removes updates first, then clears the singleton; this object keeps its attempt count.
     */
    public void closeRequest() {
        stopLocationUpdate();
        Log.i("LOCATION", "closeRequest" + (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? "Priority high accuracy" : locationRequest.getPriority()));

        // Clearing the singleton makes the next getInstance create a new instance and a new
        // request. A fix still queued for an instance closed earlier leaves a newer one in place.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void isAppInBackground() {

    }

    @Override
    public void isAppInForeground() {

    }
}
