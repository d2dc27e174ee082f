/*
 * Shows the settings screen for a single device: its address, firmware, serial number, battery
 * level and signal strength, plus links to rename it, change its comfort settings or remove it.
 * The activity binds to MyService in onStart and registers two listeners on the binder: a
 * ConnectionListener that posts state changes to UpdateConnectingHandler, and a ReadCallback that
 * receives firmware, serial, battery and RSSI reads. Both paths update the shared filo field and
 * refresh the views, so filo is the single copy of device state that the screen shows. The service
 * is asked for RSSI while the screen is visible and told to stop in onPause. Firebase writes are
 * allowed only after the repository reports it is ready.
 */
package com.galdera.filo.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfig;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.adapter.CategoryDrawable;
import com.galdera.filo.activity.utility.dialog.AlertManager;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.widget.CircleImageWithCorner;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.helper.ConnectionListener;
import com.galdera.filo.library.ManagerBTInterface;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.library.callback.ReadCallback;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.library.receiver.CZAlarmReceiver;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.FirebaseReadyCallback;
import com.galdera.filo.repository.FirebaseRepository;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.CZChangeStatusCallback;
import com.galdera.filo.service.MyService;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Every entry path expects a "FILO" parcelable in the launching intent; onCreate reads it without
 * a fallback, and all later methods dereference filo.
 */
public class DetailSettings extends AppCompatActivity {

    private CustomizeAppBar appbar;
    private Filo filo;

    /**
     * These two flags are passed on to the settings, rename and back-navigation intents; onPause
     * clears both, so they survive only while the screen stays in the foreground.
     */
    private boolean controlBTSended;
    private boolean generalControlSended;
    private TextView setting_fw, setting_battery, setting_sn, setting_id, setting_rssi;
    private LinearLayout edit_name_category, edit_cz, disconnect_filo;
    private TextView disconnect;
    private CircleImageWithCorner icon_category;
    /**
     * Set by the FirebaseReadyCallback's writeReady; until then updateFirebase and
     * removeFiloFromFirebase do nothing.
     */
    private boolean firebaseReady;

    private ImageView detail_icon_battery, detail_icon_rssi, icon_corner;

    private ManagerBTInterface managerBTImpl;
    private ReadCallback readCallback;
    /**
     * Defaults to 1 when the launching intent has no "LIST_SIZE"; it is passed unchanged to the
     * edit screens.
     */
    private int list_size;
    /**
     * The handler is created while the activity is being constructed, so it uses that thread's
     * looper, and connection updates reach updateConnected on it.
     */
    public Handler mUpdateConnectingHandler = new UpdateConnectingHandler(this);
    private ConnectionListener connectionListener = new ConnectionListener(mUpdateConnectingHandler);

    private FirebaseRepository fbRep;
    /**
     * Bind path: onServiceConnected stores the binder proxy and registers both listeners;
     * onServiceDisconnected removes them and drops the proxy. onStop calls the disconnect half
     * directly.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.e("SERVIVECONNECTED");
            managerBTImpl = ManagerBTInterface.Stub.asInterface(service);
            try {
                managerBTImpl.registerCallback(connectionListener);
                Timber.e("REGISTERCALLBACK");
                // An RSSI read is requested only when the device is already initialized; otherwise
                // setRssi would show the disconnected placeholder anyway.
                if (filo != null && filo.getState_connection() == ConnectionState.INITIALIZED) {
                    Intent intent = new Intent(getApplicationContext(), MyService.class);
                    intent.setAction(ServiceAction.READ_RSSI);
                    intent.putExtra("FILO", filo);
                    startService(intent);
                }


                // The callback is kept in a field so the same instance can be passed to
                // unregisterReadCallback later.
                managerBTImpl.registerReadCallback(readCallback = new ReadCallback() {
                    @Override
                    public void result(final FiloBT filo, String type, boolean status) throws RemoteException {

                        // The type string selects which single field of the parameter is copied
                        // into the activity's filo. The parameter shadows the field, so the field
                        // is reached through DetailSettings.this.
                        if (status) {
                            if (type.equals("FW")) {

                                String fw = filo.getFirmware_version();
                                try {
                                    // Trims everything before the first '0', for example "v01.2"
                                    // becomes "01.2". If there is no '0', indexOf returns -1,
                                    // substring throws, and the catch keeps the raw string.
                                    int pos = fw.indexOf("0");
                                    fw = fw.substring(pos);
                                } catch (StringIndexOutOfBoundsException e) {
                                }
                                DetailSettings.this.filo.setFirmware_version(fw);
                                updateFirmwareView(fw);

                            }

                            if (type.equals("SERIAL_NUMBER")) {
                                DetailSettings.this.filo.setSerial_number(filo.getSerial_number());
                                updateSerialNumberView(filo.getSerial_number());
                            }

                            if (type.equals("BATTERY")) {
                                DetailSettings.this.filo.setBattery_level(filo.getBattery_level());
                                setBattery(filo.getBattery_level());
                            }

                            if (type.equals("RSSI")) {
                                DetailSettings.this.filo.setRssi(filo.getRssi());
                                setRssi(filo.getRssi());
                            }

                        }
                        // Runs after every result, including a failed read, and saves the
                        // activity's current filo through the repository.
                        Repository.getInstance(DetailSettings.this).updateBTInfo(DetailSettings.this.filo);
                    }

                    @Override
                    public IBinder asBinder() {
                        return null;
                    }
                });

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // Clears the listener and the read callback before the binder reference is dropped.
                managerBTImpl.unregisterCallback(connectionListener);
                managerBTImpl.unregisterReadCallback(readCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            managerBTImpl = null;
        }
    };

    /**
     * The view helpers post through runOnUiThread, so the views are touched on the UI thread
     * whichever thread delivers a read result.
     */
    private void updateSerialNumberView(final String serial_number) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setting_sn.setText(serial_number);
            }
        });
    }

    private void updateFirmwareView(final String firmware) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setting_fw.setText(firmware);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding gives the callback channel, and the START intent keeps the service running apart
        // from the binding.
        Intent it = new Intent(this, MyService.class);
        bindService(it, mServiceConnection, BIND_AUTO_CREATE);
        Intent i = new Intent(this, MyService.class);
        i.setAction(ServiceAction.START);
        startService(i);

        if (fbRep != null)
            fbRep.addAuthListener();
    }

    /**
     * Writes the given list only after Firebase has reported it is ready; earlier calls are
     * dropped, not queued.
     */
    public void updateFirebase(List<Filo> filos) {
        if (firebaseReady)
            fbRep.updateFiloList(filos);
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (fbRep != null)
            fbRep.removeAuthListener();
        // Unbinding calls no onServiceDisconnected, so the callbacks are handed back first; onStart
        // registers them again.
        if (managerBTImpl != null)
            mServiceConnection.onServiceDisconnected(null);
        this.unbindService(mServiceConnection);
        // Sends a plain intent with no action, so the service keeps running after this screen
        // unbinds.
        startService(new Intent(this, MyService.class));

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        FiloConfiguration.checkFontAndZoomSettings(this);

        filo = getIntent().getExtras().getParcelable("FILO");
        list_size = getIntent().getExtras().getInt("LIST_SIZE", 1);

        // The comfort layout is the only one with the edit_cz row, so its click listener is wired
        // only in this branch.
        if (FiloConfig.isComfortOn) {

            setContentView(R.layout.detail_filo_settings_cz);

            edit_cz = (LinearLayout) findViewById(R.id.edit_cz);
            edit_cz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(DetailSettings.this, SettingCZ.class);
                    intent.putExtra("FILO", filo);
                    intent.putExtra("LIST_SIZE", list_size);
                    intent.putExtra("CONTROL_BT", controlBTSended);
                    intent.putExtra("CONTROL_GENERAL", generalControlSended);

                    AppMetrics appMetrics = AppMetrics.getInstance(DetailSettings.this);
                    HashMap<String, String> map = new HashMap<>();
                    map.put(getString(R.string.address), filo.getAddress());
                    appMetrics.logComplexEvent(getString(R.string.edit_showczsettings), map);

                    startActivity(intent);
                }
            });
        } else {
            setContentView(R.layout.detail_filo_settings);
        }


        fbRep = FirebaseRepository.getInstance();
        FirebaseRepository.setListener(new FirebaseReadyCallback() {
            @Override
            public void writeReady() {
                firebaseReady = true;
            }

            @Override
            public void failedAuth() {
                if (Log.enable)
                    Toast.makeText(DetailSettings.this, "failed", Toast.LENGTH_LONG).show();
            }
        });
        fbRep.instantiateFirebaseAuth();


        // These extras are optional; a missing value or a null bundle leaves both flags false.
        try {
            controlBTSended = getIntent().getExtras().getBoolean("CONTROL_BT", false);
            generalControlSended = getIntent().getExtras().getBoolean("CONTROL_GENERAL", false);
        } catch (NullPointerException e) {
            controlBTSended = false;
            generalControlSended = false;
        }

        appbar = new CustomizeAppBar(this, filo.getName(), true);

        icon_category = (CircleImageWithCorner) findViewById(R.id.choosed_category);

        icon_category.setImageResource(CategoryDrawable.category2drawable(filo.getCategory()));


        setting_fw = (TextView) findViewById(R.id.detail_setting_fw_text);
        setting_battery = (TextView) findViewById(R.id.detail_battery_level);
        setting_sn = (TextView) findViewById(R.id.detail_setting_sn_text);
        setting_id = (TextView) findViewById(R.id.detail_setting_id_text);
        setting_rssi = (TextView) findViewById(R.id.rssi_text);

        edit_name_category = (LinearLayout) findViewById(R.id.edit_name_category);
        // Opens the rename screen with the same extras and finishes this activity, so the next
        // screen is not stacked on top of this one.
        edit_name_category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DetailSettings.this, EditNameCategory.class);
                intent.putExtra("FILO", filo);
                intent.putExtra("LIST_SIZE", list_size);
                intent.putExtra("CONTROL_BT", controlBTSended);
                intent.putExtra("CONTROL_GENERAL", generalControlSended);

                DetailSettings.this.startActivity(intent);
                finish();
            }
        });

        disconnect = (TextView) findViewById(R.id.disconnect);
        disconnect.setText(getString(R.string.disconnect_filo, getString(R.string.device_name)));

        disconnect_filo = (LinearLayout) findViewById(R.id.disconnect_filo);
        disconnect_filo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The confirmation and removal itself are handled by AlertManager.
                new AlertManager(DetailSettings.this).showDeleteFilo(filo);

            }
        });

        detail_icon_battery = (ImageView) findViewById(R.id.detail_icon_battery);
        detail_icon_rssi = (ImageView) findViewById(R.id.detail_icon_rssi);

        icon_corner = (ImageView) findViewById(R.id.icon_corner);


        // Sets the first icon state from the device state carried in the intent; later changes
        // come through UpdateConnectingHandler.
        updateConnected(filo.getState_connection());


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;


        }
        return false;
    }


    /**
     * Back goes through NavigationUtility with the current device and flags, then sets the slide
     * animation before finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        NavigationUtility navigationUtility = new NavigationUtility();
        navigationUtility.settingsBack(this, filo, controlBTSended, generalControlSended);
        overridePendingTransition(R.anim.push_in_down, R.anim.pull_out_up);

        finish();
    }


    //*****************************************************************************
    //********************************SET DIFFERENT VALUES *************************
    //*********************************************************************************
    public void getInfoDetail() {

        Log.i("DETAILSETTING", "GETINFODETAIL");
        Intent i = new Intent(this, MyService.class);
        setting_id.setText(filo.getAddress());

        if (filo.getFirmware_version() != null && !filo.getFirmware_version().isEmpty())
            setting_fw.setText(filo.getFirmware_version());

        // A serial number shorter than 12 characters is not shown and the text view keeps its
        // previous value.
        if (filo.getSerial_number() != null && !filo.getSerial_number().equals("") && filo.getSerial_number().length() >= 12) {
            Log.i("SERIAL_NB", filo.getSerial_number());
            setting_sn.setText(filo.getSerial_number());
        }

        Timber.e(" SERIALNUMBER" + filo.getSerial_number());

        if (filo.getBattery_level() > 0)
            setBattery(filo.getBattery_level());
        else {
            i.setAction(ServiceAction.READ_BATTERY);
            i.putExtra("FILO", filo);
            startService(i);

        }


        filo.getState_connection();

    }

    /**
     * Maps a percentage to an icon in steps. For example 85 gives battery_100 and "85%", 150 gives
     * battery_100 and "100%", 35 gives battery_40, and 30 gives battery_20 because the steps use
     * strict greater-than. When the device is not initialized, the disconnected icon and "- - -"
     * are shown whatever the input.
     */
    public void setBattery(int percentage) {
        int back_batt = R.drawable.battery_disc;
        String percent = "- - -";

        if (filo.getState_connection() == ConnectionState.INITIALIZED) {

            if (percentage > 100) {
                back_batt = R.drawable.battery_100;
                percent = "100%";

            } else if (percentage > 80) {
                back_batt = R.drawable.battery_100;
                percent = percentage + "%";

            } else if (percentage > 60) {
                back_batt = R.drawable.battery_80;
                percent = percentage + "%";

            } else if (percentage > 40) {
                back_batt = R.drawable.battery_60;
                percent = percentage + "%";

            } else if (percentage > 30) {
                back_batt = R.drawable.battery_40;
                percent = percentage + "%";

            } else if (percentage > 0) {
                back_batt = R.drawable.battery_20;
                percent = percentage + "%";

            }


            // a connected device with no positive level leaves the view unchanged
            if (percentage > 0)
                updateBatteryView(back_batt, percent);
        } else {
            updateBatteryView(back_batt, percent);
        }

    }

    public void updateBatteryView(final int drawable_id, final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detail_icon_battery.setImageResource(drawable_id);
                detail_icon_battery.setVisibility(View.VISIBLE);

                setting_battery.setText(value);
            }
        });
    }

    public void updateRssiView(final int drawable_id, final String value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detail_icon_rssi.setImageResource(drawable_id);
                detail_icon_rssi.setVisibility(View.VISIBLE);

                setting_rssi.setText(value);
            }
        });
    }

    /**
     * Maps RSSI in dB to signal icons using strict less-than steps. For example -85 gives
     * signal_20, -80 gives signal_40, and -55 gives signal_80. A connected reading of 50 or more
     * falls through every step and shows the disconnected icon with "- - -". When the device is
     * not initialized, that placeholder is always shown.
     */
    public void setRssi(int rssi) {
        int back_rssi = R.drawable.signal_disc;
        String rssi_val = "- - -";

        if (filo.getState_connection() == ConnectionState.INITIALIZED) {

            if (rssi < -80) {
                back_rssi = R.drawable.signal_20;
                rssi_val = rssi + " dB";

            } else if (rssi < -70) {
                back_rssi = R.drawable.signal_40;
                rssi_val = rssi + " dB";

            } else if (rssi < -60) {
                back_rssi = R.drawable.signal_60;
                rssi_val = rssi + " dB";

            } else if (rssi < -50) {
                back_rssi = R.drawable.signal_80;
                rssi_val = rssi + " dB";


            } else if (rssi < 50) {
                back_rssi = R.drawable.signal_100;
                rssi_val = rssi + " dB";


            }
            updateRssiView(back_rssi, rssi_val);
        } else {
            updateRssiView(back_rssi, rssi_val);
        }

    }

    /**
     * INITIALIZED and DISCONNECTED both stop the spinner, recolor the icon and refill the details.
     * Any other state value is treated as in progress and starts the spinning border.
     */
    public void updateConnected(int value) {

        Log.i("DETAILSETTING", "UPDATECONNECTED");

        if (value == ConnectionState.INITIALIZED) {

            // connecting applies the connecting colors first, then connected or disconnect
            // overwrites them with the final state's colors.
            connecting(false, icon_category, icon_corner);
            connected(icon_category);
            getInfoDetail();


        } else if (value == ConnectionState.DISCONNECTED) {

            connecting(false, icon_category, icon_corner);

            disconnect(icon_category);

            getInfoDetail();

        } else {
            connecting(true, icon_category, icon_corner);
        }

    }


    // color icon for device connected
    private void connected(CircleImageWithCorner circleIcon) {
        // Arguments follow setColorIcon's order; only the second and third colors change between
        // the connected and disconnected states.
        circleIcon.setColorIcon(this, R.color.white, R.color.green_corner, R.color.green_corner);

    }

    // color icon for device disconnected
    void disconnect(CircleImageWithCorner circleIcon) {
        circleIcon.setColorIcon(this, R.color.white, R.color.grayDisc_c0c0c0, R.color.grayDisc_c0c0c0);

    }


    /**
     * Stops the RSSI polling started in onServiceConnected. Unregistering the receiver here
     * matches the registration in onResume, so each pause follows exactly one resume.
     */
    @Override
    public void onPause() {

        Intent it1 = new Intent(this, MyService.class);
        it1.setAction(ServiceAction.STOP_RSSI);
        it1.putExtra("FILO", filo);
        startService(it1);

        controlBTSended = false;
        generalControlSended = false;

        unregisterReceiver(czAlarmReceiver);
        super.onPause();

    }


    //anim for connecting bt
    public void connecting(final boolean turn_on, final CircleImageWithCorner circleImageView, final ImageView back_border) {


        circleImageView.setColorIcon(this, R.color.white, R.color.green_connecting, R.color.transparent);


        if (turn_on) {
            back_border.setVisibility(View.VISIBLE);
            final Runnable r = new Runnable() {
                public void run() {
                    // withEndAction(this) passes the same Runnable again, which makes each
                    // finished turn schedule the next one.
                    back_border.animate().rotationBy(360).withEndAction(this).setDuration(2000).setInterpolator(new LinearInterpolator()).start();

                }
            };


            back_border.animate().rotationBy(360).withEndAction(r).setDuration(2000).setInterpolator(new LinearInterpolator()).start();
            // The icon stops taking clicks while connecting; nothing in this activity sets it
            // clickable again.
            circleImageView.setClickable(false);
        } else {
            if (back_border.getAnimation() != null) {
                back_border.getAnimation().reset();
            }
            back_border.setVisibility(View.INVISIBLE);

        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        // A new listener is set on every resume and changes only the comfort flag, and only when
        // the broadcast is for the device shown here.
        czAlarmReceiver.setListener(new CZChangeStatusCallback() {
            @Override
            public void turnOnCZ(Filo filoUpdate) {
                Log.i("CZ", "SONO NEL DETAIL " + filoUpdate.toString());

                if (filoUpdate.getAddress().equals(filo.getAddress()))
                    filo.setComfortActivated(filoUpdate.getComfortActivated());
            }
        });

        registerReceiver(czAlarmReceiver, czStateChangeFilter());

    }

    /**
     * Matches only the custom comfort-status broadcast action that CZAlarmReceiver handles.
     */
    private IntentFilter czStateChangeFilter() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.galdera.changestatuscz");

        return filter;
    }

    CZAlarmReceiver czAlarmReceiver = new CZAlarmReceiver();


    /**
     * Receives connection events posted by ConnectionListener. Messages flagged EVENT_WRITE, or
     * for a different address, are ignored. Otherwise the new state is copied into filo and the
     * screen is refreshed through the weakly held activity.
     */
    private class UpdateConnectingHandler extends Handler {
        private WeakReference<DetailSettings> mActivityRef;

        public UpdateConnectingHandler(DetailSettings activity) {

            // The weak reference lets the activity be collected while messages are still queued; a
            // cleared reference skips the UI refresh but not the state copy.
            mActivityRef = new WeakReference<DetailSettings>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            DetailSettings activity = mActivityRef.get();
            boolean event_write = msg.getData().getBoolean("EVENT_WRITE");

            FiloBT filoUpdate = msg.getData().getParcelable("FILO");

            if (filoUpdate.getAddress().equals(filo.getAddress())) {
                if (!event_write) {

                    filo.setState_connection(filoUpdate.getState_connection());

                    if (filo != null && activity != null) {
                        activity.updateConnected(filo.getState_connection());
                        Log.i("FILO", filo.getAddress() + " " + filo.getState_connection() + " " + filo.getRssi());
                    }

                }

            }

        }
    }

    /**
     * Marks the device deleted in Firebase only once writes are ready; otherwise the call has no
     * effect.
     */
    public void removeFiloFromFirebase(Filo filo) {
        if (firebaseReady)
            fbRep.updateAsDeleted(filo);
    }
}
