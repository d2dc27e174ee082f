package com.galdera.filo.library.ble;

import android.os.IBinder;

import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.host.Tag;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.callback.ReadCallback;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.model.Filo;
import com.galdera.filo.service.constantValue.ComfortStatus;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** Job 17: DetailSettings' ReadCallback gets the battery, firmware, serial and signal read from the tag. */
@RunWith(PhoneRunner.class)
public class TagInfoTest {

    @Test
    public void readsReachTheScreenWithTheTagsValues() throws Exception {
        Phone phone = new Phone();
        Tag tag = new Tag("AA:BB:CC:00:17:01", 80, "SN1", "1.0", -55);
        Filo filo = phone.store(tag, "Keys", ComfortStatus.DISACTIVATED);
        final Map<String, FiloBT> read = new ConcurrentHashMap<>();
        phone.bind().registerReadCallback(new ReadCallback() {
            @Override
            public void result(FiloBT bt, String type, boolean success) {
                if (success && bt.getAddress().equals(filo.getAddress())) read.put(type, bt);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
        // The serial is read once the key is written on connecting; DetailSettings asks for the
        // battery (the firmware follows) and for the signal.
        phone.startWithTagsInRange(tag);
        phone.start(ServiceAction.READ_BATTERY, filo);
        phone.start(ServiceAction.READ_RSSI, filo);
        Phone.waitFor(() -> read.keySet().containsAll(java.util.Arrays.asList("SERIAL_NUMBER", "BATTERY", "FW", "RSSI")));
        // Asked again (the screen binds again), one poll runs and STOP_RSSI ends it.
        Timer first = FiloManager.INSTANCE.getTimerReadRssi();
        phone.start(ServiceAction.READ_RSSI, filo);
        phone.start(ServiceAction.STOP_RSSI, filo);
        assertThrows(IllegalStateException.class, () -> first.schedule(new TimerTask() { public void run() { } }, 0));

        assertEquals("534E31", read.get("SERIAL_NUMBER").getSerial_number()); // the bytes of "SN1", in hex
        assertEquals(80, read.get("BATTERY").getBattery_level());
        assertEquals("1.0", read.get("FW").getFirmware_version());
        assertEquals(-55, read.get("RSSI").getRssi());
    }
}
