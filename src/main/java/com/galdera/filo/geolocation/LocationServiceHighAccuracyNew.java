/*
 * Runs a singleton burst of high-accuracy fused location requests. getInstance subscribes at once,
 * each fix is stored in CurrentPosition with the current clock time and sent to SendLocationUpdate
 * flagged true, and closeRequest stops the burst and clears the singleton. startLocationUpdates
 * builds the request and hands subscribing to requestLoc, which picks the looper that receives
 * callbacks. stopLocationUpdate undoes both the subscription and any looper thread requestLoc
 * started. Unlike the main-looper class, getInstance recreates only when no instance exists.
 */
package com.galdera.filo.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.HandlerThread;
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

/**
 * Variant of the high-accuracy singleton that delivers updates on the calling thread's looper
 * (or on a looper thread of its own when the caller has none) instead of always on the main one.
 * Its stop condition is the same.
 */
public class LocationServiceHighAccuracyNew implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, AppStateInterface {
    private static final String TAG = "FUSED_LOCATION_SERVICE";
    private static LocationServiceHighAccuracyNew instance = null;


    /**
     * INTERVAL is 300,000 ms; the request uses TWENTY_SECS (20,000 ms) with a 5,000 ms fastest
     * interval.
     */
    private static final long TWENTY_SECS = 1000 * 20;
    private static final long INTERVAL = TWENTY_SECS * 15;
    private static final long FASTEST_INTERVAL = 5000;
    private LocationRequest locationRequest;
    private Location location;
    private Location lastLocation;
    FusedLocationProviderClient client;
    private LocationCallback locationCallback;
    private Location mLastLocation;
    private SendLocationUpdate sendLocationUpdate;
    /**
     * Fixes handled by this object, including a last-known fix from onConnected.
     */
    private int attempt = 0;
    LifeCycleListener lifeCycleListener;
    /**
     * Looper chosen by the last requestLoc call; looperThread is non-null only when that call came
     * from a thread without a looper.
     */
    Looper mLooper;
    HandlerThread looperThread;

    private static Context context;


    /**
     * context is set first because startLocationUpdates, and requestLoc within it, read it.
     */
    private LocationServiceHighAccuracyNew(Context ctx) {
        context = ctx;
        startLocationUpdates();

        Log.i("LOCATION", "onCreate high ");
        lifeCycleListener = LifeCycleListener.getInstance(FiloApp.getApplication());
        lifeCycleListener.setAppStateInterface(this);
    }

    /**
     * Only a null instance is replaced; an instance that could not subscribe is still returned.
     */
    public static LocationServiceHighAccuracyNew getInstance(Context ctx) {
        if (instance == null) {
            instance = new LocationServiceHighAccuracyNew(ctx);
        }
        return instance;
    }


    /**
     * The listener goes to SendLocationUpdate, not to this object.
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

    protected void startLocationUpdates() {

        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(TWENTY_SECS);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();
        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        settingsClient.checkLocationSettings(locationSettingsRequest);
        // requestLoc reads locationRequest, so it needs the request built here first.
        requestLoc();
    }


    public void requestLoc() {
        // Proceeds if fine or coarse permission is granted; with neither, no callback or client is
        // created.
        if (ActivityCompat.checkSelfPermission(context,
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
        // Use the calling thread's looper, or a looper thread of its own if the thread has none
        mLooper = Looper.myLooper();
        if (mLooper == null) {
            // A looper made with Looper.prepare on the calling thread would never run, so the
            // callbacks go to a started looper thread instead.
            looperThread = new HandlerThread(TAG);
            looperThread.start();
            // getLooper blocks until the started thread has its looper ready.
            mLooper = looperThread.getLooper();
        }
        // With the HandlerThread, onLocationChanged, CurrentPosition and the broadcasts run on
        // that thread instead of the caller's.
        client.requestLocationUpdates(locationRequest, locationCallback, mLooper);
        Log.i("LOOPER", "MAIN");


    }

    public void stopLocationUpdate() {
        // Removes only the callback from the latest requestLoc call.
        client.removeLocationUpdates(locationCallback);
        // Only the looper thread made in requestLoc is quit; a caller's own looper keeps running.
        if (looperThread != null) {
            looperThread.quit();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // lastLocation takes the previous fix, or this one when there is none yet.
        this.lastLocation = this.location;

        if (this.lastLocation == null) {
            this.lastLocation = location;
        }
        attempt++;
        this.location = location;
        // CurrentPosition holds this same Location object, so the time set on the next line also
        // appears there.
        CurrentPosition.getInstance(context).setPosition(this.location);
        this.location.setTime(System.currentTimeMillis());
        Log.i("LOCATION_HIGHT", location.toString());

        Log.i("LOCATION", "high " + location.toString() + location.getTime());
        Log.i("LOCATION_HIGHT_ATTEMPT", attempt + " Accuracy " + location.getAccuracy());


        // Broadcast precedes the stop check, so the closing fix is still delivered.
        SendLocationUpdate.getInstance().broadcastUpdate(location, true);

        // With accuracies of 50 m, 35 m and 28 m, the third fix closes the burst both by accuracy
        // and by attempt 3; an app in background closes it on any fix.
        if (location == null || location.getAccuracy() < 30 || attempt >= 3 || lifeCycleListener != null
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


    public void closeRequest() {
        // Stopping first also quits any looper thread, so callbacks still queued on that thread
        // are dropped.
        stopLocationUpdate();
        Log.i("LOCATION", "closeRequest" + (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? "Priority high accuracy" : locationRequest.getPriority()));

        // A fix still queued for an instance closed earlier leaves a newer one in place.
        if (instance == this) {
            instance = null;
        }
        // Resets attempt for completeness, although this object is no longer the kept instance, so
        // the next getInstance creates a new object anyway.
        attempt=0;
    }

    @Override
    public void isAppInBackground() {

    }

    @Override
    public void isAppInForeground() {

    }
}
