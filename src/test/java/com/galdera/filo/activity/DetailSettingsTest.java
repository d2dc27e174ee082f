/*
 * Robolectric tests of DetailSettings, reached from DetailActivity with StoredTag.settings or the
 * settings menu item. They cover the tag information shown, the delete dialog's two outcomes, and
 * the FiloManager callbacks across stop and start. The values checked come from the tag that
 * StoredTag stores and serves; out of range, the battery field shows a dashed placeholder.
 */
package com.galdera.filo.activity;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.activity.login.EmptyListActivity;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 (tag info) and 19 (delete a tag), on the tag's settings screen. */
@RunWith(PhoneRunner.class)
public class DetailSettingsTest {

    @Test
    public void showsTheInfoReadFromTheTag() {
        StoredTag.store("Keys");
        DetailSettings settings = StoredTag.settings(StoredTag.detail());

        // The ID field shows the tag's Bluetooth address.
        assertEquals(StoredTag.tag.device.getAddress(), text(settings, R.id.detail_setting_id_text));
        // The firmware is shown from its first '0'.
        assertEquals("0.3.1", text(settings, R.id.detail_setting_fw_text));
        assertEquals("534E30313233343536373839", text(settings, R.id.detail_setting_sn_text));
        // Battery is shown with a percent sign and signal strength with a " dB" suffix.
        assertEquals("85%", text(settings, R.id.detail_battery_level));
        assertEquals("-65 dB", text(settings, R.id.rssi_text));
    }

    @Test
    public void aTagOutOfRangeShowsNoBatteryLevel() {
        Filo filo = StoredTag.store("Keys");
        // A battery level of 85 is stored first, so the placeholder proves the screen shows no
        // stored level for a tag out of range.
        filo.setBattery_level(85);
        Repository.getInstance(RuntimeEnvironment.getApplication()).updateBTInfo(filo);
        StoredTag.tag.goOutOfRange();
        DetailSettings settings = StoredTag.settings(StoredTag.detail());
        assertEquals("- - -", text(settings, R.id.detail_battery_level));
    }

    @Test
    public void deleteDisconnectsMarksDeletedAndRoutesOnUnlessCancelled() {
        StoredTag.store("Keys");
        DetailSettings settings = StoredTag.settings(StoredTag.detail());
        // The GATT connection held for the tag is kept, so its closing can be checked after the
        // delete.
        BluetoothGatt link = FiloManager.INSTANCE.getDevicesConnected().get(StoredTag.tag.device);

        settings.findViewById(R.id.disconnect_filo).performClick();
        // The neutral button cancels: deleted stays 0, no screen starts and the link stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        StoredTag.serve();
        assertEquals(0, StoredTag.stored().getDeleted());
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(shadowOf(link).isClosed());

        settings.findViewById(R.id.disconnect_filo).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StoredTag.serve();
        // Confirming marks the tag deleted both locally (1) and in the cloud (1L, read back as a
        // long), closes the link, and moves on to EmptyListActivity.
        assertEquals(1, StoredTag.stored().getDeleted());
        assertEquals(1L, StoredTag.cloud("deleted"));
        assertTrue(shadowOf(link).isClosed());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(EmptyListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void stoppedItHandsBackItsCallbacksAndTakesThemAgainOnStart() {
        StoredTag.store("Keys");
        DetailActivity detail = StoredTag.detail();
        shadowOf(detail).clickMenuItem(R.id.action_settings);
        // The settings screen is built from the intent the menu started, as the system would start
        // it.
        ActivityController<DetailSettings> controller = Robolectric.buildActivity(DetailSettings.class, shadowOf(detail).getNextStartedActivity()).setup();
        StoredTag.serve();
        controller.pause().stop();
        assertNull(FiloManager.INSTANCE.getStatusCallback());
        // This screen releases the read callback, which DetailActivity's test does not check.
        assertNull(FiloManager.INSTANCE.getReadCallback());

        controller.restart().start().resume();
        StoredTag.serve();
        assertNotNull(FiloManager.INSTANCE.getStatusCallback());
        assertNotNull(FiloManager.INSTANCE.getReadCallback());
    }

    private static String text(DetailSettings settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }
}
