/*
 * Checks ringing through MyService start intents. Each test stores a tag with its comfort zone
 * off, then starts the service and waits for the tag's address in FiloManager's sound map, which
 * Phone uses as the sign that the tag is connected. The first test registers a WriteCallback that
 * records "address success firstByte", and checks the tag's alert level and those records in
 * order. The second sends the ring intent with no callback registered. The third calls
 * GattConnectionCallback.onCharacteristicWrite directly and watches for the address to come back
 * into the sound map.
 */
package com.galdera.filo.library.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.IBinder;

import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.host.Tag;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.ble_connection.GattConnection;
import com.galdera.filo.library.ble.ble_connection.GattConnectionCallback;
import com.galdera.filo.library.callback.WriteCallback;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.model.Filo;
import com.galdera.filo.service.constantValue.ComfortStatus;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;

/** Job 16: DetailActivity's ring button starts MyService with RINGING / STOP_RINGING; the tag's Alert Level gets 0x02 / 0x00. */
@RunWith(PhoneRunner.class)
public class RingTest {

    @Test
    public void ringWritesTwoAndStopWritesZeroAndTheScreenHearsTheResult() throws Exception {
        Phone phone = new Phone();
        Tag tag = new Tag("AA:BB:CC:00:16:01", 80, "SN1", "1.0", -50);
        // The returned Filo is sent as the intent's "FILO" extra, which tells the service which
        // tag to ring.
        Filo filo = phone.store(tag, "Keys", ComfortStatus.DISACTIVATED);
        phone.startWithTagsInRange(tag);
        final List<String> written = new CopyOnWriteArrayList<>();
        phone.bind().registerWriteCallback(new WriteCallback() {
            @Override
            public void result(FiloBT bt, boolean success, byte[] bytes) {
                // Only the first written byte is kept: 2 for RINGING, 0 for STOP_RINGING.
                written.add(bt.getAddress() + " " + success + " " + bytes[0]);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });

        phone.start(ServiceAction.RINGING, filo);
        // The write result comes back on the main looper after coroutine work, so it is waited for
        // before the tag is checked.
        Phone.waitFor(() -> written.size() == 1);
        assertEquals(2, tag.alertLevel());
        assertEquals("AA:BB:CC:00:16:01 true 2", written.get(0));

        phone.start(ServiceAction.STOP_RINGING, filo);
        Phone.waitFor(() -> written.size() == 2);
        assertEquals(0, tag.alertLevel());
        assertEquals("AA:BB:CC:00:16:01 true 0", written.get(1));
    }

    /** The watch rings through the same intent while no screen has a WriteCallback. */
    @Test
    public void aRingWithNoScreenOpenStillReachesTheTag() {
        Phone phone = new Phone();
        Tag tag = new Tag("AA:BB:CC:00:16:02", 80, "SN1", "1.0", -50);
        Filo filo = phone.store(tag, "Keys", ComfortStatus.DISACTIVATED);
        phone.startWithTagsInRange(tag);

        phone.start(ServiceAction.RINGING, filo);
        Phone.waitFor(() -> tag.alertLevel() == 2);
        // Lets the remaining work run with no WriteCallback registered; the test passes as long as
        // nothing throws.
        Phone.settle();
    }

    /** A successful write that comes back with no value sends the tag through discovery again. */
    @Test
    public void aWriteWithNoValueRediscoversTheTag() {
        Phone phone = new Phone();
        Tag tag = new Tag("AA:BB:CC:00:16:03", 80, "SN1", "1.0", -50);
        phone.store(tag, "Keys", ComfortStatus.DISACTIVATED);
        phone.startWithTagsInRange(tag);
        // The connected map is keyed by BluetoothDevice and gives the live GATT handle for the
        // call below.
        BluetoothGatt gatt = FiloManager.INSTANCE.getDevicesConnected().get(tag.device);
        // With the sound map emptied, the address can reappear only if discovery runs again.
        FiloManager.INSTANCE.getSound().clear();

        // The characteristic is freshly built with no value set, so this is a successful write
        // that carries no value.
        new GattConnectionCallback(new GattConnection(tag.device))
                .onCharacteristicWrite(gatt, new BluetoothGattCharacteristic(Tag.ALERT_LEVEL, 0, 0), BluetoothGatt.GATT_SUCCESS);
        Phone.waitFor(() -> FiloManager.INSTANCE.getSound().containsKey(tag.device.getAddress()));
    }
}
