/*
 * Handles Bluetooth power changes, boot completion and several app-defined broadcast actions.
 * Adapter on and off events go to FiloManager, start or stop the BLE and location services, log a
 * metric and notify the registered BluetoothChangeCallback. Whether a callback is registered
 * decides the path. With a listener, plain services are used. Without one, the foreground service
 * is used on Android O and later. Also without one, a Bluetooth-off event arms a one-minute alarm
 * that comes back as "sendNotification". That alarm posts a notification whose action broadcasts
 * "Bluetooth_off" to turn the adapter on and clear the notification.
 */
package com.galdera.filo.library.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.geolocation.LocationService;
import com.galdera.filo.geolocation.LocationServiceHighAccuracy;
import com.galdera.filo.helper.NotificationHelper;
import com.galdera.filo.library.BluetoothChangeCallback;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyForegroundService;
import com.galdera.filo.service.MyService;

import java.util.Calendar;

import timber.log.Timber;

public class BluetoothStatusReceiver extends BroadcastReceiver {

    /**
     * Null on any instance whose setListener was never called. That routes an off event to the
     * delayed notification and an on event to the foreground service on Android O and later.
     */
    BluetoothChangeCallback bluetoothCallback;
    /**
     * Overwritten on each onReceive and read by the manage helpers, so those helpers work only
     * during an onReceive call.
     */
    Context context;

    public void setListener(BluetoothChangeCallback bluetoothCallback) {
        this.bluetoothCallback = bluetoothCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        String action = intent.getAction();
        if (action != null) {
            Log.i("BT", "action " + action);
        } else {
            Log.i("BT", "action null");
        }

        // The device id comes in the "DEVICE" extra. FiloManager is given the context first, then
        // asked to send the notification for that device.
        if(action.equals("writeServerCallback")){
            final String deviceId = intent.getStringExtra("DEVICE");
            Log.i("WRITE", "CALLBACK "+deviceId);
            FiloManager.INSTANCE.setInstance(context);
            FiloManager.INSTANCE.sendNotification(deviceId);
        }

        // Arrives from the alarm armed by createAlarmMngForBluetoothOff, about a minute after
        // Bluetooth went off while no listener was set.
        if(action.equals("sendNotification")) {
            Log.i("BT","APP_IN_BACKGROUND sendNotification action");
            sendBluetoothOffNotification(context);
        }
        // Sent by the button of the notification built in sendBluetoothOffNotification. After
        // asking FiloManager to turn Bluetooth on, it cancels that notification using the same id
        // 17 given to sendComfortNotification.
        if(action.equals("Bluetooth_off")) {
            FiloManager.INSTANCE.turnOn();
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Log.i("BT","APP_IN_BACKGROUND sono in bt off cancel");
            manager.cancel(17);
        }

        // Accepts both the system adapter action and the app's own "Bluetooth.STATE_CHANGED"
        // action, and both must carry EXTRA_STATE. A missing state defaults to
        // BluetoothAdapter.ERROR, so neither the on branch nor the off branch runs.
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) || "Bluetooth.STATE_CHANGED".equals(action)) {
            AppMetrics appMetrics=AppMetrics.getInstance(context);

            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Calendar calendar = Calendar.getInstance();
            long millis = System.currentTimeMillis();
            calendar.setTimeInMillis(millis);

            if (state == BluetoothAdapter.STATE_ON) {
                FiloManager.INSTANCE.bluetoothOn();
                // Passing true starts a BLE service chosen by bluetoothCallback and the Android
                // version. The location service starts only below Android O with a listener set.
                manageBackgroundServiceBLE(true);
                manageLocationService(true);
                appMetrics.logSimpleEvent(context.getString(R.string.eventbton));
                if (bluetoothCallback != null) {
                    bluetoothCallback.bluetoothOnAction();
                }else{
                    Log.i("BT","null");
                }
            }

            if(state == BluetoothAdapter.STATE_OFF) {
                FiloManager.INSTANCE.bluetoothOff();
                // Passing false to manageBackgroundServiceBLE does nothing, so no BLE service is
                // stopped here. Only the location service is stopped, and only below Android O.
                manageBackgroundServiceBLE(false);
                manageLocationService(false);

                Log.i("BT","APP_IN_FOREGROUND");
                if(bluetoothCallback != null) {
                    bluetoothCallback.bluetoothOffAction();
                } else {
                    Log.i("BT","APP_IN_BACKGROUND");
                    createAlarmMngForBluetoothOff(context);
                }
                // Runs on every off event, whether or not a listener was notified.
                Repository.getInstance(context).updateBTOFF();
                appMetrics.logSimpleEvent(context.getString(R.string.eventbtoff));

            }
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            // After boot, the same start path as a Bluetooth-on event runs, without checking the
            // adapter state or informing FiloManager.
            manageBackgroundServiceBLE(true);
            manageLocationService(true);

        }
    }

    /**
     * Posts nothing if the device has no adapter, or if Bluetooth was turned back on since the
     * alarm was armed.
     */
    private void sendBluetoothOffNotification(Context context){
        BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Timber.e("Bluetooth non supportato");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // broadcast that turns Bluetooth back on
            Intent intentOffPreference = new Intent("Bluetooth_off");
            intentOffPreference.setPackage(context.getPackageName());
            // Request code 0 with no flags, so a later call with an equal Intent gets back the
            // same PendingIntent rather than a new one.
            PendingIntent pendingIntentOffPreference = PendingIntent.getBroadcast(context, 0, intentOffPreference, 0);
            final NotificationCompat.Action actionOffPreference = new NotificationCompat.Action.Builder(
                    R.drawable.bluetooth_icon_off,
                    context.getString(R.string.enablebt), pendingIntentOffPreference).build();
            String message = context.getString(R.string.bluetooth_off_message, context.getString(R.string.device_name));
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.sendComfortNotification(context, context.getString(R.string.device_name),
                    message, 17, pendingIntentOffPreference, actionOffPreference, null, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

    }

    /**
     * Starts the BLE service when isTrueService is true and does nothing when it is false. With a
     * listener, or below Android O, MyService is started with an Intent that carries no action.
     * Otherwise MyForegroundService is started with ServiceAction.START through
     * startForegroundService, as background starts on Android O and later require.
     */
    private void manageBackgroundServiceBLE(boolean isTrueService){
        Log.i("BT","BOOT_COMPLETED");
        if (isTrueService) {
            if (bluetoothCallback != null) {
                Timber.i("BT Non sono in background");
                Intent intent = new Intent(context, MyService.class);
                context.startService(intent);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i("BT", "BOOT_COMPLETED BG");
                //provo a fare il restart del foreground service
                Timber.i("BT provo a fare restart del foreground service");
                Intent s = new Intent(context, MyForegroundService.class);
                s.setAction(ServiceAction.START);
                context.startForegroundService(s);

            } else {
                Intent intent = new Intent(context, MyService.class);
                context.startService(intent);
            }
        }
    }

    /**
     * Acts only below Android O. There it stops LocationService for false, and for true starts it
     * and gets the LocationServiceHighAccuracy instance, but only when a listener is set.
     */
    private void manageLocationService(boolean isTrueService){



        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            final Intent locationServiceIntent = new Intent(context, LocationService.class);
            if(isTrueService){

                if(bluetoothCallback != null){
                    context.startService(locationServiceIntent);
                    LocationServiceHighAccuracy.getInstance(context);
                }
            }else{
                context.stopService(locationServiceIntent);
            }
        }
    }

    /**
     * Arms a non-repeating alarm on the elapsed-realtime clock, 60000 ms (one minute) from now,
     * that broadcasts "sendNotification" to this package. ELAPSED_REALTIME does not wake a
     * sleeping device, so delivery can come later. FLAG_ONE_SHOT lets the PendingIntent fire only
     * once.
     */
    private void createAlarmMngForBluetoothOff(Context context) {
        Intent intent = new Intent("sendNotification");
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() +
                60000, pendingIntent);
        Log.i("BT","creato intent"+intent.toString());
    }
}
