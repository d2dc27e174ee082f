/*
 * Runs as a JobScheduler job that restarts the app's BLE service. On Android O and later it starts
 * MyForegroundService through startForegroundService. Below O it starts MyService only when
 * isMyServiceRunning finds it absent. Each run then launches an empty AsyncTask whose
 * onPostExecute, on the main thread, calls jobFinished with the params saved in onStartJob and
 * asks for no reschedule.
 */
package com.galdera.filo.library.receiver;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.service.MyForegroundService;
import com.galdera.filo.service.MyService;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RestoreService extends JobService {
    private DoItTask doItTask;
    /**
     * Saved in onStartJob so DoItTask can pass the same parameters to jobFinished; a later job
     * start overwrites it.
     */
    private JobParameters params;

    public RestoreService() {
    }

    @Override
    public boolean onStartJob(final JobParameters params) {

        this.params = params;

        Timber.e("MYJOB ONSTART");
        Log.i("StartONJob", params.toString());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("TEST StartONJob", "Sono nella if");
            if (!isMyServiceRunning(MyForegroundService.class)) {
                Log.i("TEST StartONJob", "Sono nella if Oreo");
            }

            final Intent serviceIntent = new Intent(getApplicationContext(), MyForegroundService.class);
            serviceIntent.setAction(ServiceAction.START);
            // Android requires a service started this way to call startForeground within a few
            // seconds, so MyForegroundService must do so.
            startForegroundService(serviceIntent);

            doItTask = new DoItTask();
            doItTask.execute(null, null, null);

        } else {
            Log.i("StartONJob1", params.toString());
            if (!isMyServiceRunning(MyService.class)) {
                Log.i("StartONJob" , "Sono nella if");
                startService(new Intent(getApplicationContext(), MyService.class));

            }
            doItTask = new DoItTask();
            doItTask.execute(null, null, null);

            Log.i("StartONJob2", params.toString());
        }
        // Returning false tells JobScheduler that no work continues once this method returns.
        return false;
    }

    /**
     * Does no background work; it only calls jobFinished from onPostExecute on the main thread,
     * after onStartJob has returned.
     */
    private class DoItTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.i("DoItTask", "On pre execute...");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.i("DoItTask", "Clean up the task here and call jobFinished...");
            jobFinished(params, false);
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.i("DoItTask", "Working here...");
            return null;
        }
    }

    /**
     * Reports false without querying while FiloManager is resetting. Otherwise it compares the
     * class name with each service in ActivityManager's running list.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (FiloManager.INSTANCE.getResetting()){
            Timber.e("getresetting è true");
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

    /**
     * Returning true asks JobScheduler to reschedule the job if it is stopped before finishing.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
