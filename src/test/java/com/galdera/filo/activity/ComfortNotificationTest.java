/*
 * Posts comfort-zone alerts through ComfortUtility for tags that Owner stores under a freshly
 * signed-in user. The test reads the posted Notification back from the shadow NotificationManager
 * using the hash code of the tag's address as the id. Each PendingIntent it carries is then opened
 * as DetailActivity. The first test checks that the strong alert's body and its two actions each
 * open the screen on something different. The second delivers a soft alert to a DetailActivity
 * that is already running, and checks that a tag whose zone is off gets no alert.
 */
package com.galdera.filo.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galdera.filo.Owner;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.dialog.CZdialogMap;
import com.galdera.filo.activity.utility.utils.ComfortUtility;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.galdera.filo.service.constantValue.ComfortStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21, screen side: the comfort-zone alert's body and actions open DetailActivity on what they offer. */
@RunWith(PhoneRunner.class)
public class ComfortNotificationTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void strongAlertBodyAndActionsOpenDialogDisableForAndMap() {
        // The tag is disconnected with its zone on, and belongs to a user signed in only for this
        // test, so no other test's tags are visible to it.
        Filo tag = Owner.tag("AA:BB:CC:DD:21:01", Owner.signIn(), ConnectionState.DISCONNECTED, ComfortStatus.ACTIVATE);
        ComfortUtility.getInstance().sendStrongNotification(context, tag, 0);
        Notification alert = notification(tag);

        ActivityController<DetailActivity> opened = open(alert.contentIntent);
        DetailActivity detail = opened.get();
        assertEquals(tag.getAddress(), detail.filo.getAddress());
        // Opened from the body of the strong alert, the CZ_dialog carries NOTIFICATION false; the
        // soft alert in the next test is expected to give true.
        assertFalse(czDialog(detail).getArguments().getBoolean("NOTIFICATION"));
        // Turned, the screen gets the dialog back with its one map.
        opened.recreate();
        for (android.support.v4.app.Fragment shown : opened.get().getSupportFragmentManager().getFragments())
            if (shown instanceof CZdialogMap) assertEquals(1, shown.getChildFragmentManager().getFragments().size());

        // The first action opens no CZ_dialog. Instead it shows an AlertDialog whose layout holds
        // R.id.cz_choosedisable1.
        detail = open(alert.actions[0].actionIntent).get();
        assertNull(czDialog(detail));
        assertTrue(detail.alertDialog.isShowing());
        assertNotNull(detail.alertDialog.findViewById(R.id.cz_choosedisable1));

        // The second action opens neither dialog. The map fragment is looked up through the
        // framework FragmentManager, while the CZ_dialog lives in the support one.
        detail = open(alert.actions[1].actionIntent).get();
        assertNull(czDialog(detail));
        assertNull(detail.alertDialog);
        assertTrue(detail.getFragmentManager().findFragmentById(R.id.map).isVisible());
    }

    @Test
    public void softAlertReachesARunningDetailAndAZoneOffRaisesNothing() {
        String uid = Owner.signIn();
        Filo tag = Owner.tag("AA:BB:CC:DD:21:02", uid, ConnectionState.DISCONNECTED, ComfortStatus.ACTIVATE);
        // Opened as the splash opens it for a user with one tag.
        ActivityController<DetailActivity> running = Robolectric.buildActivity(DetailActivity.class, new Intent(context,
                DetailActivity.class).putExtra("PARENT_ACTIVITY", SplashScreenActivity.class.getName())).setup();
        ComfortUtility.getInstance().sendSoftNotification(context, tag, 0);
        // The running screen is paused, handed the notification's saved intent through
        // onNewIntent, and resumed; the dialog it then shows carries NOTIFICATION true.
        running.pause().newIntent(shadowOf(notification(tag).contentIntent).getSavedIntent()).resume();
        assertTrue(czDialog(running.get()).getArguments().getBoolean("NOTIFICATION"));

        // A zone that is off raises nothing.
        Filo off = Owner.tag("AA:BB:CC:DD:21:03", uid, ConnectionState.DISCONNECTED, ComfortStatus.DISACTIVATED);
        // With the zone DISACTIVATED, even the strong alert posts nothing under the address hash.
        ComfortUtility.getInstance().sendStrongNotification(context, off, 0);
        assertNull(shadowOf(manager()).getNotification(off.getAddress().hashCode()));
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The id is the hash code of the tag's address, so an alert for a tag is found without keeping
     * the id the code chose.
     */
    private Notification notification(Filo tag) {
        return shadowOf(manager()).getNotification(tag.getAddress().hashCode());
    }

    /**
     * Builds DetailActivity from the Intent saved inside the PendingIntent, as a tap would deliver
     * it. Idling its looper afterwards lets work posted during setup, such as showing a dialog,
     * run before the test looks.
     */
    private static ActivityController<DetailActivity> open(PendingIntent tapped) {
        ActivityController<DetailActivity> detail = Robolectric.buildActivity(DetailActivity.class,
                shadowOf(tapped).getSavedIntent()).setup();
        shadowOf(detail.get().getMainLooper()).idle();
        return detail;
    }

    /**
     * Idles first because a DialogFragment is added by a fragment transaction that may still be
     * pending; returns null when no fragment carries the CZ_dialog tag.
     */
    private static android.support.v4.app.DialogFragment czDialog(DetailActivity detail) {
        shadowOf(detail.getMainLooper()).idle();
        return (android.support.v4.app.DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("CZ_dialog");
    }
}
