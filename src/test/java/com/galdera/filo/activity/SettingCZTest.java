/*
 * Exercises the comfort-zone settings screen of one stored tag, reached from DetailSettings
 * through its edit_cz row. Each test builds SettingCZ from the intent the settings screen started,
 * clicks its switch and silence options, and checks the tag's ComfortStatus in the repository
 * together with the alarm scheduled through AlarmManager. Silence timing is checked as a window:
 * the clock is read before and after the click, and the alarm must fall between the two readings
 * plus the silence length. Reopening goes back through DetailSettings, so a silence shown again
 * must come from the stored tag.
 */
package com.galdera.filo.activity;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.ComfortStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20 on the comfort-zone settings: on/off, silences that set the alarm, deselecting cancels it. */
@RunWith(PhoneRunner.class)
public class SettingCZTest {

    /**
     * One hour in milliseconds (60 × 60 × 1000), the unit of alarm trigger times.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void silencesSetTheAlarmAndDeselectingCancelsIt() {
        StoredTag.store("Keys");
        DetailSettings settings = StoredTag.settings(StoredTag.detail());
        settings.findViewById(R.id.edit_cz).performClick();
        // Building from the intent the settings screen started passes on whatever extras it put
        // in.
        SettingCZ cz = Robolectric.buildActivity(SettingCZ.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        Switch zone = cz.findViewById(R.id.switch_cz_enable);
        View silences = cz.findViewById(R.id.disactivefor_layout);
        // A new tag starts with the zone off and the silence options not visible; INVISIBLE or
        // GONE both pass.
        assertFalse(zone.isChecked());
        assertNotEquals(View.VISIBLE, silences.getVisibility());
        // Switching on stores ACTIVATE and shows the silence options.
        zone.performClick();
        assertEquals(ComfortStatus.ACTIVATE, StoredTag.stored().getComfortActivated());
        assertEquals(View.VISIBLE, silences.getVisibility());

        View eightHours = cz.findViewById(R.id.cz_time_choose3_id);
        View eightHoursLabel = cz.findViewById(R.id.cz_time_choose3_text);
        // If the clock reads T before the click and T+5 after, the alarm must lie between
        // T+28800000 and T+28800005.
        long before = System.currentTimeMillis();
        eightHours.performClick();
        assertSilencedUntil(before + 8 * HOUR, System.currentTimeMillis() + 8 * HOUR);
        assertEquals(View.VISIBLE, eightHoursLabel.getVisibility());
        // Clicking the chosen option again deselects it: status goes back to ACTIVATE, the alarm
        // is cancelled and its label hidden.
        eightHours.performClick();
        assertSilenceCancelled();
        assertNotEquals(View.VISIBLE, eightHoursLabel.getVisibility());

        // Until a time chosen two hours on.
        View custom = cz.findViewById(R.id.cz_time_choose4_id);
        custom.performClick();
        // Runs the main looper so the time picker opened by the click is shown before it is
        // fetched.
        StoredTag.idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's hour and minute are read from its saved-state bundle under "hour" and
        // "minute"; the modulo wraps past midnight, so 23 becomes 1.
        Bundle now = picker.onSaveInstanceState();
        int hour = (now.getInt("hour") + 2) % 24;
        int minute = now.getInt("minute");
        picker.updateTime(hour, minute);
        before = System.currentTimeMillis();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSilencedUntil(before + 2 * HOUR, System.currentTimeMillis() + 2 * HOUR);
        // The label is the until string followed by the time zero-padded, so 1:05 shows as "
        // 01:05".
        assertEquals(cz.getString(R.string.until) + String.format(" %02d:%02d", hour, minute),
                ((TextView) cz.findViewById(R.id.cz_time_personalized)).getText().toString());
        // Clicking the custom option again cancels that silence as well.
        custom.performClick();
        assertSilenceCancelled();

        // Switching off stores DISACTIVATED, not ACTIVATE, and hides the silence options.
        zone.performClick();
        assertEquals(ComfortStatus.DISACTIVATED, StoredTag.stored().getComfortActivated());
        assertNotEquals(View.VISIBLE, silences.getVisibility());
    }

    @Test
    public void reopenedWhileSilencedShowsTheChosenSilence() {
        StoredTag.store("Keys");
        DetailSettings settings = StoredTag.settings(StoredTag.detail());
        settings.findViewById(R.id.edit_cz).performClick();
        SettingCZ cz = Robolectric.buildActivity(SettingCZ.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        cz.findViewById(R.id.switch_cz_enable).performClick();
        cz.findViewById(R.id.cz_time_choose2_id).performClick();
        // The chosen option's label is kept to compare with what the reopened screen shows.
        String label = ((TextView) cz.findViewById(R.id.cz_time_choose2_text)).getText().toString();

        // Going back starts DetailSettings again; the new SettingCZ built from there has only the
        // stored tag to restore from.
        cz.onBackPressed();
        settings = Robolectric.buildActivity(DetailSettings.class, shadowOf(cz).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.edit_cz).performClick();
        cz = Robolectric.buildActivity(SettingCZ.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(((Switch) cz.findViewById(R.id.switch_cz_enable)).isChecked());
        assertTrue(cz.findViewById(R.id.cz_time_choose2_image).isSelected());
        TextView shown = cz.findViewById(R.id.cz_time_choose2_text);
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(label, shown.getText().toString());
    }

    @Test
    public void aTagSilencedWithNoSilenceSavedOpensItsSettings() {
        Filo filo = StoredTag.store("Keys");
        // The tag is stored as DISABLEFOR without any silence having been chosen or an alarm set,
        // and the screen must still open with the switch on.
        filo.setComfortActivated(ComfortStatus.DISABLEFOR);
        Repository.getInstance(RuntimeEnvironment.getApplication()).updateComfortValue(filo);
        DetailSettings settings = StoredTag.settings(StoredTag.detail());
        settings.findViewById(R.id.edit_cz).performClick();
        SettingCZ cz = Robolectric.buildActivity(SettingCZ.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(((Switch) cz.findViewById(R.id.switch_cz_enable)).isChecked());
    }

    /**
     * Both bounds are inclusive; with no alarm scheduled, getNextScheduledAlarm returns null and
     * the check fails with a NullPointerException.
     */
    private static void assertSilencedUntil(long earliest, long latest) {
        assertEquals(ComfortStatus.DISABLEFOR, StoredTag.stored().getComfortActivated());
        long at = alarms().getNextScheduledAlarm().triggerAtTime;
        assertTrue(at >= earliest && at <= latest);
    }

    /**
     * Cancelling a silence returns the zone to ACTIVATE, not DISACTIVATED, and leaves no alarm
     * scheduled.
     */
    private static void assertSilenceCancelled() {
        assertEquals(ComfortStatus.ACTIVATE, StoredTag.stored().getComfortActivated());
        assertNull(alarms().getNextScheduledAlarm());
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }
}
