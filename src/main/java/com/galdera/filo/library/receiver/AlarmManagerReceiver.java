/*
 * Reacts to a "RestoreService" broadcast by restarting the app's Bluetooth and location services
 * when the adapter is on, or stopping them when it is off. Which service starts depends on the
 * Android version and on whether FiloApp reports the app as in background. On Android O and later
 * in background, only MyForegroundService is started. Otherwise MyService and LocationService are
 * started with startService. Each start is skipped when isMyServiceRunning finds the service
 * already running. With Bluetooth on, the BLE server is then re-initialized through FiloManager.
 */
package com.galdera.filo.library.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galdera.filo.FiloApp;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.geolocation.LocationService;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.library.ble.ble_utilities.SystemServicesKt;
import com.galdera.filo.service.MyForegroundService;
import com.galdera.filo.service.MyService;

public class AlarmManagerReceiver extends BroadcastReceiver {

    /**
     * Set at the start of every onReceive so isMyServiceRunning can reach the ActivityManager; it
     * holds only the most recently received context.
     */
    Context context;

    public AlarmManagerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Any other action is ignored.
        if (intent.getAction().equals("RestoreService")) {
            if (SystemServicesKt.getBluetoothManager().getAdapter().isEnabled()) {
                Log.i("RESTORE_SERVICE_REC", "Restore service alarm manager");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O, a service started while the app is in background must go
                    // through startForegroundService, so this path uses MyForegroundService rather
                    // than MyService.
                    if (FiloApp.getApplication().isInBackground()) {
                        if (!isMyServiceRunning(MyForegroundService.class)) {
                            Intent serviceIntent = new Intent(context, MyForegroundService.class);
                            serviceIntent.setAction(ServiceAction.START);
                            context.startForegroundService(serviceIntent);
                        }
                    } else {
                        if (!isMyServiceRunning(MyService.class)) {
                            Intent s = new Intent(context, MyService.class);
                            s.setAction(ServiceAction.START);
                            context.startService(s);
                        }
                        if (!isMyServiceRunning(LocationService.class)) {
                            Intent serviceLocationIntent = new Intent(context, LocationService.class);
                            context.startService(serviceLocationIntent);
                        }
                    }
                } else {
                    if (!isMyServiceRunning(MyService.class)) {
                        Intent s = new Intent(context, MyService.class);
                        s.setAction(ServiceAction.START);
                        context.startService(s);
                    }
                    if (!isMyServiceRunning(LocationService.class)) {
                        Intent serviceLocationIntent = new Intent(context, LocationService.class);
                        context.startService(serviceLocationIntent);
                    }
                }
                // Runs whenever Bluetooth is enabled, even when every service was already running
                // and nothing was started.
                FiloManager.INSTANCE.initializeBleNewServer();
            } else {
                // With Bluetooth disabled, only MyService and LocationService are stopped;
                // MyForegroundService is not touched here.
                context.stopService(new Intent(context, MyService.class));
                context.stopService(new Intent(context, LocationService.class));
            }

        }
    }

    /**
     * Returns false without querying while FiloManager reports a reset, so during a reset callers
     * start the service again. Otherwise it compares serviceClass's fully qualified name with each
     * running service's component class name; Integer.MAX_VALUE asks for the whole list.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (FiloManager.INSTANCE.getResetting()) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d("MyServiceJOB running", "true");
                return true;
            }
        }
        Log.d("MyServiceJOB running", "false");
        return false;
    }
}
