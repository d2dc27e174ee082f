/*
 * Runs pairing end to end through the bound service. scan() binds MyService, registers the
 * anonymous PairCallback and starts SCAN_FILOTAG; a simulated Tag then advertises, and the test
 * waits for the GATT work with Phone.waitFor or Phone.settle. The callback records every event as
 * a string in the list `heard`. On the first success it also saves a Filo built from the FiloBT
 * and the phone's uid, so the repository assertions read what the screen stored. The last test
 * calls FiloManager.scan10second directly, with no service.
 */
package com.galdera.filo.library.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.IBinder;

import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.host.Tag;
import com.galdera.filo.library.ManagerBTInterface;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.library.callback.PairCallback;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.model.Filo;
import com.galdera.filo.service.constantValue.FiloType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12 (core): a scan for FILO-TAG finds the tag, connects, claims it with the user's key, and the screen stores it. */
@RunWith(PhoneRunner.class)
public class PairingTest {

    /** What the screen hears, with the tag's state then; like ConnectFilo it stores the first success. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Events are recorded as "success <address> <type> <owner> <state>" or "failure <error>
     * <address>". The tests compare whole strings, so a change to this format must be made in the
     * assertions too.
     */
    private final PairCallback screen = new PairCallback() {
        @Override
        public void onPairingSuccess(FiloBT bt) {
            // This is computed before the add, so only a success that arrives while `heard` is
            // empty is saved. Clearing `heard` makes the next success be saved again.
            boolean first = heard.isEmpty();
            heard.add("success " + bt.getAddress() + " " + bt.getType() + " " + bt.getOwner() + " " + bt.getState_connection());
            if (!first) return;
            Filo filo = new Filo();
            filo.setAddress(bt.getAddress());
            filo.setType(bt.getType());
            filo.setOwner(bt.getOwner());
            filo.setState_connection(bt.getState_connection());
            // `phone` is read only when a success arrives, which happens after setUp has assigned
            // it.
            filo.setUserId(phone.uid);
            Phone.repository().saveValueAtSetup(filo);
        }

        @Override
        public void onPairingFailure(String error, String address) {
            heard.add("failure " + error + " " + address);
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };
    private Phone phone;

    @Before
    public void setUp() {
        // Each test builds a new Phone, which signs in a new user and creates a fresh MyService.
        phone = new Phone();
    }

    /** ConnectFiloTagActivity's button: bind for the callback, start the scan. */
    private void scan() throws Exception {
        // The callback is registered before the scan starts, so a result that comes early is still
        // heard.
        ManagerBTInterface manager = phone.bind();
        manager.registerPairCallback(screen);
        phone.start(ServiceAction.SCAN_FILOTAG, null);
    }

    @Test
    public void scanFindsTheTagAndClaimsItWithTheUsersKey() throws Exception {
        Tag tag = new Tag("AA:BB:CC:00:12:01", 80, "SN1", "1.0", -50);
        scan();
        // Lets the scan run with no tag advertising, so the empty check below shows that nothing
        // is reported without a tag.
        Phone.settle();
        assertTrue("no tag in range, no success", heard.isEmpty());

        tag.advertise();
        // The phone's key is "F" plus the last three characters of the uid; a uid ending "x7Q"
        // gives "Fx7Q". The wait ends once the tag's key characteristic holds those bytes.
        Phone.waitFor(() -> phone.key.equals(new String(tag.key.getValue(), StandardCharsets.UTF_8)));
        // The success is reported while the tag is CONNECTED, before the stored state moves on.
        assertEquals("success AA:BB:CC:00:12:01 " + FiloType.FILOTAG + " " + phone.key + " " + ConnectionState.CONNECTED, heard.get(0));
        // The stored record reaches INITIALIZED only after later GATT work comes back, so it is
        // waited for.
        Phone.waitFor(() -> Phone.repository().getFilo("AA:BB:CC:00:12:01").getState_connection() == ConnectionState.INITIALIZED);
        assertEquals(phone.key, Phone.repository().getFiloByUser("AA:BB:CC:00:12:01").getOwner());
    }

    @Test
    public void aTagClaimedByAnotherUserIsRefusedAndOneWithTheUsersOwnKeyIsTaken() throws Exception {
        Tag claimed = new Tag("AA:BB:CC:00:12:02", 80, "SN2", "1.0", -50);
        // The tag already holds another owner's key, "FZZZ", before it advertises.
        claimed.key.setValue("FZZZ".getBytes(StandardCharsets.UTF_8));
        scan();
        claimed.advertise();
        // A tag with a foreign key is reported with the error "NOK".
        Phone.waitFor(() -> heard.contains("failure NOK AA:BB:CC:00:12:02"));
        Phone.settle();
        // The foreign key must still be on the tag, so refusing did not overwrite it.
        assertEquals("FZZZ", new String(claimed.key.getValue(), StandardCharsets.UTF_8));
        assertFalse(heard.contains("success AA:BB:CC:00:12:02 " + FiloType.FILOTAG + " " + phone.key + " " + ConnectionState.INITIALIZED));

        // Clearing also lets the callback's first-success branch run again for the next tag.
        heard.clear();
        Tag own = new Tag("AA:BB:CC:00:12:03", 80, "SN3", "1.0", -50);
        own.key.setValue(phone.key.getBytes(StandardCharsets.UTF_8));
        scan();
        own.advertise();
        // A tag that already holds this user's key is reported as a success in the INITIALIZED
        // state.
        Phone.waitFor(() -> heard.contains("success AA:BB:CC:00:12:03 " + FiloType.FILOTAG + " " + phone.key + " " + ConnectionState.INITIALIZED));
        // The whole list is the assertion message, so a failure shows every event heard.
        assertFalse(heard.toString(), heard.toString().contains("failure"));
    }

    /** FiloManager.scan10second: the tag at the address is queued once for connecting and the scan stops. */
    @Test
    public void aScanForAnAddressQueuesTheTagOnceAndStops() {
        Tag tag = new Tag("AA:BB:CC:00:12:04", 80, "SN4", "1.0", -50);
        // Called on the singleton directly, with no binding and no screen callback.
        FiloManager.INSTANCE.scan10second("AA:BB:CC:00:12:04");
        tag.advertise();
        // A second advertisement from the same tag must not queue it twice.
        tag.advertise();
        assertEquals(1, FiloManager.INSTANCE.getDevicesConnecting().size());
        BluetoothManager bluetooth = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        // The shadow scanner keeps the active scan callbacks; an empty set means the scan was
        // stopped after the match.
        ShadowBluetoothLeScanner scanner = Shadow.extract(bluetooth.getAdapter().getBluetoothLeScanner());
        assertTrue(scanner.getScanCallbacks().isEmpty());
    }
}
