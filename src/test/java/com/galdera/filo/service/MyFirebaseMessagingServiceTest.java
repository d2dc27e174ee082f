/*
 * Delivers pushes to MyFirebaseMessagingService by starting it with extras. It reads the
 * notification posted under id 3 and follows that notification's content intent into
 * SplashScreenActivity. shownPage idles the activity's looper and reads the last URL loaded by the
 * WebView in the "WEB_VIEW_DIALOG" fragment. A webpage push must open its page both on a new
 * launch and in a splash that is already running, through newIntent. Other pushes open no page.
 */
package com.galdera.filo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.galdera.filo.R;
import com.galdera.filo.activity.SplashScreenActivity;
import com.galdera.filo.host.PhoneRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: a push with a web page raises a notification that opens the splash on that page. */
@RunWith(PhoneRunner.class)
public class MyFirebaseMessagingServiceTest {

    private static final String PAGE = "https://example.com/news";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void webpagePushOpensThePageFromTheNotification() {
        Notification notification = push("webpage");
        // The saved intent of the notification's PendingIntent is what a tap would launch.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tapped.getComponent().getClassName());

        AppCompatActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, tapped).setup().get();
        assertEquals(PAGE, shownPage(splash));

        ActivityController<SplashScreenActivity> running = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // A plain launch shows no dialog, so the page seen after newIntent comes only from the
        // tapped intent.
        assertNull(running.get().getSupportFragmentManager().findFragmentByTag("WEB_VIEW_DIALOG"));
        running.newIntent(tapped);
        assertEquals(PAGE, shownPage(running.get()));
    }

    @Test
    public void otherPushesOpenNoPage() {
        AppCompatActivity splash = Robolectric.buildActivity(SplashScreenActivity.class,
                shadowOf(push("offer").contentIntent).getSavedIntent()).setup().get();
        // An "offer" push carries the same url extra but opens no web dialog.
        assertNull(splash.getSupportFragmentManager().findFragmentByTag("WEB_VIEW_DIALOG"));

        // A push with a message but no type is delivered after the "offer" one; the manager still
        // holds one notification in all.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtra("message", "no type"))
                .create().startCommand(0, 2);
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size());
    }

    /** Delivers a push as the messaging stand-in does (data as extras) and returns the notification it raised. */
    private Notification push(String type) {
        // The phone's default notification sound plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Every push carries the page as the "url" extra; only the type decides whether the splash
        // opens it.
        Intent push = new Intent().putExtra("type", type).putExtra("url", PAGE).putExtra("message", "News");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 3, so the service must post there.
        return shadowOf(manager).getNotification(3);
    }

    private static String shownPage(AppCompatActivity activity) {
        shadowOf(activity.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("WEB_VIEW_DIALOG");
        // The page is read from the webviewnot view inside the fragment's dialog.
        WebView page = dialog.getDialog().findViewById(R.id.webviewnot);
        return shadowOf(page).getLastLoadedUrl();
    }
}
