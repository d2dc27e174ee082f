/*
 * Robolectric tests that drive DetailActivity through its ring icon, comfort-zone button and row,
 * menu and lifecycle, for a tag that each test first saves with StoredTag.store. The checks read
 * state back in several ways: the stored comfort status through StoredTag.stored, the alarm in the
 * shadow AlarmManager, the ripple's visibility, fragments found by their tags, and the callbacks
 * held on FiloManager.INSTANCE. StoredTag.serve or StoredTag.idle sits between an action and the
 * assertions that depend on it, so that queued work reaches the screen before anything is checked.
 * Most tests open the screen with StoredTag.detail; the lifecycle test builds it with no intent
 * extras.
 */
package com.galdera.filo.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.RadioGroup;

import com.galdera.filo.R;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.ComfortStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16 (ring), 20 (comfort zone from the detail screen) and 28 (the detail screen's menu). */
@RunWith(PhoneRunner.class)
public class DetailActivityTest {

    /**
     * One hour in milliseconds (60 × 60 × 1000 = 3,600,000), the offset the first silence choice
     * must put on its alarm.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void ringIconRingsTheTagAndStopsIt() {
        StoredTag.store("Keys");
        DetailActivity detail = StoredTag.detail();
        View ring = detail.findViewById(R.id.ring_icon);
        View ripple = detail.findViewById(R.id.content);

        ring.performClick();
        // The ripple waits for the tag's answer to the write.
        assertNotEquals(View.VISIBLE, ripple.getVisibility());
        StoredTag.serve();
        // The same icon both starts and stops the ring: the alert level reads 2 after the first
        // press is served, and the ripple shows with it.
        assertEquals(2, StoredTag.tag.alertLevel());
        assertEquals(View.VISIBLE, ripple.getVisibility());

        // The second press needs its own serve before the level can read 0 and the ripple can hide
        // again.
        ring.performClick();
        StoredTag.serve();
        assertEquals(0, StoredTag.tag.alertLevel());
        assertNotEquals(View.VISIBLE, ripple.getVisibility());
    }

    @Test
    public void aTagThatWentOutOfRangeIsNotRung() {
        StoredTag.store("Keys");
        DetailActivity detail = StoredTag.detail();
        // The drop is taken in with idle before the click, so the screen already sees the tag as
        // gone when the icon is pressed.
        StoredTag.tag.goOutOfRange();
        StoredTag.idle();

        detail.findViewById(R.id.ring_icon).performClick();
        Intent started;
        // This drains every service start queued on the application and fails on any that carries
        // RINGING. If nothing was started, the loop ends at once and the test passes.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            assertNotEquals(ServiceAction.RINGING, started.getAction());
    }

    @Test
    public void comfortZoneSilencedForAnHourComesBackOnWithTheAlarm() throws Exception {
        StoredTag.store("Keys");
        DetailActivity detail = StoredTag.detail();
        FloatingActionButton cz = detail.findViewById(R.id.cz_button);

        // The first press shows the tutorial and turns the zone on.
        cz.performClick();
        StoredTag.idle();
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("COMFORT ZONE TUTORIAL"));
        assertEquals(ComfortStatus.ACTIVATE, StoredTag.stored().getComfortActivated());

        // With the zone now on, a press opens a dialog rather than toggling, and its first choice
        // silences the zone.
        cz.performClick();
        // The times before and after bracket the click, so the alarm must fall at click time plus
        // HOUR. For example, a click between t and t+2 ms must give a trigger time between
        // t+3,600,000 and t+3,600,002.
        long before = System.currentTimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.cz_choosedisable1).performClick();
        long after = System.currentTimeMillis();
        assertEquals(ComfortStatus.DISABLEFOR, StoredTag.stored().getComfortActivated());
        // The icon is checked by the resource its drawable was created from, cz_disable_temp while
        // the zone is silenced.
        assertEquals(R.drawable.cz_disable_temp, shadowOf(cz.getDrawable()).getCreatedFromResId());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + HOUR && alarm.triggerAtTime <= after + HOUR);

        // Firing the alarm's PendingIntent by hand stands in for the hour passing. Idle then lets
        // the screen take the resulting ACTIVATE state.
        alarm.operation.send();
        StoredTag.idle();
        assertEquals(ComfortStatus.ACTIVATE, StoredTag.stored().getComfortActivated());
        assertEquals(R.drawable.cz_enable_fab, shadowOf(cz.getDrawable()).getCreatedFromResId());
        // The open screen has taken the new state: one press on the row turns the zone off.
        detail.findViewById(R.id.detail_button_cz).performClick();
        assertEquals(ComfortStatus.DISACTIVATED, StoredTag.stored().getComfortActivated());
    }

    @Test
    public void comfortZoneRowAndDisableAlwaysCancelTheSilence() {
        StoredTag.store("Keys");
        DetailActivity detail = StoredTag.detail();
        View row = detail.findViewById(R.id.detail_button_cz);
        View cz = detail.findViewById(R.id.cz_button);

        // From the stored default, each row press flips the status between ACTIVATE and
        // DISACTIVATED.
        row.performClick();
        assertEquals(ComfortStatus.ACTIVATE, StoredTag.stored().getComfortActivated());
        row.performClick();
        assertEquals(ComfortStatus.DISACTIVATED, StoredTag.stored().getComfortActivated());

        // Silenced for 4 h, the row turns the zone on and the alarm is cancelled.
        row.performClick();
        cz.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cz_choosedisable2).performClick();
        // Silencing has scheduled an alarm, so the cancellation checked below is a real change.
        assertNotNull(alarms().getNextScheduledAlarm());
        row.performClick();
        assertEquals(ComfortStatus.ACTIVATE, StoredTag.stored().getComfortActivated());
        assertNull(alarms().getNextScheduledAlarm());

        // Silenced for 8 h, "disable always" turns it off and cancels the alarm.
        cz.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cz_choosedisable3).performClick();
        // While the zone is silenced, the button opens a different dialog that offers re-enabling
        // (cz_chooseenable) as well as disabling for good.
        cz.performClick();
        Dialog reactivate = ShadowDialog.getLatestDialog();
        assertNotNull(reactivate.findViewById(R.id.cz_chooseenable));
        reactivate.findViewById(R.id.cz_choosedisablealways).performClick();
        assertEquals(ComfortStatus.DISACTIVATED, StoredTag.stored().getComfortActivated());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void menuOpensSettingsAndTipsWithOneTagOrSeveral() {
        Filo first = StoredTag.store("Keys");
        DetailActivity detail = StoredTag.detail();
        // At first the screen is opened for a single tag.
        shadowOf(detail).clickMenuItem(R.id.action_tips);
        StoredTag.idle();
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("TIPS TUTORIAL"));
        shadowOf(detail).clickMenuItem(R.id.action_settings);
        // Settings must open for the tag on screen, and the detail screen must finish.
        assertSettingsOpened(detail, first);

        // With a second tag the screen has a toolbar with back instead of the drawer.
        Filo second = new Filo();
        second.setAddress("AA:BB:CC:DD:EE:FF");
        second.setName("Wallet");
        // The second tag copies the first's type and user id, so it is saved as another tag of the
        // same user.
        second.setType(first.getType());
        second.setUserId(first.getUserId());
        Repository.getInstance(detail).saveValueAtSetup(second);
        // LIST_SIZE 2 opens the screen as if it came from a list of two tags.
        Intent fromList = new Intent(detail, DetailActivity.class).putExtra("FILO", second).putExtra("LIST_SIZE", 2);
        // A fresh activity replaces the first, and the same menu checks are repeated on it.
        detail = Robolectric.buildActivity(DetailActivity.class, fromList).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_tips);
        StoredTag.idle();
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("TIPS TUTORIAL"));
        shadowOf(detail).clickMenuItem(R.id.action_settings);
        assertSettingsOpened(detail, second);
    }

    @Test
    public void comfortZoneTutorialMarksThePageShown() {
        StoredTag.store("Keys");
        DetailActivity detail = StoredTag.detail();
        detail.findViewById(R.id.cz_button).performClick();
        StoredTag.idle();
        View tutorial = detail.getSupportFragmentManager().findFragmentByTag("COMFORT ZONE TUTORIAL").getView();
        ViewPager pager = tutorial.findViewById(R.id.tutorial_view);
        RadioGroup dots = tutorial.findViewById(R.id.radiogroup);
        // Only pages 1 and 2 are checked, and page p must check the dot at index p − 1: page 1
        // gives child 0, page 2 gives child 1.
        for (int page = 1; page <= 2; page++) {
            pager.setCurrentItem(page);
            assertEquals(dots.getChildAt(page - 1).getId(), dots.getCheckedRadioButtonId());
        }
    }

    @Test
    public void positionButtonAsksOnceWhenLocationIsRefusedForGood() {
        StoredTag.store("Keys");
        DetailActivity detail = StoredTag.detail();
        // The control fragment is looked up by its tag, so it is present as soon as the screen has
        // been set up.
        Fragment control = detail.getSupportFragmentManager().findFragmentByTag("CONTROL_ENABLE_DIALOG");
        control.getView().findViewById(R.id.active_position).performClick();
        // The request is kept so that any later request would be a different object.
        ShadowActivity.PermissionsRequest asked = shadowOf(detail).getLastRequestedPermission();
        // "Don't ask again": the system refuses at once.
        control.onRequestPermissionsResult(AppSetup.REQUEST_PERMISSION_POSITION, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Same object: denying the request led to no second request.
        assertSame(asked, shadowOf(detail).getLastRequestedPermission());
    }

    @Test
    public void openedWithNoExtrasItHandsBackItsCallbacksWhenStoppedAndTakesThemAgainOnStart() {
        StoredTag.store("Keys");
        // The screen is built with no intent extras, and serve lets it register with the stored
        // tag.
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class).setup();
        StoredTag.serve();
        controller.pause().stop();
        // After stop, both the status and the write callback have been released.
        assertNull(FiloManager.INSTANCE.getStatusCallback());
        assertNull(FiloManager.INSTANCE.getWriteCallback());

        DetailActivity detail = controller.restart().start().resume().get();
        // The ring working after restart is how this test sees the callbacks taken back.
        StoredTag.idle();
        detail.findViewById(R.id.ring_icon).performClick();
        StoredTag.serve();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.content).getVisibility());

        // Settings opened over it keep their listener when the detail screen stops after them.
        StoredTag.settings(detail);
        controller.pause().stop();
        // Unlike the first stop, the status callback is still set here.
        assertNotNull(FiloManager.INSTANCE.getStatusCallback());
    }

    /**
     * Checks the next started activity, which is consumed by the read: its component must be
     * DetailSettings, its FILO extra must match the expected tag by address rather than by object,
     * and the detail screen must be finishing.
     */
    private static void assertSettingsOpened(DetailActivity detail, Filo filo) {
        Intent settings = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailSettings.class.getName(), settings.getComponent().getClassName());
        assertEquals(filo.getAddress(), ((Filo) settings.getParcelableExtra("FILO")).getAddress());
        assertTrue(detail.isFinishing());
    }

    private static ShadowAlarmManager alarms() {
        // Returns the shadow of the application's AlarmManager; getNextScheduledAlarm on it
        // returns null when no alarm is pending.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }
}
