/*
 * Schedules per-Filo alarm broadcasts and posts comfort notifications, through one lazily created
 * shared instance. setAlarm sends an app-local broadcast with the Filo's address and uses the
 * address hash as the request code, so each Filo has one alarm slot. The soft and strong senders
 * look up the Filo in Repository and act only when its comfort status is ACTIVATE. They then pass
 * the title, message and sound to sendNotification and log a metrics event. sendNotification
 * builds three DetailActivity intents for the notification body and its two action buttons, then
 * hands everything to NotificationHelper.
 */
package com.galdera.filo.activity.utility.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.DetailActivity;
import com.galdera.filo.activity.HomeActivity;
import com.galdera.filo.helper.NotificationHelper;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.ComfortStatus;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ComfortUtility {
    private static ComfortUtility utility = null;
    /**
     * Rebuilt from the package name and raw sound resource by both notification senders before
     * each use.
     */
    Uri alarmOutOfrange;

    //TEMPO in MILLISECONDI
    public static int oneminute = 60 * 1000;
    /**
     * Silence durations in milliseconds: 60 × 60 000 = 3 600 000 (1 h), 4 × 60 × 60 000 = 14 400
     * 000 (4 h), and 8 × 60 × 60 000 = 28 800 000 (8 h).
     */
    public static int[] timeCZsilent = new int[]{oneminute * 60,oneminute * 4 * 60, oneminute * 8 *60};

    public static ComfortUtility getInstance() {
        if(utility == null)
            utility = new ComfortUtility();
        return utility;
    }

    /**
     * The time argument is a delay, added to the current time before scheduling; with setAlarm
     * false the pending alarm is cancelled and nothing is scheduled.
     */
    public void setAlarm(Context context, long time, Filo filo, String message, Boolean setAlarm){
        // Alarm broadcast Intent
        Intent i = new Intent("com.galdera.changestatuscz");
        // Setting the package limits delivery of the broadcast to receivers in this app.
        i.setPackage(context.getPackageName());

        i.putExtra("Message", "Messaggio");
        // The same address hash serves as ItemID and as the PendingIntent request code. A second
        // call for one address therefore reuses one PendingIntent, with FLAG_UPDATE_CURRENT
        // refreshing its extras.
        i.putExtra("ItemID",filo.getAddress().hashCode());
        i.putExtra("FiloAddress", filo.getAddress());

        Log.i("CZ", "Filo "+filo.toString());

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, filo.getAddress().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        //tolgo i secondi
        calendar.set(Calendar.SECOND, 0);
        long mTime = calendar.getTimeInMillis();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(setAlarm){
           Log.i("CZ","allarme settato "+filo.getAddress()+ " " +mTime);
            // Cancelling first drops any alarm already scheduled with this PendingIntent before
            // the new trigger time is set.
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+mTime, pendingIntent);
        }else{
            Log.i("CZ","allarme cancellato "+filo.getAddress());
            alarmManager.cancel(pendingIntent);
        }
    }

    public void sendSoftNotification(Context context, FiloBT bt, long delay){

        // The soft path looks the Filo up with getFilo, while the strong path uses getFiloByUser.
        Filo filo = Repository.getInstance(context).getFilo(bt.getAddress());

        alarmOutOfrange = Uri.parse("android.resource://" + context.getPackageName() + "/" + (R.raw.filozonaalertsound));

            // The notification and metrics event happen only when comfort is ACTIVATE; any other
            // status returns without doing anything.
            if(filo.getComfortActivated() == ComfortStatus.ACTIVATE) {
                String name = filo.getName() == null ? "Filo" : filo.getName() ;
                String soft_message = context.getString(R.string.soft_message, name);

                // Soft is true here, which makes sendNotification tag the body click as
                // NOTIFICATION_SOFT; the notification id is the same address hash that setAlarm
                // uses.
                sendNotification(context, true, context.getString(R.string.soft_title_message, name), soft_message,
                        alarmOutOfrange, filo.getAddress().hashCode(),  filo);

                AppMetrics appMetrics = AppMetrics.getInstance(context);
                Map<String, String> params = new HashMap<>();
                params.put("macAddress", bt.getAddress());
                params.put("delay", "" + delay);
                // The event is named by the cz_notificationshowed string and carries the MAC
                // address and the delay written as text.
                appMetrics.logComplexEvent(context.getString(R.string.cz_notificationshowed), params);

            }


    }

    public void sendStrongNotification(Context context, FiloBT bt, long delay){

        Filo filo = Repository.getInstance(context).getFiloByUser(bt.getAddress());

        alarmOutOfrange = Uri.parse("android.resource://" + context.getPackageName() + "/" + (R.raw.filozonaalertsound));
        // A Filo that getFiloByUser cannot find ends the call without a notification.
        if(filo != null)
        if(filo.getComfortActivated() == ComfortStatus.ACTIVATE){

            String filoName = filo.getName() == null ? "Filo" : filo.getName();
            String strong_message = context.getString(R.string.strong_message, filoName);

            sendNotification(context, false,  context.getString(R.string.strong_title_message, filoName), strong_message,
                    alarmOutOfrange, (filo.getAddress()).hashCode(),  filo);

            AppMetrics appMetrics = AppMetrics.getInstance(context);
            Map<String, String> params = new HashMap<>();
            params.put("macAddress", bt.getAddress());
            params.put("delay", "" + delay);
            appMetrics.logComplexEvent(context.getString(R.string.cz_notificationshowed), params);

        }

    }

    /**
     * All three DetailActivity intents carry the Filo address as FILO_NOT and CZ_SILENT true. They
     * differ only in the CLICKED value: DISABLE, POSITION, or NOTIFICATION_SOFT /
     * NOTIFICATION_STRONG depending on soft.
     */
    public void sendNotification(Context context, boolean soft, String title, String message, Uri alarmSound, int id, Filo filo){
        NotificationManager manager;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        PendingIntent intentNotify = null;
        PendingIntent intentDetail = PendingIntent.getActivity(context, 0, new Intent(context, HomeActivity.class), 0);

        Intent disableComfort = new Intent(context, DetailActivity.class);
        disableComfort.putExtra("FILO_NOT", filo.getAddress());
        disableComfort.putExtra("CZ_SILENT",true);
        disableComfort.putExtra("CLICKED", "DISABLE");
        // With SINGLE_TOP, a DetailActivity already at the top of the task is reused and gets this
        // intent through onNewIntent instead of a new instance.
        disableComfort.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent showMap = new Intent(context, DetailActivity.class);
        showMap.putExtra("FILO_NOT", filo.getAddress());
        showMap.putExtra("CZ_SILENT",true);
        showMap.putExtra("CLICKED", "POSITION");
        showMap.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent comfortGeneral = new Intent(context, DetailActivity.class);
        comfortGeneral.putExtra("FILO_NOT", filo.getAddress());
        comfortGeneral.putExtra("CZ_SILENT", true);
        if(soft)
            comfortGeneral.putExtra("CLICKED", "NOTIFICATION_SOFT");
        else
            comfortGeneral.putExtra("CLICKED", "NOTIFICATION_STRONG");
        comfortGeneral.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // request codes are offset from id so each Filo keeps its own pending intents
        intentNotify = PendingIntent.getActivity(context, id+3, comfortGeneral, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pendingIntentDisableNot = PendingIntent.getActivity(context, id+1, disableComfort,  PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingIntentDoMap = PendingIntent.getActivity(context, id+2, showMap,  PendingIntent.FLAG_UPDATE_CURRENT);



        NotificationCompat.Action disableCompatAction =
                new NotificationCompat.Action.Builder(R.drawable.cz_disable_temp, context.getString(R.string.disablecz_button), pendingIntentDisableNot)
                        .build();

        NotificationCompat.Action lookOnMapCompatAction =
                new NotificationCompat.Action.Builder(R.drawable.map_button, context.getString(R.string.lookmap), pendingIntentDoMap)
                        .build();

        NotificationHelper helper = new NotificationHelper(context);

        // The body intent, the two action buttons and the sound all go to NotificationHelper,
        // which posts the notification under the given id.
        helper.sendComfortNotification(context, title, message, id, intentNotify, disableCompatAction, lookOnMapCompatAction, alarmSound);



    }
}
