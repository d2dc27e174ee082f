/*
 * Setup screen that gates progress on four prerequisites: Bluetooth enabled, a location provider
 * on (with location permission from API 23), notifications enabled and Google Play services
 * available. Each check either hides its action button and turns its icon corner green, or shows
 * the button and marks the icon red. enableContinueButton then enables Continue only when all four
 * buttons are invisible. Checks run in onCreate and again from onResume, onActivityResult, the
 * permission callbacks and the Bluetooth and location receivers, which are registered in onResume
 * and unregistered in onStop. Continue starts MyService and opens the next screen chosen by the
 * "CHOOSED" extra, and a Flurry timed event runs from onCreate to onStop.
 */
package com.galdera.filo.activity;

import android.Manifest;
import android.animation.Animator;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.animation.AdapterAnimation;
import com.galdera.filo.activity.utility.animation.Techniques;
import com.galdera.filo.activity.utility.utils.CheckGooglePlayServiceOn;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.NotificationsUtils;
import com.galdera.filo.activity.utility.widget.CircleImageWithCorner;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.geolocation.LocationTurnOnOffReceiver;
import com.galdera.filo.geolocation.TurnLocationListener;
import com.galdera.filo.library.BluetoothChangeCallback;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.library.receiver.BluetoothStatusReceiver;
import com.galdera.filo.service.MyService;
import com.google.android.gms.common.ConnectionResult;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class AppSetup extends AppCompatActivity implements EasyPermissions.PermissionCallbacks{

    CustomizeAppBar appbar;
    /**
     * Holds the last Play services status returned by CheckGooglePlayServiceOn; it is -1 only
     * until the first check in onCreate.
     */
    private int googleCodeError = -1; // the error code
    CircleImageWithCorner bt_icon;
    CircleImageWithCorner position_icon;
    CircleImageWithCorner notification_icon;
    Button button_continue;
    private TextView bt_text , appsetup_tip;
    private CircleImageWithCorner googleplay_icon;
    Button active_bt , active_position, active_notification,active_googleServices;
    /**
     * The four request codes are distinct so onActivityResult and the permission callbacks can
     * tell which prerequisite a result belongs to.
     */
    public static int REQUEST_ENABLE_BT = 1;
    public static int REQUEST_ENABLE_POSITION = 2;
    public static int REQUEST_PERMISSION_POSITION = 3;
    public static int REQUEST_PERMISSION_NOTIFICATION = 4;
    /**
     * Both receivers are created once per activity and registered again on each onResume. Their
     * listeners only re-run checks, so a change in either direction leads to the same refresh.
     */
    BluetoothStatusReceiver bluetooth_receiver = new BluetoothStatusReceiver();
    LocationTurnOnOffReceiver locationONReceiver = new LocationTurnOnOffReceiver();
    private FiloManager filoBleManager;
    /**
     * Value of the "CHOOSED" extra: "filo" sends Continue to ConnectFilo, and any other value
     * sends it to ConnectFiloTagActivity.
     */
    private String filo_choosed;
    private AppMetrics metrics;
    /**
     * Handle of the last rotate animation started by animateRotate.
     */
    private AdapterAnimation.YoYoString rope;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FiloConfiguration.checkFontAndZoomSettings(this);
        setContentView(R.layout.activity_setup4);
        // The launching intent must carry a "CHOOSED" string extra. Without extras this line
        // throws, and without the key the Continue handler's equals call would throw.
        filo_choosed = getIntent().getExtras().getString("CHOOSED");



        appbar = new CustomizeAppBar(this, "App Setup");
        bt_icon = (CircleImageWithCorner) findViewById(R.id.app_setup_icon_bt);
        position_icon = (CircleImageWithCorner) findViewById(R.id.app_setup_icon_position);
        notification_icon = (CircleImageWithCorner) findViewById(R.id.app_setup_icon_notification);
        googleplay_icon = (CircleImageWithCorner) findViewById(R.id.app_setup_icon_googleservices);
        bt_text = (TextView) findViewById(R.id.app_setup_bluetooth_tip);
        appsetup_tip = (TextView) findViewById(R.id.appsetup_tip);
        // The device name resource is inserted into both tip strings through their format
        // placeholders.
        bt_text.setText(getString(R.string.app_setup_bluetooth_tip, getString(R.string.device_name)));
        appsetup_tip.setText(getString(R.string.app_setup_tip, getString(R.string.device_name)));

        active_notification = (Button) findViewById(R.id.active_notification);
        active_notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 24 the Do Not Disturb access page is used. On older releases the step
                // is marked done at once and the app details settings page is opened; onResume
                // later re-reads the real state through isNotificationOn, which can show the
                // button again.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    requestNotificationPermission();
                }
                else{
                    if(active_notification.getVisibility() == View.VISIBLE){
                        // Rotate only when the button was still showing, so the green animation
                        // plays once on the change from unmet to met, not on every recheck.
                        animateRotate(notification_icon);
                    }
                    active_notification.setPressed(true);
                    active_notification.setVisibility(View.INVISIBLE);

                    //Request  for Permission
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);

                    enableContinueButton();
                    metrics.logSimpleEvent(getString(R.string.wizsetupnotifyon));
                }
            }
        });

        active_bt = (Button) findViewById(R.id.active_bluetooth);
        active_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bluetooth is requested through an intent under REQUEST_ENABLE_BT. Whatever the
                // user chooses, onActivityResult calls checkBTOn, and the state-change receiver
                // also refreshes the button.
                filoBleManager.turnOnWithIntent(AppSetup.this, REQUEST_ENABLE_BT);
                metrics.logSimpleEvent(getString(R.string.wizsetupbton));
            }
        });


        active_position = (Button) findViewById(R.id.active_position);
        active_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 23 the fine location runtime permission is checked first. Earlier
                // releases open the location settings intent directly, and its result comes back
                // under REQUEST_ENABLE_POSITION.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    requestPermission();
                }
                else{
                    FiloManager.turnOnLocationWithIntent_forOsServices(AppSetup.this, REQUEST_ENABLE_POSITION);
                }

                metrics.logSimpleEvent(getString(R.string.wizsetupgpson));
            }
        });

        active_googleServices = (Button) findViewById(R.id.active_googleservices);
        active_googleServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reads the Play services status and lets the helper handle the error code. The
                // button itself is refreshed only by googleServicesIsOk, which onResume calls when
                // the user comes back.
                googleCodeError = CheckGooglePlayServiceOn.googleServicesIsOk(AppSetup.this);
                CheckGooglePlayServiceOn.manageErrorGooglePlayServices(AppSetup.this, googleCodeError);
            }
        });

        button_continue = (Button) findViewById(R.id.button_continue);
        button_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MyService is started with the START action before leaving, so it is already
                // running when the chosen connect screen opens.
                Intent myServiceIntent = new Intent(AppSetup.this,MyService.class);
                myServiceIntent.setAction(ServiceAction.START);
                startService(myServiceIntent);

                // Exact string comparison: only "filo" goes to ConnectFilo, and everything else,
                // including other casings, goes to ConnectFiloTagActivity.
                if(filo_choosed.equals("filo")){
                    startActivity(new Intent(AppSetup.this, ConnectFilo.class));
                }
                else
                {
                    startActivity(new Intent(AppSetup.this, ConnectFiloTagActivity.class));
                }

                // finish only schedules the activity's destruction, so the event below is still
                // logged.
                finish();
                metrics.logSimpleEvent(getString(R.string.wizsetupcontinue));
            }
        });

        // The BLE manager singleton is bound to the application context. Like metrics below, it is
        // assigned after the click listeners are set; the listeners read these fields only when a
        // click arrives, after onCreate has returned.
        filoBleManager = FiloManager.INSTANCE;
        filoBleManager.setInstance(getApplicationContext());
        // Initial pass over the four prerequisites. googleServicesIsOk runs last and calls
        // enableContinueButton in both outcomes, so Continue reflects all four buttons once this
        // block ends.
        checkBTOn();
        checkPositionOn();
        isNotificationOn();
        googleServicesIsOk();

        // The timed event uses the same string resource name that onStop passes to endTimedEvent,
        // which pairs the two calls.
        metrics = AppMetrics.getInstance(this);
        metrics.startTimedEvent(getString(R.string.wizsetupviewtime), "AppSetup");
    }

 //controllare se l'accesso alla policy "Non disturbare" è concesso
    private void checkDoNotDisturbPermissionGranted() {
           if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    isNotificationOn();
                }
                else {
                        active_notification.setVisibility(View.VISIBLE);
                        active_notification.setPressed(false);

                        notification_icon.setColorCorner(AppSetup.this, R.color.red, R.drawable.notifiche_icon_off);
                }
            }
            else
                {
                 isNotificationOn();
                }
    }

 //controllare se le notifiche sono abilitate
private void isNotificationOn(){
    // Reads the enabled state through NotificationsUtils. When notifications are enabled it hides
    // the button and re-evaluates Continue; otherwise it shows the button and turns the corner
    // red.
    if(NotificationsUtils.isNotificationEnabled(AppSetup.this)){
        if(active_notification.getVisibility() == View.VISIBLE){
            animateRotate(notification_icon);
        }
        active_notification.setVisibility(View.INVISIBLE);
        active_notification.setPressed(true);
        enableContinueButton();
    }
    else
    {
            active_notification.setVisibility(View.VISIBLE);
            active_notification.setPressed(false);
            notification_icon.setColorCorner(AppSetup.this, R.color.red, R.drawable.notifiche_icon_off);
    }
}

    //request notification
    private void requestNotificationPermission(){
        // Notification-policy access is granted in its settings page, not as a runtime permission.
        if (((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()) {
            // Even with access granted, the screen follows
            // NotificationsUtils.isNotificationEnabled, so the button hides only if notifications
            // themselves are enabled.
            isNotificationOn();
        } else {
            // onActivityResult does not handle this request code. The state is picked up when
            // onResume calls isNotificationOn on return from the settings page.
            startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), REQUEST_PERMISSION_NOTIFICATION );
        }

    }

    //request permette solo per Marshmellow
    private void requestPermission(){
        // If the permission is granted, go straight to the location settings intent. If not,
        // EasyPermissions asks with an empty rationale and reports through onPermissionsGranted or
        // onPermissionsDenied with REQUEST_PERMISSION_POSITION.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            FiloManager.turnOnLocationWithIntent_forOsServices(AppSetup.this, REQUEST_ENABLE_POSITION);
        } else {
            // A denial leaves the step to do; the user's next tap asks again.
            EasyPermissions.requestPermissions(this, "",
                    REQUEST_PERMISSION_POSITION, Manifest.permission.ACCESS_FINE_LOCATION);
        }

    }

    //google servizies
    public void googleServicesIsOk() {
        // Both outcomes end in enableContinueButton: success hides the button, and any other
        // status code shows it with the red corner.
        googleCodeError = CheckGooglePlayServiceOn.googleServicesIsOk(this);
        if (googleCodeError == ConnectionResult.SUCCESS) {
            if(active_googleServices.getVisibility() == View.VISIBLE){
                animateRotate(googleplay_icon);
            }
            active_googleServices.setVisibility(View.INVISIBLE);
            active_googleServices.setPressed(true);
            enableContinueButton();
        } else {
            googleplay_icon.setColorCorner(AppSetup.this, R.color.red, R.drawable.playservices);
            active_googleServices.setVisibility(View.VISIBLE);
            active_googleServices.setPressed(false);
            enableContinueButton();
        }
    }


 //sbloccare il bottone continua quando tutti gli altri 4 bottoni sono invisibili
    public void enableContinueButton(){
 // Compares against exact INVISIBLE, so a button set to GONE or left VISIBLE keeps Continue
 // disabled. Example: with Bluetooth off, active_bt is VISIBLE and Continue disabled. Once the
 // receiver reports Bluetooth on, checkBTOn hides active_bt and, if the other three are already
 // hidden, this enables Continue.
 if(active_notification.getVisibility() == View.INVISIBLE &&
    active_bt.getVisibility() == View.INVISIBLE &&
    active_position.getVisibility() == View.INVISIBLE &&
    active_googleServices.getVisibility() == View.INVISIBLE)
    {
        button_continue.setEnabled(true);
    }
        else
    {
        button_continue.setEnabled(false);
    }
    Log.i("BUTTON", "" + (active_notification.getVisibility() == View.INVISIBLE) + " " +
                                       (active_bt.getVisibility() == View.INVISIBLE) + " " +
                                       (active_position.getVisibility() == View.INVISIBLE));
    }

    /**
     * Animation for corner
     * @param mTarget
     */
    public void animateRotate(final CircleImageWithCorner mTarget ){
        // Plays a 400 ms RotateIn on the icon and sets the green done corner both at start and at
        // end, so the corner is green during the rotation and after it.
        try{
            rope = AdapterAnimation.with(Techniques.RotateIn)
                    .duration(400)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            mTarget.setColorCorner(AppSetup.this, R.color.green_corner, R.drawable.done);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            mTarget.setColorCorner(AppSetup.this, R.color.green_corner, R.drawable.done);
                            Log.i("ANIMATION", "END");
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {  }

                        @Override
                        public void onAnimationRepeat(Animator animator) {   }
                    })
                    .playOn(mTarget);

        }catch (ClassCastException e){
            // A ClassCastException from the animation library is logged, and the icon keeps
            // whatever corner it had.
            Log.e("ANIMATION", e.toString());
        }
    }



    // handle the hardware button click for back or up
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The app bar home button behaves like back and also logs the close event.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            metrics.logSimpleEvent(getString(R.string.wizsetupclose));
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
       super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored because the state is read back from the system, so accepting and
        // cancelling both end in the same refresh.
        if( requestCode == REQUEST_ENABLE_BT )
            checkBTOn();

        if( requestCode == REQUEST_ENABLE_POSITION )
            checkPositionOn();
    }

    //bluetooth control
    public void checkBTOn() {

        // Assumes a Bluetooth adapter exists; getDefaultAdapter returns null on hardware without
        // one.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            // Animate only on the change from shown to hidden.
            if (active_bt.getVisibility() == View.VISIBLE) {
                animateRotate(bt_icon);
            }
            active_bt.setVisibility(View.INVISIBLE);
            active_bt.setPressed(true);
        } else {

            bt_icon.setColorCorner(AppSetup.this, R.color.red, R.drawable.bluetooth_icon_off);
            active_bt.setVisibility(View.VISIBLE);

            active_bt.setPressed(false);

        }
        enableContinueButton();
    }
    //position and permission control
    private void checkPositionOn()
    {
        // API 23 and later need ACCESS_COARSE_LOCATION granted before the provider check. Without
        // it this returns and the position button stays as it is.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                isPositionOn();
            }
        } else
        {
            isPositionOn();
        }
    }
    //position control
    private void isPositionOn()
    {

        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Either the GPS or the network provider being enabled counts as location on.
        if(manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) || manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER)){
            if (active_position.getVisibility() == View.VISIBLE) {
                animateRotate(position_icon);
            }
            active_position.setVisibility(View.INVISIBLE);

            active_position.setPressed(true);



        } else {
            active_position.setVisibility(View.VISIBLE);
            active_position.setPressed(false);
            position_icon.setColorCorner(AppSetup.this, R.color.red, R.drawable.posizione_icon_off);
        }
        enableContinueButton();
    }

    //permission methods
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.i("xxx", "permission_granted");
        // A position grant re-runs the location check, which now passes the permission gate and
        // reads the providers.
        if(requestCode == REQUEST_PERMISSION_POSITION)
            checkPositionOn();
        if(requestCode == REQUEST_PERMISSION_NOTIFICATION)
            isNotificationOn();
    }
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.i("xxx", "permission_deny");
        // After a position denial, checkPositionOn returns at the permission gate, so the position
        // button stays as it was and a later tap asks again.
        if(requestCode == REQUEST_PERMISSION_NOTIFICATION)
            requestNotificationPermission();
        if(requestCode == REQUEST_PERMISSION_POSITION)
            checkPositionOn();
    }

    //receiver event of  BT and GPS
    @Override
    public void onResume() {
        // Receivers are registered here and unregistered in onStop. Their callbacks run on the
        // main thread, as this method does, so the listeners set just below are in place before
        // any broadcast is handled.
        registerReceiver(bluetooth_receiver, bluetoothStateChangeFilter());
        registerReceiver(locationONReceiver, locationStateChangeFilter());
        bluetooth_receiver.setListener(new BluetoothChangeCallback() {
            @Override
            public void bluetoothOnAction() {
                checkBTOn();
            }

            @Override
            public void bluetoothOffAction() {
                checkBTOn();
            }
        });

        locationONReceiver.setListener(new TurnLocationListener() {
            @Override
            public void turnLocationOnAction() {
                checkPositionOn();
            }

            @Override
            public void turnLocationOffAction() {
                checkPositionOn();
            }
        });

        // Rechecks Bluetooth, Play services and notifications to catch changes made on other
        // screens; location is refreshed by its receiver and result callbacks instead.
        checkBTOn();
        googleServicesIsOk();
        isNotificationOn();
        super.onResume();
    }
    @Override
    public void onStop() {
        super.onStop();
        // Ends the timed event from onCreate each time the screen stops; the null check covers
        // metrics not yet being assigned.
        if(metrics != null) metrics.endTimedEvent(getString(R.string.wizsetupviewtime));
        unregisterReceiver(bluetooth_receiver);
        unregisterReceiver(locationONReceiver);
    }

    /**
     * Matches Bluetooth adapter state changes in both directions.
     */
    private IntentFilter bluetoothStateChangeFilter() {
        IntentFilter bi = new IntentFilter();
        bi.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return bi;
    }
    /**
     * Matches location provider toggles, whose receiver callbacks call checkPositionOn.
     */
    private IntentFilter locationStateChangeFilter() {
        IntentFilter li = new IntentFilter();
        li.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        return li;
    }


    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals("com.galdera.filo")) {
                return true;
            }
        }
        return false;
    }


}
