/*
 * Shows the current user's Filo devices in a list and keeps their connection state and position
 * current while the screen is visible. onStart binds to and starts MyService, and once bound,
 * ConnectionListener receives the service's connection and write callbacks and passes them as
 * Messages to UpdateConnectingHandler. The handler patches the shared filo_list and redraws the
 * adapter on the UI thread. onResume reloads the list, registers the Bluetooth-state and
 * comfort-zone receivers and may show one control dialog. onPause unregisters the receivers and
 * clears the dialog flags, so each resume can prompt again.
 */
package com.galdera.filo.activity;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.TermsUtility;
import com.galdera.filo.activity.utility.adapter.FiloListAdapter;
import com.galdera.filo.activity.utility.dialog.ControlDialog;
import com.galdera.filo.activity.utility.utils.CheckControlOn;
import com.galdera.filo.activity.utility.utils.CheckGooglePlayServiceOn;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.MenuDrawer;
import com.galdera.filo.geolocation.LocationServiceHighAccuracy;
import com.galdera.filo.helper.ConnectionListener;
import com.galdera.filo.library.BluetoothChangeCallback;
import com.galdera.filo.library.ManagerBTInterface;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.library.model.FiloLocation;
import com.galdera.filo.library.receiver.BluetoothStatusReceiver;
import com.galdera.filo.library.receiver.CZAlarmReceiver;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.CZChangeStatusCallback;
import com.galdera.filo.service.MyService;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Filo List Activity
 * <p>
 * ACTIVITY FOR SHOWING LIST OF THE DEVICES ASSOCIATE TO THE CURRENT VALID USER
 */
public class ListActivity extends AppCompatActivity {
    // class var
    public FiloListAdapter adapter;
    /**
     * Built during field initialization, before connectionListener on the next line, which is
     * constructed from it; swapping the two field declarations would hand the listener a null
     * handler.
     */
    public Handler mUpdateConnectingHandler = new UpdateConnectingHandler(this);
    /**
     * One instance serves both the connection and the write callbacks registered in
     * onServiceConnected, and its messages reach mUpdateConnectingHandler.
     */
    private ConnectionListener connectionListener = new ConnectionListener(mUpdateConnectingHandler);
    /**
     * Replaced on every onResume; the click listener, the comfort-zone callback and the handler
     * all read whichever list is current at the time they run.
     */
    private List<Filo> filo_list;
    private ListView filoListView;
    private MenuDrawer menuDrawer;
    private AppMetrics metrics;
    // manager for brodcasting to activities

    private ManagerBTInterface managerBTImpl;
    // var

    private ControlDialog controlDialog;
    /**
     * Both flags limit the screen to one control dialog per visible period; they may arrive true
     * from the launching intent, are forwarded to DetailActivity and are reset in onPause.
     */
    private boolean controlBTSended;
    private boolean generalControlSended;
    // connection to service
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

            // Runs asynchronously after bindService, so managerBTImpl is still null for the rest
            // of onStart.
            managerBTImpl = ManagerBTInterface.Stub.asInterface(iBinder);

            try {
                connectionListener.list = true;
                // The same listener is registered for connection-state and write events; the
                // handler tells them apart by the EVENT_WRITE flag in the message.
                managerBTImpl.registerCallback(connectionListener);
                managerBTImpl.registerWriteCallback(connectionListener);

            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            try {
                // Also called by hand from onStop, which checks that managerBTImpl is non-null
                // first.
                managerBTImpl.unregisterCallback(connectionListener);
                managerBTImpl.unregisterWriteCallback(connectionListener);

            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // With the reference cleared, a later onStop skips the manual unregister.
            managerBTImpl = null;
        }
    };
    // receiver
    CZAlarmReceiver czAlarmReceiver = new CZAlarmReceiver();
    BluetoothStatusReceiver bluetooth_receiver = new BluetoothStatusReceiver();

    @Override
    protected void onStart() {
        super.onStart();


        // connect with service start service with manager and list
        Intent manager_service = new Intent(this, MyService.class);
        // BIND_AUTO_CREATE creates MyService if it is not already running.
        bindService(manager_service, mServiceConnection, BIND_AUTO_CREATE);
        Intent startService = new Intent(this, MyService.class);
        // Starting the service as well as binding to it leaves it running once this activity
        // unbinds.
        startService.setAction(ServiceAction.START);
        startService(startService);
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Unbinding calls no onServiceDisconnected, so the callbacks are handed back first; onStart
        // registers them again.
        if (managerBTImpl != null)
            mServiceConnection.onServiceDisconnected(null);
        unbindService(mServiceConnection);

        Intent my_service = new Intent(this, MyService.class);
        // A second start with no action is sent after unbinding, so the service remains in the
        // started state without this binding.
        startService(my_service);


        if (metrics != null) {
            // Closes the timed event that onCreate opened.
            metrics.endTimedEvent(getString(R.string.wizlistviewtime));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check font &zoom
        FiloConfiguration.checkFontAndZoomSettings(ListActivity.this);
        setContentView(R.layout.detail_list_activity);

        // getExtras() is null when the intent has no extras, and the catch turns that case into
        // both flags being false.
        try {
            controlBTSended = getIntent().getExtras().getBoolean("CONTROL_BT", false);
            generalControlSended = getIntent().getExtras().getBoolean("CONTROL_GENERAL", false);
        } catch (NullPointerException e) {
            controlBTSended = false;
            generalControlSended = false;
        }

        menuDrawer = new MenuDrawer(this, false, null);

        // check if user have accepted tems
        TermsUtility terms = new TermsUtility();
        terms.chooseHowShow(this, FirebaseAuth.getInstance().getUid());

        // get list of filo device by user
        Repository repository = Repository.getInstance(this);
        filo_list = repository.getFiloDeviceByUser();

        //set list if exist
        if (filo_list != null && filo_list.size() > 0) {
            // The list view and adapter are created only when at least one device exists; with
            // none, adapter stays null, which is why onResume tests it before refreshing.
            filoListView = (ListView) findViewById(R.id.listView);
            adapter = new FiloListAdapter(this, R.layout.list_row, filo_list);
            // With notify-on-change on, clear and addAll already trigger a redraw, and the
            // explicit notifyDataSetChanged calls elsewhere add one more.
            adapter.setNotifyOnChange(true);
            filoListView.setAdapter(adapter);


            // on click listener for the rows
            filoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // recover filo element click

                    final Filo f = (Filo) parent.getItemAtPosition(position);

                    // go to detail fragment passing filo and list dimension
                    Intent intent = new Intent(view.getContext(), DetailActivity.class);
                    // DetailActivity receives the device, the list size and the dialog flags as
                    // they stand at click time, including any flag that onResume has set.
                    intent.putExtra("FILO", f);
                    intent.putExtra("LIST_SIZE", filo_list.size());
                    intent.putExtra("CONTROL_BT", controlBTSended);
                    intent.putExtra("CONTROL_GENERAL", generalControlSended);
                    view.getContext().startActivity(intent);

                    // Finishing removes the list from the back stack; the metrics call below still
                    // runs, because finish() only schedules teardown.
                    ListActivity.this.finish();

                    // log event
                    metrics.logSimpleEvent(getString(R.string.wizlistshowdetail));
                }
            });
        }
        // Assigned after the click listener is attached but before any click can be delivered, so
        // the listener's metrics reference is set when it fires.
        metrics = AppMetrics.getInstance(ListActivity.this);
        metrics.startTimedEvent(getString(R.string.wizlistviewtime), "ListFilo");
    }

    @Override
    public void onBackPressed() {
        // When the drawer opened a web page, back finishes the activity and nothing more.
        if (menuDrawer.isOpenWebUrl()) {
            finish();
            return;
        }
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
        // Logged on every back press except the web-page case, including the press that leaves the
        // screen.
        metrics.logSimpleEvent(getString(R.string.wizlistmenu));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return menuDrawer.onCreateOptionsMenu(menu, false);
    }

    private IntentFilter bluetoothStateChangeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    private IntentFilter czStateChangeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galdera.changestatuscz");
        return intentFilter;
    }

    @Override
    protected void onResume() {

        LocationServiceHighAccuracy.getInstance(this); //initiates location services singleton object

        CheckControlOn controlOn = new CheckControlOn(ListActivity.this);
        controlDialog = ControlDialog.getInstance();


        // Three outcomes. If all four checks pass, no dialog is shown. If only Bluetooth is off,
        // the Bluetooth dialog is shown, provided neither flag is set. If any other check fails,
        // the general dialog is shown unless it was already sent; for example, Bluetooth off and
        // location off lead to the general dialog.
        if (controlOn.checkBTOn() && controlOn.checkPositionOn() && controlOn.checkNotificationOn() && CheckGooglePlayServiceOn.googleServicesIsOk(ListActivity.this) == ConnectionResult.SUCCESS) {
            //do nothing
        } else {
            if (controlOn.checkPositionOn() && controlOn.checkNotificationOn() && CheckGooglePlayServiceOn.googleServicesIsOk(ListActivity.this) == ConnectionResult.SUCCESS) {
                if (!generalControlSended && !controlBTSended) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    controlDialog.createBluetoothControlDialog(fragmentManager);
                    controlBTSended = true;
                }

            } else {

                if (!generalControlSended) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    controlDialog.createGeneralControlDialog(fragmentManager);
                    generalControlSended = true;
                }
            }
        }

        // bluetooth receiver if state changed
        bluetooth_receiver.setListener(new BluetoothChangeCallback() {
            // Bluetooth turning on dismisses the Bluetooth dialog; turning off shows it again
            // while the app is in the foreground, without consulting controlBTSended.
            @Override
            public void bluetoothOnAction() {
                if (controlDialog != null)
                    controlDialog.dismissBluetoothControlDialog();
            }

            @Override
            public void bluetoothOffAction() {

                if (isAppOnForeground(ListActivity.this)) {
                    Log.i("BT", "APP_IN_FOREGROUND");
                    if (controlDialog != null) {
                        FragmentManager fragmentManager = getSupportFragmentManager();

                        controlDialog.createBluetoothControlDialog(fragmentManager);
                    }
                } else {

                    Log.i("BT", "APP_IN_BACKGROUND");
                }

            }
        });
        // Registered here and unregistered in onPause, so receiver events arrive only while the
        // activity is resumed; each resume installs a new listener.
        registerReceiver(bluetooth_receiver, bluetoothStateChangeFilter());

        // cz receiver
        czAlarmReceiver.setListener(new CZChangeStatusCallback() {
            // Copies the comfort-zone flag onto every device whose address matches the broadcast
            // one, then rebuilds the adapter from filo_list.
            @Override
            public void turnOnCZ(Filo filo) {


                for (Filo f : filo_list) {
                    if (f.getAddress().equals(filo.getAddress())) {
                        f.setComfortActivated(filo.getComfortActivated());
                    }
                }

                // The adapter is emptied and refilled with the updated list.
                adapter.clear();
                adapter.addAll(filo_list);
                adapter.notifyDataSetChanged();
            }
        });
        registerReceiver(czAlarmReceiver, czStateChangeFilter());

        // refresh list
        Repository repository = Repository.getInstance(this);
        // The list is reloaded on every resume, so changes made on other screens show up here.
        // With no tags at onCreate there is no adapter to refresh.
        filo_list = repository.getFiloDeviceByUser();
        if (adapter != null) {
            adapter.clear();
            adapter.addAll(filo_list);
            adapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {

        unregisterReceiver(bluetooth_receiver);
        unregisterReceiver(czAlarmReceiver);
        // Clearing both flags means the next onResume evaluates the dialogs again from scratch.
        generalControlSended = false;
        controlBTSended = false;
        super.onPause();
    }

    public void updateConnected() {

        // The handler calls this method, and runOnUiThread makes the adapter rebuild happen on the
        // main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.clear();
                adapter.addAll(filo_list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Check if is app on foreground
     *
     * @param context
     * @return false if the application is on background or true for foreground
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        // A null process list is treated as background.
        if (runningProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
            // True only when a process named exactly com.galdera.filo has foreground importance.
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals("com.galdera.filo")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Constructed during field initialization on the main thread, so it uses the main looper and
     * handleMessage runs there.
     */
    private class UpdateConnectingHandler extends Handler {

        /**
         * The activity is held weakly, so a queued message does not keep a destroyed activity
         * alive; a cleared reference only skips the redraw at the end.
         */
        private WeakReference<ListActivity> mActivityRef;

        public UpdateConnectingHandler(ListActivity activity) {
            mActivityRef = new WeakReference<ListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ListActivity listActivity = mActivityRef.get();

            // check if is event from write callback
            boolean is_event_write = msg.getData().getBoolean("EVENT_WRITE");
            // check if we have sen location or not

            FiloLocation location = null;
            // A position is taken only when UPDATE equals "position"; for any other event location
            // stays null, and only the connection state can change.
            String event = msg.getData().getString("UPDATE");
            if (event != null) {
                if (event.equals("position")) {
                    Log.i("EVENT_UPDATE", event);
                    location = msg.getData().getParcelable("LOCATION");
                }
            }
            Log.i("STATE_CHANGED", "CONNECTION_CALLBACK " + msg.toString());
            // get filo
            FiloBT filoUpdate = msg.getData().getParcelable("FILO");

            // filo_list and filoUpdate come from the enclosing activity and the message, not from the
            // weak reference, so the message must carry "FILO".
            for (Filo filo : filo_list) {


                // A location is applied to every INITIALIZED device and also to the device named
                // in the message. For example, if A is INITIALIZED and B is not, an update for B
                // writes the position to both A and B.
                if (location != null) {
                    // update only if is connected or for the current filo
                    if (filo.getState_connection() == ConnectionState.INITIALIZED || filoUpdate.getAddress().equals(filo.getAddress())) {


                        if (location != null) {

                            filo.setLatitude(location.getLatitude());
                            filo.setLongitude(location.getLongitude());
                            filo.setLastTimePosition(location.getTime());
                            filo.setAccuracy(location.getAccuracy());


                        } else {
                            if (event.equals("position")) {
                                filo.setLatitude(-91);
                                filo.setLongitude(-181);
                                filo.setAccuracy(0);
                                filo.setLastTimePosition(System.currentTimeMillis());

                            }
                        }
                    }
                }
                // change state connection if changed
                if (filoUpdate.getAddress().equals(filo.getAddress()))
                    if (!is_event_write) {
                        // The state is copied only for the device with the matching address, and
                        // only for non-write events, so write callbacks leave the state unchanged.
                        filo.setState_connection(filoUpdate.getState_connection());
                    }

            }


            // When the weak reference has been cleared, filo_list is still updated but no redraw
            // is requested.
            if (listActivity != null) {
                listActivity.updateConnected();
                Log.i("FILO", "LOCATION " + (location != null ? location.toString() : "null"));
            }
        }
    }
}
