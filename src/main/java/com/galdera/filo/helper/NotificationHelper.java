/*
 * Builds and posts the app's notifications: alerts that play their own sound through a
 * MediaPlayer, louder notifications on a separate high-importance channel, and the notification a
 * foreground service shows. Each posting method gets a NotificationCompat.Builder from
 * createNotification. On Android O and later it then registers the channel that builder names
 * before calling NotificationManager.notify, since a notification on an unregistered channel is
 * not shown. The Context given to the constructor is kept for strings and system services, while
 * the Context passed to each method is used for builders and intents.
 */
package com.galdera.filo.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.galdera.filo.R;
import com.galdera.filo.activity.SplashScreenActivity;
import com.galdera.filo.activity.utility.dialog.ControlDialog;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.SettingPreference;

import java.io.IOException;

public class NotificationHelper {
    /**
     * Context given at construction, used for resource strings, the notification service and the
     * foreground channel; handleFirebaseNotificationIntent also casts it to SplashScreenActivity.
     */
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Reads the "url" and "type" extras of a push-message intent; only the type "webpage" opens a
     * web-view dialog, and any other type does nothing.
     */
    public void handleFirebaseNotificationIntent(Intent intent){
        String url = intent.getStringExtra("url");
        String type = intent.getStringExtra("type");
        Log.i("Extras",url+" "+type);
        if(type.equals("webpage")){
            ControlDialog fDialog = new ControlDialog();
            // The cast holds only when this helper was built with a SplashScreenActivity; any
            // other context throws ClassCastException here.
            fDialog.createNotificationWebView(((SplashScreenActivity)context).getSupportFragmentManager(),url);
        }
    }

    /**
     * Posts a message on the channel named by the device_name string. In do-not-disturb mode the
     * notification only vibrates. Otherwise the given sound is played once by a MediaPlayer on the
     * alarm stream, so it follows the alarm volume rather than notification settings, and the
     * notification itself goes on a silent low-importance channel.
     */
    public void sendNotification(Context context,String message,int notificationID, Intent intent, int typeIntent, Uri sound) {

        String KEY_NOTIFICATION = this.context.getString(R.string.device_name);

        //Default intent used when no intent is given
        Intent HomeIntent = new Intent(context, SplashScreenActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent for
        // the splash screen and refresh its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, HomeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        if(intent != null) {
            // typeIntent is the request code, so callers with different typeIntent values keep
            // separate PendingIntents, while calls sharing a value and an equal intent replace
            // each other's extras.
            pendingIntent = PendingIntent.getActivity(context, typeIntent, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // No sound or actions go on the builder, because the sound is played separately below.
        NotificationCompat.Builder b = createNotification(
                context,
                KEY_NOTIFICATION,
                this.context.getString(R.string.notification_title),
                message,
                pendingIntent,
                null,
                null,
                null);

        NotificationManager notificationManager = (NotificationManager) this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if(SettingPreference.getInstance().getNotDisturbPreference(context)){
            //Do not disturb: vibrate only, no alarm sound
            b.setDefaults(Notification.DEFAULT_VIBRATE);
        } else {
            MediaPlayer player = new MediaPlayer();
            try{
                player.setDataSource(context, sound);

                // Before O the stream type selects the alarm stream; from O the same effect comes
                // from alarm usage in AudioAttributes, as the stream-type setter is deprecated
                // there.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
                    player.setAudioStreamType(AudioManager.STREAM_ALARM);
                }else {

                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                }

                // Attributes must be set before prepare to take effect. prepare is synchronous and
                // throws IOException when the sound cannot be loaded, which sends control to the
                // catch block before start runs.
                player.prepare();
                // The player is released once the sound has played, or at once when it fails to load.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            } catch(IOException ex){
                Log.e("IO", ex.getMessage());
                player.release();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createNotificationChannel(KEY_NOTIFICATION, notificationManager, null, false, NotificationManager.IMPORTANCE_LOW);
                }
                notificationManager.notify(notificationID, b.build());
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel gets no sound and low importance so the system adds no second sound to
            // the one played above. Creating a channel whose id already exists does not change its
            // importance or sound, so these settings take effect only the first time.
            createNotificationChannel(KEY_NOTIFICATION, notificationManager, null, false, NotificationManager.IMPORTANCE_LOW);
        }
        notificationManager.notify(notificationID, b.build());
    }

    /**
     * Stops the given ringtone three seconds later on the main thread, and only if it is still
     * playing then; a null ringtone is ignored, and the call itself returns at once.
     */
    public void stopRingTone(final Ringtone ringtone){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(ringtone != null){
                    if(ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                }
            }
        },3000);
    }

    public void sendComfortNotification(Context context,
                                        String title,
                                        String message,
                                        int notificationId,
                                        PendingIntent pendingIntent,
                                        NotificationCompat.Action action1,
                                        NotificationCompat.Action action2,
                                        Uri sound) {
        // The "_cz" suffix gives these notifications their own channel, since a channel's sound
        // and importance are fixed once created and the plain device_name channel is silent and
        // low importance.
        String KEY_NOTIFICATION = this.context.getString(R.string.device_name) + "_cz";
        // The sound goes on the builder for devices before O; from O the channel's sound is used
        // instead.
        NotificationCompat.Builder b = createNotification(
                context,
                KEY_NOTIFICATION,
                title,
                message,
                pendingIntent,
                sound,
                action1,
                action2);

        NotificationManager notificationManager = (NotificationManager) this.context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance with the sound and notification-usage attributes lets the system
            // play the sound and show the notification prominently.
            createNotificationChannel(KEY_NOTIFICATION, notificationManager, sound, true, NotificationManager.IMPORTANCE_HIGH);
        }
        notificationManager.notify(notificationId, b.build());

    }

    /**
     * Returns an unposted builder for the given channel id; tapping opens pendingIntent and
     * dismisses the notification, and the full message shows in BigTextStyle. Non-null actions are
     * added in the order action1 then action2. A non-null sound is set on the ring stream, which
     * Android O and later ignore in favour of the channel's sound.
     */
    public NotificationCompat.Builder createNotification(
            Context context,
            String KEY_NOTIFICATION, String title, String message, PendingIntent pendingIntent,
            final Uri sound, NotificationCompat.Action action1, NotificationCompat.Action action2) {

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, KEY_NOTIFICATION);
        b.setAutoCancel(true)
                .setSmallIcon(R.drawable.icon_notification_new)
                .setTicker(message)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setColor(ContextCompat.getColor(context, R.color.red));

        if (action1 != null)
            b.addAction(action1);
        if (action2 != null)
            b.addAction(action2);

        if (sound != null)
            b.setSound(sound, AudioManager.STREAM_RING);

        return b;
    }

    /**
     * On Android O and later registers a channel named by the notification_title string, and below
     * O does nothing. With useSoundAttributes false the attributes stay null, and with a null
     * sound the channel plays none; vibration is enabled in every case.
     */
    public void createNotificationChannel(
            String keyNotification,
            NotificationManager notificationManager,
            Uri sound,
            boolean useSoundAttributes,
            int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = null;
            if (useSoundAttributes) {
                audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
            }


            NotificationChannel notificationChannel = new NotificationChannel(keyNotification, context.getString(R.string.notification_title), importance);

            notificationChannel.setSound(sound, audioAttributes);
            notificationChannel.enableVibration(true);
            notificationChannel.shouldVibrate();

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Returns null below Android O, so callers must handle a missing notification there. From O
     * the builder uses a channel of importance none, created through the stored context.
     */
    public Notification createForegroundNotification(Context context) {
        Notification.Builder builder = null;
        String chanelId = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chanelId = createNotificationChannel(this.context);
        }
        Intent intent = new Intent(context, SplashScreenActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, chanelId);
            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.icon_notification_new)
                    .setTicker(this.context.getString(R.string.app_name) + " " + this.context.getString(R.string.foreground_notification))
                    .setContentTitle(this.context.getString(R.string.app_name))
                    .setContentText(this.context.getString(R.string.app_name) + " " + this.context.getString(R.string.foreground_notification))
                    .setStyle(new Notification.BigTextStyle().bigText(this.context.getString(R.string.app_name) + " " + this.context.getString(R.string.foreground_notification)))
                    .setColor(ContextCompat.getColor(context, R.color.red))
                    .setChannelId(chanelId);
            return builder.build();
        }

        return null;
    }


    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(Context context) {
        // Id and name both come from app_name, so every call targets the same channel.
        String channelId = context.getString(R.string.app_name) + "_foreground_service";
        String channelName = context.getString(R.string.app_name) +" Background Service";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE keeps this channel's notifications silent and out of the shade;
            // VISIBILITY_PRIVATE hides their content on a secure lock screen.
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(ContextCompat.getColor(context, R.color.red));
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }
        return channelId;
    }
}
