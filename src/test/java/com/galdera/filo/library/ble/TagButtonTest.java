package com.galdera.filo.library.ble;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.galdera.filo.R;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.host.Tag;
import com.galdera.filo.service.constantValue.ComfortStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: the tag's button writes to the phone's GATT server: "is looking for you", with the alarm unless do-not-disturb. */
@RunWith(PhoneRunner.class)
public class TagButtonTest {

    @Test
    public void theButtonRaisesTheNotificationWithTheAlarmUnlessDoNotDisturb() {
        Context context = RuntimeEnvironment.getApplication();
        Uri alarm = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_pirate);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, alarm), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Phone phone = new Phone();
        Tag tag = new Tag("AA:BB:CC:00:22:01", 80, "SN1", "1.0", -50);
        phone.store(tag, "Keys", ComfortStatus.DISACTIVATED);
        phone.startWithTagsInRange(tag);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        tag.pressButton();
        Notification shown = shadowOf(notifications).getNotification("AA:BB:CC:00:22:01".hashCode());
        assertEquals("Keys is looking for you", shown.extras.getString(Notification.EXTRA_TEXT));
        // Robolectric also hands the write's broadcast, addressed to another package, to this app's
        // own receiver, which rings again: on a phone one player sounds.
        assertFalse(players.isEmpty());
        for (ShadowMediaPlayer player : players) {
            assertEquals(DataSource.toDataSource(context, alarm), player.getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
        // Each player is released once the sound has played, or at once when the sound fails to load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, alarm), new IOException("unreadable"));
        tag.pressButton();
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }

        notifications.cancelAll();
        players.clear();
        SettingPreference.getInstance().saveNotDisturbePreference(context, true);
        tag.pressButton();
        assertNotNull(shadowOf(notifications).getNotification("AA:BB:CC:00:22:01".hashCode()));
        assertTrue(players.isEmpty());

        // A press written with a response requested is answered, or the tag's write times out.
        ShadowBluetoothGattServer server = Shadow.extract(FiloManager.INSTANCE.getServer());
        server.notifyOnCharacteristicWriteRequest(tag.device, 2, tag.alertLevel, false, true, 0, new byte[] {2});
        assertEquals(1, server.getResponses().size());
    }
}
