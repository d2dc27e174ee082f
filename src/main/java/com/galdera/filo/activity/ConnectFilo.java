/*
 * Runs the pairing screen: a tap on the button starts a scan in MyService, spins a loading circle
 * and arms a 30-second not-found timer, while the activity binds to the same service and registers
 * a PairCallback through ManagerBTInterface. When pairing succeeds, the callback builds a Filo
 * record from the FiloBT, adds the signed-in user and a recent position when there is one, and
 * saves it once per address. It then logs metrics, plays the connected animation and opens
 * SetupFiloNameCategory. Failures and timeouts show a dialog the first time and a support dialog
 * after that. onStart and onStop bind, unbind and gate results through morto, while onResume and
 * onPause register the Bluetooth receivers and cancel the timer.
 */
package com.galdera.filo.activity;

import android.animation.Animator;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfig;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.adapter.PositionAdapter;
import com.galdera.filo.activity.utility.animation.AdapterAnimation;
import com.galdera.filo.activity.utility.animation.Techniques;
import com.galdera.filo.activity.utility.dialog.ControlDialog;
import com.galdera.filo.activity.utility.utils.CheckControlOn;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.ModifyString;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.widget.CircleImageWithCorner;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.geolocation.CurrentPosition;
import com.galdera.filo.geolocation.LocationServiceHighAccuracy;
import com.galdera.filo.library.ManagerBTInterface;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.callback.PairCallback;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.library.receiver.BluetoothStatusReceiver;
import com.galdera.filo.library.receiver.MyReceiver;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyService;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

public class ConnectFilo extends AppCompatActivity {

    CustomizeAppBar appbar;
    SpannableStringBuilder spannable1, spannable2;
    String string1, string2;
    View mDecorView;
    AdapterAnimation.YoYoString rotate, fadeIn;
    TextView filo_is_activating_text;
    ImageView connecting;
    /**
     * True from onStop until the next onStart; while it is set, both pairing callbacks ignore
     * results and show nothing.
     */
    boolean morto = false;
    /**
     * Public; this class only reads it. When true, no failure, not-found or support dialog is
     * shown.
     */
    public boolean error_isVisible;
    TextView tip1,tip2,tip3 ;
    Timer lateAnimationTimer, timerScan, notFoundTimer;
    private String searching_text;
    private Button button_filorang;
    CircleImageWithCorner connecting_image;
    RelativeLayout instruction, filo_connecting;
    private TextView tip;
    /**
     * Registered in onResume for bond-state broadcasts and unregistered in onPause.
     */
    MyReceiver br = new MyReceiver();
    /**
     * Devices of the current user, loaded in onCreate; onPairingSuccess checks it by address so
     * the same device is not saved twice.
     */
    private List<Filo> list_filo;
    private Repository repository;
    private AppMetrics metrics;
    private Filo filo_paired;
    /**
     * Binder proxy to MyService, null before the binding completes and after a disconnect;
     * unregisterPairCallback copes with null by catching the NullPointerException.
     */
    private ManagerBTInterface managerBTImpl;

    /**
     * The callback is registered as soon as the binder arrives, so results from a scan already
     * running in the service reach this screen.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            managerBTImpl = ManagerBTInterface.Stub.asInterface(iBinder);
            registerPairCallback();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            managerBTImpl = null;
            unregisterPairCallback();
        }
    };

    /**
     * First not-found timeout shows the not-found dialog; once this is true, later timeouts show
     * the support dialog instead.
     */
    private boolean alreadyNotifyNotFoundError = false;
    /**
     * Same first-then-support rule for pairing failures, tracked separately from the not-found
     * flag.
     */
    private boolean alreadyNotifyFailurePairing = false;
    private View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Show the action bar when leaving full screen, hide it otherwise
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                getSupportActionBar().show();
            } else {
                getSupportActionBar().hide();
            }
        }
    };
    /**
     * Set by the first accepted success, so a second success report cannot save or navigate twice.
     */
    boolean already = false;


    /**
     * Called by the service; UI changes inside are posted with runOnUiThread because the calls may
     * arrive off the main thread.
     */
    PairCallback pairCallback = new PairCallback() {
        @Override
        public void onPairingSuccess(FiloBT filo) throws RemoteException {
            Timber.e("morto? " + morto);
            // Accepts only the first success, and only while the screen has not been stopped.
            if (!already && !morto) {
                already = true;
                // Stops the not-found timer so no timeout dialog appears over the success
                // animation.
                if (notFoundTimer != null)
                    notFoundTimer.cancel();

                Log.i("SUCCESS PAIR ACTIVITY", filo.getAddress());
                searching_text = getString(R.string.connect_filo_isactivating, getString(R.string.device_name));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        filo_is_activating_text.setText(searching_text);
                    }
                });

                // Copies the device fields from the FiloBT into the app model; the activation time
                // is taken now, not from the device.
                Filo connectedFilo = new Filo();
                connectedFilo.setAddress(filo.getAddress());
                connectedFilo.setSerial_number(filo.getSerial_number());
                connectedFilo.setState_connection(filo.getState_connection());
                connectedFilo.setBattery_level(filo.getBattery_level());
                connectedFilo.setFirmware_version(filo.getFirmware_version());

                connectedFilo.setActivateTime(System.currentTimeMillis());
                connectedFilo.setRssi(filo.getRssi());
                connectedFilo.setType(filo.getType());
                connectedFilo.setOwner(filo.getOwner());

                // The user id is set only when someone is signed in; otherwise it stays unset on
                // the saved record.
                if (FirebaseAuth.getInstance().getCurrentUser() != null)
                    connectedFilo.setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());

                // With a known position the record gets the address text, coordinates, accuracy
                // and a timestamp; without one it only starts the high-accuracy location service,
                // and the position fields stay empty.
                Location location = CurrentPosition.getInstance (getApplicationContext()).getPosition();
                if (location != null) {
                    connectedFilo.setPosition(PositionAdapter.getInstance().getMyPosAddress(location.getLatitude(), location.getLongitude(), ConnectFilo.this));
                    connectedFilo.setLastTimePosition(System.currentTimeMillis());
                    connectedFilo.setLatitude(location.getLatitude());
                    connectedFilo.setLongitude(location.getLongitude());
                    connectedFilo.setAccuracy(location.getAccuracy());
                } else {
                    LocationServiceHighAccuracy.getInstance (ConnectFilo.this);
                }

                // A null or empty list is replaced by a fresh list, so the loop below always has
                // something to iterate.
                if (list_filo == null || (list_filo.isEmpty()))
                    list_filo = new ArrayList<>();
                boolean found = false;
                // Duplicate check by MAC address. For example, if the address is already in the
                // list, nothing is saved, but filo_paired is still set and the flow continues to
                // the next screen.
                for (Filo x: list_filo) {
                    if (x.getAddress().equals(connectedFilo.getAddress()))
                        found = true;
                }

                if (!found) {
                    list_filo.add(connectedFilo);
                    repository.saveValueAtSetup(connectedFilo);
                }
                filo_paired = connectedFilo;

                // ACTIVATION_DATE holds the activation time in epoch milliseconds as a decimal
                // string.
                HashMap<String, String> attributes = new HashMap<>();
                attributes.put("MAC_ADDRESS", connectedFilo.getAddress());
                attributes.put("ACTIVATION_DATE", "" + connectedFilo.getActivateTime());
                metrics.logComplexEvent(getString(R.string.wizconnectcompleted), attributes);

                // filoConnected blocks for three seconds and then opens the next screen; the
                // callback is removed afterwards so the service stops reporting here.
                filoConnected();
                unregisterPairCallback();
            } else Timber.e("GIA FATTO");
        }

        @Override
        public void onPairingFailure(String error, String macAddress) throws RemoteException {
            Log.i("FAILURE PAIR ACTIVITY", error);
            Timber.e("morto? " + morto);
            if (error.contains("FAILED_EVENTUALLY")) {

            }
            HashMap<String, String> attributes = new HashMap<>();
            attributes.put("MAC_ADDRESS", macAddress);

            // Failure while the screen is running: the first one shows the failure dialog, and
            // later ones show the support dialog. Both branches cancel the not-found timer, so a
            // timeout dialog cannot stack on top.
            ControlDialog dialog = ControlDialog.getInstance();
            //filo not found or connection error
            if (!morto && !error_isVisible) {
                if (!alreadyNotifyFailurePairing) {
                    dialog.createFailurePairingDialog(getSupportFragmentManager(), isFiloTag());
                    alreadyNotifyFailurePairing = true;
                    cancelTimerNotFound();
                    metrics.logComplexEvent(getString(R.string.wizconnectnotpairing), attributes);
                } else {
                    dialog.createPairing2Support(getSupportFragmentManager(), isFiloTag());
                    cancelTimerNotFound();
                    metrics.logComplexEvent(getString(R.string.wizconnectsupport), attributes);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };

    /**
     * Bluetooth turning on restarts the scan, even if the user never tapped the button. Bluetooth
     * turning off shows the control dialog only when the app's process is in the foreground.
     */
    BluetoothStatusReceiver bluetooth_receiver = new BluetoothStatusReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON) {
                    startService(scanIntent());
                }
                if (state == BluetoothAdapter.STATE_OFF) {
                    if (isAppOnForeground(context, "")) {
                        Log.i("BT", "APP_IN_FOREGROUND");
                        ControlDialog dialog = new ControlDialog();
                        dialog.createBluetoothControlDialog(getSupportFragmentManager());
                    } else Log.i("BT", "APP_IN_BACKGROUND");
                }

            }
        }
    };

    /**
     * The toolbar up arrow behaves like Back and also logs the setup-abort event; other items are
     * not handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                metrics.logSimpleEvent(getString(R.string.setupabort));
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        NavigationUtility nav_util = new NavigationUtility();
        nav_util.connectFiloBack(this);
        finish();
    }


    /**
     * Binding with BIND_AUTO_CREATE creates MyService if needed; onServiceConnected then registers
     * the pair callback.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent serviceIntent = new Intent(this, MyService.class);
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
        // Back on screen: pairing results are handled again.
        morto = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Timber.e("ONSTOP");
        unregisterPairCallback();
        morto = true;
        unbindService(mServiceConnection);
        Intent serviceIntent = new Intent(this, MyService.class);
        startService(serviceIntent);
        // Closes the screen-time event opened in onCreate.
        if (metrics != null)
            metrics.endTimedEvent(getString(R.string.setupviewtime));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FiloConfiguration.checkFontAndZoomSettings(this);

        setContentView(R.layout.activity_connect_filo);

        String title = getString(R.string.connect_filo_title);
        appbar = new CustomizeAppBar(this, title);

        mDecorView = getWindow().getDecorView();
        mDecorView.setOnSystemUiVisibilityChangeListener(
                mOnSystemUiVisibilityChangeListener);

        tip = (TextView) findViewById(R.id.connect_filo_tip);
        tip1 = (TextView) findViewById(R.id.connect_filo_tip1);
        tip2 = (TextView) findViewById(R.id.connect_filo_tip2);
        // Each tip string is formatted with the device name.
        tip.setText(getString(R.string.connect_filo_tip, getString(R.string.device_name)));
        tip1.setText(getString(R.string.connect_filo_tip1, getString(R.string.device_name)));
        tip2.setText(getString(R.string.connect_filo_tip2, getString(R.string.device_name)));

        // tip1 gets the numbered styling only; tip2 also gets the connect_filo_tip2_bold substring
        // in bold.
        changeTipColor(tip1, null, true, false);
        changeTipColor(tip2, getString(R.string.connect_filo_tip2_bold), true, true);

        instruction = (RelativeLayout) findViewById(R.id.connect_filo_instruction);
        filo_connecting = (RelativeLayout) findViewById(R.id.connecting_animation);
        // The connecting animation stays hidden until the button is tapped; animateConnecting
        // swaps it with the instructions.
        filo_connecting.setVisibility(View.INVISIBLE);
        button_filorang = (Button) findViewById(R.id.button_filorang);
        // Tap sequence: show the searching text, spin the circle, start the scan, arm the 30000 ms
        // not-found timer, then hide the up arrow.
        button_filorang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searching_text = getString(R.string.connect_filo_finding,getString(R.string.device_name));
                filo_is_activating_text.setText(searching_text);
                animateConnecting();
                startService(scanIntent());
                Log.i("START_SCAN", System.currentTimeMillis()+ "");
                filoNotFoundTimer(30000);

                hideBackActionBar();
                metrics.logSimpleEvent(getString(R.string.setupactivatefilo));
            }
        });

        connecting = (ImageView) findViewById(R.id.connect_filo_loading_circle);
        connecting_image = (CircleImageWithCorner) findViewById(R.id.connect_connecting_icon);
        filo_is_activating_text = (TextView) findViewById(R.id.connect_filo_isactivating);


        repository = Repository.getInstance(this);
        list_filo = Repository.getInstance(this).getFiloDeviceByUser();
        if (list_filo == null) {
            list_filo = new ArrayList<>();
        }
        Log.i("START_SCAN", System.currentTimeMillis()+ "");

        buttonRangVisible ();

        metrics = AppMetrics.getInstance(this);
        metrics.startTimedEvent(getString(R.string.setupviewtime), "ConnectFilo");

        // A fix younger than 60000 ms is kept. For example, a 45 s old fix starts nothing, while a
        // 90 s old fix or no fix starts the high-accuracy location service.
        Location location = CurrentPosition.getInstance(this).getPosition();
        if ((location != null)&&((System.currentTimeMillis() - CurrentPosition.getInstance(this).getPosition().getTime()) < 60000)) {
            Log.i("ConnectionFilo", "passato meno di un minuto");
        } else
            LocationServiceHighAccuracy.getInstance(this);

    }

    /**
     * Removes the up arrow and shows the title as a centered custom view, so the toolbar keeps a
     * title but offers no way back during the scan.
     */
    public void hideBackActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);
        textView.setText(getString(R.string.connect_filo_title));
        textView.setTextSize(18f);
        textView.setTextColor(ContextCompat.getColor(this,R.color.gray707070));
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(textView);
    }

    public void showBackActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Primary tips are styled in layers: characters 0–1 in red and bold, characters from index 3
     * to the end in gray detail, and, when isBold is set, boldText in gray bold. For example, "1.
     * Press the button" gets "1." in red and the rest from "Press" in gray. The span ranges need
     * text of at least three characters. Non-primary tips get the first two characters in the
     * b4b4b4 gray and the whole view in d0d0d0.
     */
    public void changeTipColor(TextView tip, @Nullable String boldText, boolean isPrimary, boolean isBold) {
        ModifyString mString = new ModifyString(this);
        String text = tip.getText().toString();
        if (isPrimary) {
            tip.setVisibility(View.VISIBLE);
            tip.setTextColor(getResources().getColor(R.color.gray707070));
            SpannableString spannablestring = new SpannableString(tip.getText());
            spannablestring.setSpan(
                    new TextAppearanceSpan(this, R.style.redandbold),
                    0, // start
                    2, // end
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE // Disable aggiunta altri caratteri ai bordi
            );
            // Both bounds start at the text length and are moved only when boldText is found.
            int start = spannablestring.length(), end = spannablestring.length();
            spannablestring.setSpan(
                    new TextAppearanceSpan(this, R.style.gray_text_detail),
                    3, // start
                    start, // end
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE // Disable aggiunta altri caratteri ai bordi
            );
            if (isBold) {
                String str = tip.getText().toString();
                if (str.contains(boldText))
                    start = str.indexOf(boldText);
                if (boldText != null)
                    end = start + boldText.length();
                spannablestring.setSpan(
                        new TextAppearanceSpan(this, R.style.grayandbold),
                        start, // start
                        end, // end
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE // Disable aggiunta altri caratteri ai bordi
                );
            }

            tip.setText(spannablestring);
        }
        else {
            tip.setText(mString.changeColor(text.substring(0, 2), R.color.grayb4b4b4, text.substring(2)));
            tip.setTextColor(Color.parseColor("#d0d0d0"));
        }
    }

    /**
     * The Timer runs the task on its own thread after delay ms, so the dialog work is posted back
     * to the UI thread. Each call creates a new Timer and replaces the field; cancelTimerNotFound
     * and onPause cancel only the current one.
     */
    public void filoNotFoundTimer(int delay) {

        notFoundTimer = new Timer();
        notFoundTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ControlDialog dialog = new ControlDialog();

                        if (!error_isVisible) {
                            //do not visualize tracking lost AND filo not fount together
                            if (!alreadyNotifyNotFoundError) {
                                dialog.createFiloNotFoundDialog(getSupportFragmentManager(), isFiloTag());
                                alreadyNotifyNotFoundError = true;
                                //save call notFound for metrics
                                metrics.logSimpleEvent(getString(R.string.wizconnectnotfound));
                            } else {
                                dialog.createPairing2Support(getSupportFragmentManager(), isFiloTag());
                                metrics.logSimpleEvent(getString(R.string.wizconnectsupport));
                            }
                        }
                    }
                });

            }
        }, delay);

    }

    //metodo da chiamare per far diventare il bottone rang visibile
    private void buttonRangVisible () {
        button_filorang.setVisibility(View.VISIBLE);
    }

    /**
     * The animation is posted to the UI thread. The 3000 ms sleep then blocks the calling thread,
     * giving the animation time to play before the next screen opens.
     */
    private void filoConnected() {
        animateConnected();
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startActivitySetupNameAndCategory();

    }


    /**
     * Hides the instructions, shows the connecting view and keeps the rotation handle, so
     * animateConnected can stop it.
     */
    private void animateConnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instruction.setVisibility(View.INVISIBLE);
                filo_connecting.setVisibility(View.VISIBLE);

                rotate = AdapterAnimation.with(Techniques.Rotate).duration(1500).playOn(connecting);
            }
        });
    }

    private void animateConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // rotate is only set by animateConnecting: a success without a tap (a scan
                // restarted by Bluetooth coming on) has no spin to stop.
                if (rotate != null && rotate.isRunning())
                    rotate.stop(true);

                // The check icon's RotateIn plays only while the loading circle is still showing,
                // so it does not play a second time.
                if (connecting.getVisibility() == View.VISIBLE) {
                    connecting.setVisibility(View.INVISIBLE);
                    animateRotate(connecting_image);
                }
            }
        });
    }


    /**
     * Hands filo_paired to the name-and-category screen under the key "FILO", then finishes this
     * one.
     */
    private void startActivitySetupNameAndCategory() {
        Timber.e("StartActivirtySetup....");
        Intent intent = new Intent(this, SetupFiloNameCategory.class);
        intent.putExtra("FILO", filo_paired);
        startActivity(intent);
        finish();
        unregisterPairCallback();
    }

    /**
     * The start and end listeners both apply the green check style and the activated text. The
     * final look is therefore in place from the first frame and is kept after the animation ends.
     */
    public void animateRotate(final CircleImageWithCorner mTarget) {
        try {
            AdapterAnimation.with(Techniques.RotateIn).duration(400).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mTarget.setColorCornerAndBackground(ConnectFilo.this, R.color.green_corner, R.color.white, R.drawable.done);
                    searching_text = getString(R.string.connect_filo_activated, getString(R.string.device_name));
                    filo_is_activating_text.setText(searching_text);
                    filo_is_activating_text.setTextColor(ContextCompat.getColor(ConnectFilo.this, R.color.green_corner));
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mTarget.setColorCornerAndBackground(ConnectFilo.this, R.color.green_corner, R.color.white, R.drawable.done);
                    searching_text = getString(R.string.connect_filo_activated, getString(R.string.device_name));
                    filo_is_activating_text.setText(searching_text);
                    filo_is_activating_text.setTextColor(ContextCompat.getColor(ConnectFilo.this, R.color.green_corner));
                    Log.i("ANIMATION", "END");
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(mTarget);
        } catch (ClassCastException ex) {
            Log.e("ANIMATION", ex.toString());
        }
    }

    // This snippet hides the system bars.
    private void hideSystemUI() {
        mDecorView.setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // This snippet shows the system bars. It does this by removing all the flags
// except for the ones that make the content appear under the system bars.
    private void showSystemUI() {
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Safe to call repeatedly and before binding: a null managerBTImpl raises a
     * NullPointerException, which is caught and logged.
     */
    public void unregisterPairCallback() {
        try {
            managerBTImpl.unregisterPairCallback(pairCallback);
        } catch (RemoteException e) {
            Log.e("RemoteExc", e.getMessage());
        } catch (NullPointerException ex) {
            Log.e("NullPointer", ex.getMessage());
        }
    }

    private void changeText() {
        filo_is_activating_text.setText(searching_text);
    }

    /**
     * Called only from onServiceConnected, right after managerBTImpl is set, so the proxy is
     * non-null here.
     */
    public void registerPairCallback() {
        try {
            managerBTImpl.registerPairCallback(pairCallback);
        } catch (RemoteException e) {
            Log.i("remoteExc", e.getMessage());
        }
    }


    /**
     * Warns when Bluetooth is off, then registers both receivers; onPause unregisters exactly
     * these two, so every resume must be matched by a pause.
     */
    @Override
    public void onResume() {
        CheckControlOn check = new CheckControlOn(this);

        ControlDialog dialog = new ControlDialog();

        if (!check.checkBTOn())
            dialog.createBluetoothControlDialog(getSupportFragmentManager());

        registerReceiver(bluetooth_receiver, bluetoothStateChangeFilter());
        registerReceiver(br, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        super.onResume();

    }

    @Override
    public void onPause() {
        // Cancelling here means a timeout never fires while the screen is paused; returning to the
        // screen does not re-arm it until the button is tapped again.
        if (notFoundTimer != null)
            notFoundTimer.cancel();
        unregisterReceiver(bluetooth_receiver);
        unregisterReceiver(br);
        super.onPause();
    }

    private IntentFilter bluetoothStateChangeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Returns true only if a running process named after this app's package has
     * IMPORTANCE_FOREGROUND; a null process list counts as background.
     */
    private boolean isAppOnForeground(Context context, String appPackageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName
                    .equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * False here: this screen pairs a FILO. ConnectFiloTagActivity answers true, which makes it scan
     * for a FILO-TAG and show the error dialogs in their FILO-TAG form.
     */
    protected boolean isFiloTag() {
        return false;
    }

    /**
     * A FILO scan sends the SCAN action alone, while a FILO-TAG scan sends SCAN_FILOTAG with
     * FiloConfig.filoName under the key "NAME".
     */
    private Intent scanIntent() {
        Intent serviceIntent = new Intent(this, MyService.class);
        if (!isFiloTag())
            return serviceIntent.setAction(ServiceAction.SCAN);
        return serviceIntent.setAction(ServiceAction.SCAN_FILOTAG).putExtra("NAME", FiloConfig.filoName);
    }

    /**
     * Cancels only the timer currently stored in notFoundTimer, if one was created.
     */
    public void cancelTimerNotFound () {
        if (notFoundTimer != null)
            notFoundTimer.cancel();
    }

    /**
     * Restores the instructions and hides the connecting view, putting the screen back to its
     * state before the tap.
     */
    public void restartConnect(){
        instruction.setVisibility(View.VISIBLE);
        filo_connecting.setVisibility(View.INVISIBLE);
    }
}
