package com.galdera.filo.service;

import android.content.Intent;
import android.provider.Settings;

import com.galdera.filo.activity.SplashScreenActivity;
import com.galdera.filo.helper.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Turns a push whose data has a "type" (and a "url") into a notification that opens
 * SplashScreenActivity with those extras, where NotificationHelper.handleFirebaseNotificationIntent
 * acts on them. The data's "message" is the notification text.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /** Notification id and request code of the push notification. */
    private static final int PUSH_NOTIFICATION = 3;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (data.get("type") == null) return;
        Intent intent = new Intent(this, SplashScreenActivity.class);
        intent.putExtra("type", data.get("type"));
        intent.putExtra("url", data.get("url"));
        new NotificationHelper(this).sendNotification(this, data.get("message"), PUSH_NOTIFICATION, intent,
                PUSH_NOTIFICATION, Settings.System.DEFAULT_NOTIFICATION_URI);
    }
}
