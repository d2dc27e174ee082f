/*
 * Entry screen of the app. When it is launched from a Firebase push intent it only hands the
 * intent to NotificationHelper. Otherwise it shows the splash fragment and loads the user's
 * devices; if there are any, it starts the location services and syncs the list to Firebase when a
 * user is signed in. After a fixed delay, isPlayServicesAvailable either navigates on or shows a
 * Play Services dialog, and the check runs again whenever the activity resumes after a pause.
 */
package com.galdera.filo.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.dialog.ControlDialog;
import com.galdera.filo.activity.utility.utils.CheckControlOn;
import com.galdera.filo.activity.utility.utils.CheckGooglePlayServiceOn;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.geolocation.LocationService;
import com.galdera.filo.geolocation.LocationServiceHighAccuracy;
import com.galdera.filo.helper.NotificationHelper;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.FirebaseRepository;
import com.galdera.filo.repository.Repository;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the Play Services check and the navigation run.
     */
    private static int SPLASH_TIME_OUT = 3000;
    /**
     * Stays null on the push-notification path, which makes isPlayServicesAvailable do nothing
     * there.
     */
    private List<Filo> filo_list;
    private final Handler handler = new Handler();

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("Extras", (intent!=null) +"");
        // Push intents that arrive while the activity already exists are handled here rather than
        // in onCreate.
        if(intent.hasExtra("type")){
            Log.i("Extras", "handleIntentFB");
            new NotificationHelper(this).handleFirebaseNotificationIntent(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(SplashScreenActivity.this);
        FiloConfiguration.checkFontAndZoomSettings(this);

        setContentView(R.layout.splash_screen_activity);
        Intent i = getIntent();
        if(i!=null && i.hasExtra("type")){
            push_notification = true;
            Log.i("ACTExtras", "handleIntentFB");
            new NotificationHelper(this).handleFirebaseNotificationIntent(i);
        }
        // push_notification's initializer runs before onCreate, so it is false here unless the
        // intent above set it.
        if(!push_notification) {

            // The fragment is added only on first creation; after a recreation the fragment
            // manager restores it.
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction()
                        .add(R.id.container,
                                new SplashScreenFragment()
                        ).commit();
            }

            Repository filoRepository = Repository.getInstance(SplashScreenActivity.this);
            filo_list = filoRepository.getFiloDeviceByUser();
            int filosize = 0;
            // Location services start, and a signed-in user's list is uploaded, only when at least
            // one device is stored.
            if (filo_list != null && !filo_list.isEmpty()) {
                filosize = filo_list.size();
                LocationServiceHighAccuracy.getInstance(this);
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    FirebaseRepository.getInstance().updateFiloList(filo_list);
                }
                startService(new Intent(this, LocationService.class));
            }

            // Starts your next activity
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    isPlayServicesAvailable();
                }
            }, SPLASH_TIME_OUT);

            FirebaseRepository.getInstance().getFirebaseRemoteConfig(this);

            if (Log.enable) {

                Repository filo_repository = Repository.getInstance(SplashScreenActivity.this);
                List<Filo> list = filo_repository.getFiloDevice();
                Log.print(list.toString());

                Log.i("DEVICE", Build.SERIAL + " " + Build.DEVICE + " " + Build.MODEL);
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    String userid = FirebaseAuth.getInstance().getUid();
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private boolean onPauseCalled;
    @Override
    public void onResume() {
        super.onResume();
        // The check is repeated only when resuming after a pause, for example on returning from
        // the Play Services dialog; a pause within the delay dropped the delayed check, so it runs
        // here once.
        if(onPauseCalled) {
            isPlayServicesAvailable();
        }
    }

    public void isPlayServicesAvailable() {
        // Proceeds only when onCreate loaded a list, which also covers an empty one.
        if(filo_list != null) {
            if (CheckGooglePlayServiceOn.playServicesIsntAvailable(SplashScreenActivity.this)) {
                CheckControlOn controlOn = new CheckControlOn(this);
                ControlDialog.getInstance().createPlayServicesDialog(getSupportFragmentManager());
            } else {
                NavigationUtility utility = new NavigationUtility();
                utility.splashScreenNavigationByUser(SplashScreenActivity.this);
            }
        }
    }

    private boolean push_notification = false;

    @Override
    protected void onPause() {
        super.onPause();
        onPauseCalled = true;
        handler.removeCallbacksAndMessages(null);
    }
}
