/*
 * Runs the testEncryption checks on a newly signed-in user's stored tags and reads what they print
 * by capturing System.out. The expected line is built from getJSONSingolo on the first stored tag,
 * so the JSON the check opens must equal that tag's JSON. The second test only needs the checks to
 * return without throwing, for an empty tag list and for the crash check with no user signed in.
 */
package com.galdera.filo.test;

import android.app.Activity;
import android.app.Application;

import com.galdera.filo.Owner;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.ComfortStatus;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Job 30: the check seals the first stored tag's JSON in a sealed box and opens it back equal. */
@RunWith(PhoneRunner.class)
public class TestEncryptionTest {

    @Test
    public void sealsTheFirstTagAndOpensItBackEqual() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Owner.tag("AA:BB:CC:DD:30:01", Owner.signIn(), ConnectionState.DISCONNECTED, ComfortStatus.ACTIVATE);
        List<Filo> stored = Repository.getInstance(app).getFiloDeviceByUser();
        String json = Repository.getInstance(app).getJSONSingolo(stored.get(0)).toString();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures the console; the finally block restores it even if the check throws, so later
        // output prints normally.
        System.setOut(new PrintStream(printed, true));
        try {
            testEncryption.testEncryption(stored, app);
        } finally {
            System.setOut(console);
        }
        // The check prints whether the box has the expected size, what opening returned, and the opened JSON.
        assertTrue(printed.toString(), printed.toString().contains("DECRITTO BOB true 0 " + json));
    }

    @Test
    public void theChecksEndQuietlyForAUserWithNoTagsAndWithNoUser() {
        Owner.signIn();
        // An empty list gives the check no first tag to seal.
        testEncryption.testEncryption(new ArrayList<Filo>(), RuntimeEnvironment.getApplication());
        FirebaseAuth.getInstance().signOut();
        // The activity is built but never set up, and no user is signed in.
        testEncryption.testCrashLytics(Robolectric.buildActivity(Activity.class).get());
    }
}
