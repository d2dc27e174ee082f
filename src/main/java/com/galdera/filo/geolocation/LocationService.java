/*
 * Background Service that subscribes to balanced-power fused location updates as soon as it is
 * created and forwards every fix. Each fix's time is replaced with the current clock, it is stored
 * in CurrentPosition, and it is sent to FiloManager and SendLocationUpdate with the flag false.
 * Updates are removed in onDestroy. Before Android O, when Bluetooth is on, both destruction and
 * task removal schedule a one-shot alarm that starts the service again 3 seconds later.
 */
package com.galdera.filo.geolocation;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.galdera.filo.FiloApp;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.helper.AppStateInterface;
import com.galdera.filo.helper.LifeCycleListener;
import com.galdera.filo.library.ble.FiloManager;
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

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, AppStateInterface {
    private static final String TAG = "FUSED_LOCATION_SERVICE";


    /**
     * In milliseconds: ONE_MIN is 60,000, INTERVAL is 1,800,000 (30 minutes) and FASTEST_INTERVAL
     * is 30,000, so fixes requested by other apps can reach this service as often as every 30
     * seconds.
     */
    private static final long ONE_MIN = 1000 * 60;
    private static final long INTERVAL = ONE_MIN * 30;
    private static final long FASTEST_INTERVAL = ONE_MIN / 2;
    private LocationRequest locationRequest;
    private Location location;
    private FusedLocationProviderClient client;
    private LocationCallback locationCallback;
    private Location mLastLocation;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public class LocationBinder extends Binder {
        LocationService getService() {
            return LocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LifeCycleListener.getInstance(FiloApp.getApplication()).setAppStateInterface(this);
        // Called from onCreate, so updates begin once per service creation; onStartCommand does
        // not subscribe again.
        startLocationUpdates();
    }

    /**
     * Rebuilds locationRequest before any permission check, so the field is set even when
     * subscribing is skipped; onDestroy reads its priority.
     */
    protected void startLocationUpdates() {


        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        // Fixes less than 30 metres from the previous one are not delivered, whatever the
        // interval.
        locationRequest.setSmallestDisplacement(30);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        settingsClient.checkLocationSettings(locationSettingsRequest);

        // With neither fine nor coarse permission granted, it returns before client is created;
        // client then stays null and onDestroy skips removal, and a later grant has no effect
        // until startLocationUpdates runs again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        client = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                // Only the newest fix of a batch is forwarded; earlier ones in the result are
                // dropped.
                LocationService.this.onLocationChanged(result.getLastLocation());
            }
        };
        // Delivered on the main looper, so onLocationChanged and the broadcasts run on the main
        // thread.
        client.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("STOP LOCATION SERVICE", "DONE");
        // The updates stop with the service; onCreate subscribes again when it is started anew.
        if (client != null) {
            client.removeLocationUpdates(locationCallback);
        }
        Log.i("LOCATION", "onDestroyService standard" + (locationRequest.getPriority() == LocationRequest.PRIORITY_LOW_POWER ? "Priority balanced power accuracy" : locationRequest.getPriority()));


        // On Android O and later, or with Bluetooth off, nothing is scheduled and the service
        // stays stopped until started again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
                restartIntent.setPackage(getPackageName());
                int pendingIntentId = 1;
                // Request code 1 with this same service intent is also used in onTaskRemoved, so
                // both paths resolve to the same PendingIntent; FLAG_ONE_SHOT lets it fire only
                // once.
                PendingIntent restartIntentPI = PendingIntent.getService(getApplicationContext(), pendingIntentId, restartIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                // ELAPSED_REALTIME counts from boot and does not wake the device: with
                // elapsedRealtime at 100,000 ms the alarm is due at 103,000 ms, or at the next
                // wake-up if the device is asleep then.
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, restartIntentPI);

            }
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The thread only logs; nothing else is started per command.
        Runnable connect = new Runnable() {
            public void run() {
                Log.i("*********", "LISTENER LOCATION " );
            }
        };
        Thread connectThread = new Thread(connect);
        connectThread.start();

        // START_STICKY asks the system to recreate the service after killing it and to call
        // onStartCommand again with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onConnected(Bundle arg0) {

        Log.i("LOCATION_SERVICE", "CONNECTED");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        client = LocationServices.getFusedLocationProviderClient(this);
        client.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    mLastLocation = location;
                    onLocationChanged(location);
                }            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.i("LOCATION_SERVICE_EXC", e.toString());

            }
        });
        startLocationUpdates();

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        this.location.setTime(System.currentTimeMillis());

        CurrentPosition.getInstance(this).setPosition(this.location);
        Log.i("TEST_LOCATION", "standard " + location.toString() + location.getTime());
        broadcastUpdate(location);

    }

    public Location getLocation() {
        return this.location;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        Log.i("FAILED_LOCATION", connectionResult.getErrorMessage());
    }

    private void broadcastUpdate(final Location location) {
        // false marks a standard fix; the high-accuracy classes pass true for theirs.
        FiloManager.INSTANCE.updatePosition(location, false);
        SendLocationUpdate.getInstance().broadcastUpdate(location, false);
    }

    @Override
    public void isAppInBackground() {

    }

    @Override
    public void isAppInForeground() {

    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "TASK LOCATION REMOVED");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {


            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {

                Intent restartIntent = new Intent(getApplicationContext(), this.getClass());
                restartIntent.setPackage(getPackageName());
                int pendingIntentId = 1;
                PendingIntent restartIntentPI = PendingIntent.getService(getApplicationContext(), pendingIntentId, restartIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, restartIntentPI);

            }
        }

    }
}
