/*
 * Application subclass that sets up each process once. It stores itself in a static field, hooks a
 * foreground/background callback through LifeCycleListener, optionally plants a Timber debug tree
 * and, when the user already has devices stored in Repository, schedules RestoreService as a
 * persisted periodic job. Each time LifeCycleListener reports the app in the foreground,
 * MyFirebaseMessagingService is started and, on API levels above O, MyForegroundService is
 * stopped. Other code reads the instance through getApplication and the inBackground flag through
 * isInBackground and setBackground.
 */
package com.galdera.filo;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.helper.AppStateInterface;
import com.galdera.filo.helper.LifeCycleListener;
import com.galdera.filo.library.receiver.RestoreService;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyFirebaseMessagingService;
import com.galdera.filo.service.MyForegroundService;

import timber.log.Timber;

public class FiloApp extends Application {

    /**
     * Set in onCreate; getApplication returns null before that.
     */
    private static FiloApp application;

    private JobScheduler jobScheduler;
    /**
     * Starts true in onCreate; only setBackground changes it afterwards, since the lifecycle
     * callbacks below never touch it.
     */
    private boolean inBackground;

    @Override
    public void onTerminate() {
        super.onTerminate();
        // this method is for testing emulators so nothing here will be called on real devices
        Log.i("FILOAPP", "TERMINATE");

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // low system resources
    }

    @Override
    public void onCreate() {
        Log.i("FILOAPP", "CREATE");
        application = this;
        inBackground = true;
        // Resolves to the private overload below, which takes an Application, not to the framework
        // method that takes ActivityLifecycleCallbacks.
        registerActivityLifecycleCallbacks(this);

        if (FiloConfig.logOn) {
            Timber.plant(new Timber.DebugTree());
        }
        Timber.e("ECCOMI");

        //schedulazione del jobservice
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The restore job is scheduled only when at least one device is stored for the user;
            // with an empty list nothing is scheduled.
            if(Repository.getInstance(this).getFiloDeviceByUser().size()>0){
                ComponentName serviceName = new ComponentName(this, RestoreService.class);
                // Job id 2: scheduling again with the same id replaces the pending job, so each
                // process start re-registers it instead of adding another. The period is 1000*60*3
                // = 180000 ms.
                JobInfo.Builder builder = new JobInfo.Builder(2, serviceName)
                        .setPeriodic(1000 * 60 * 3) // ogni 3 minuti
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE) //non richiede wifi o cellular
                        .setRequiresCharging(false)
                        .setPersisted(true)
                        .setBackoffCriteria(1000 * 60 * 1, 0); //l'intervallo in ms prima del retry

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On N and later this call replaces the earlier period with 180000 ms plus a
                    // 60000 ms flex window; older releases keep the plain 180000 ms period.
                    builder.setPeriodic(1000 * 60 * 3, 1000 * 60 * 1); //on 7.0 version.
                } else {
                    builder.setPeriodic(1000 * 60 * 3);
                }

                JobInfo jobInfo = builder.build();
                jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                jobScheduler.schedule(jobInfo);
            }
        }

        // initializeSupportDomain runs only when haveZendesk is set.
        if (ProjectConfiguration.haveZendesk) {
            ProjectConfiguration.initializeSupportDomain(FiloApp.this);
        }
        // forza il font ad essere lo stesso e al 100% il settaggio del testo
        FiloConfiguration.checkFontAndZoomSettings(this);

        // super.onCreate runs last, after the static instance, logging and job are in place.
        super.onCreate();
    }

    private void registerActivityLifecycleCallbacks(Application application) {
        LifeCycleListener.getInstance(application).setAppStateInterface(new AppStateInterface() {
            @Override
            public void isAppInForeground() {
                Log.i("FILOAPP", "now I am in foreground");

                Intent serviceIntent = new Intent(FiloApp.this, MyFirebaseMessagingService.class);
                startService(serviceIntent);

                // The check is strictly greater than O, so it applies from API 27 upward, not on
                // 8.0 itself.
                if(Build.VERSION.SDK_INT> Build.VERSION_CODES.O){ //android versione > 8.0
                    Intent myForegroundServiceIntent = new Intent(FiloApp.this, MyForegroundService.class);
                    stopService(myForegroundServiceIntent);
                }
            }

            @Override
            public void isAppInBackground() {
                Log.i("FILOAPP", "now I am in background");
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Below Lollipop the runtime needs MultiDex to load the secondary dex files; from Lollipop
        // on the platform loads them itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public static FiloApp getApplication() {
        return application;
    }

    public boolean isInBackground(){
        Log.i("BACKGROUND", "I am in background " + inBackground);
        return inBackground;
    }

    /**
     * The only writer of inBackground after onCreate, so callers outside this class must keep it
     * current.
     */
    public void setBackground(boolean inBackground){
        this.inBackground = inBackground;
    }


}
