package com.galdera.filo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.library.ManagerBTImpl;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.model.FiloBT;

/**
 * Hosts the Bluetooth manager: screens bind to it for the ManagerBTImpl and start it with a
 * ServiceAction; an intent without an action only keeps the service alive.
 */
public class MyService extends Service {
    private ManagerBTImpl managerBT;

    @Override
    public void onCreate() {
        super.onCreate();
        managerBT = new ManagerBTImpl(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return managerBT;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new ManagerBTImpl reloads FiloManager's tag list: tags stored since the service was
        // created (a pairing) are then reconnected at start and get a last position when they drop.
        managerBT = new ManagerBTImpl(getApplicationContext());
        String action = intent != null ? intent.getAction() : null;
        // RINGING to DISCONNECT carry the tag as "FILO"; ServiceAction's fields are not final, so
        // they are compared with equals.
        FiloBT filo = action != null ? intent.getParcelableExtra("FILO") : null;
        try {
            if (ServiceAction.START.equals(action)) {
                managerBT.start();
            } else if (ServiceAction.SCAN.equals(action)) {
                managerBT.scanDevice();
            } else if (ServiceAction.SCAN_FILOTAG.equals(action)) {
                managerBT.scanDevice2(intent.getStringExtra("NAME"));
            } else if (filo == null) {
                // A tag action for a tag the phone does not have (a watch message) is dropped.
                Log.i("MYSERVICE", "no tag for " + action);
            } else if (ServiceAction.RINGING.equals(action)) {
                managerBT.ringingFilo(filo);
            } else if (ServiceAction.STOP_RINGING.equals(action)) {
                managerBT.stopRinging(filo);
            } else if (ServiceAction.READ_RSSI.equals(action)) {
                managerBT.readRssi(filo);
            } else if (ServiceAction.STOP_RSSI.equals(action)) {
                managerBT.stopRssi(filo);
            } else if (ServiceAction.READ_BATTERY.equals(action)) {
                managerBT.readBattery(filo);
            } else if (ServiceAction.DISCONNECT.equals(action)) {
                managerBT.disconnect(filo);
            }
        } catch (RemoteException e) {
            Log.e("MYSERVICE", e.toString());
        }
        return START_STICKY;
    }
}
