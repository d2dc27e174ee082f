/*
 * Reports whether Bluetooth, location, notifications and the network are usable on the device,
 * each check returning a boolean. The constructor hands its context to the shared
 * FiloManager.INSTANCE, and checkPositionOn asks that manager whether location is enabled for
 * scanning. The other checks go straight to Android system services or to NotificationsUtils.
 * isConnectingToInternet takes its own context argument instead of the stored one.
 */
package com.galdera.filo.activity.utility.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.library.ble.ble_utilities.SystemServicesKt;

//Check on BT, on position, on notifications and on Network
public class CheckControlOn {
    Context context;
    FiloManager filoBleManager;

    /**
     * Each new instance calls setInstance again on the same FiloManager.INSTANCE, so the most
     * recently passed context is the one the manager holds.
     */
    public CheckControlOn(Context context) {
        this.context = context;
        filoBleManager = FiloManager.INSTANCE;
        filoBleManager.setInstance(context);
    }

    public boolean checkBTOn(){
        BluetoothAdapter bluetoothAdapter = SystemServicesKt.getBluetoothManager().getAdapter();
        // The result is exactly the adapter's enabled state.
        if (!bluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    public boolean checkPositionOn(){
        // When FiloManager reports location enabled for scanning, the permission check is skipped
        // and only the providers decide.
        if(filoBleManager.isLocationEnabledForScanning())
            return isPositionOn();
        else {
            // Above LOLLIPOP_MR1 coarse location is a runtime permission; without the grant the
            // position counts as off.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                int hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                if(hasLocationPermission == PackageManager.PERMISSION_GRANTED){
                    return isPositionOn();
                }else{
                    return false;
                }
            } else {
                return isPositionOn();
            }
        }
    }

    private boolean isPositionOn(){
        LocationManager locationManager =  (LocationManager) context.getSystemService(context.LOCATION_SERVICE);
        // Position counts as on when either the GPS or the network provider is enabled, and off
        // only when both are disabled.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
          return false;
        }
        return true;
    }

    public boolean checkNotificationOn(){
        boolean notificationON = NotificationsUtils.isNotificationEnabled(context);
        if(notificationON)
            return  true;
        return false;
    }


    /**
     * Returns true only when an active network exists and reports itself connected; no active
     * network, or one that is not connected, gives false.
     */
    public boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        if (activeNetwork != null) {
            while (activeNetwork.isConnected()) {
                return true;
            }
        } else
            return false;
        return false;
    }


}
