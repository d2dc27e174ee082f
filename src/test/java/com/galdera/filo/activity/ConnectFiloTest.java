/*
 * Pairs tags through ConnectFilo and its subclass ConnectFiloTagActivity, with MyService run
 * through a ServiceController. The devices are Tag objects that advertise on demand. Each test
 * signs a user in and opens a screen, then presses the range button or turns Bluetooth on. It runs
 * the services the screen started and only then has a tag advertise. A success ends with
 * SetupFiloNameCategory opened with the paired Filo and the tag stored for the user. Failures come
 * from the shadow bond result and the system bond broadcast, or from the screen's not-found timer.
 * They end in error dialogs whose Retry scans again.
 */
package com.galdera.filo.activity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.UserUtility;
import com.galdera.filo.activity.utility.dialog.ErrorContactSupport;
import com.galdera.filo.activity.utility.dialog.ErrorNotFound;
import com.galdera.filo.activity.utility.dialog.ErrorPairing;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.host.Tag;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyService;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: pairing a tag from ConnectFilo / ConnectFiloTagActivity, with its error dialogs. */
@RunWith(PhoneRunner.class)
public class ConnectFiloTest {
    private Application app;
    private ServiceController<MyService> service;
    private ActivityController<? extends ConnectFilo> controller;

    @Before
    public void signedInUser() {
        // Each test gets a signed-in user and a MyService controller; the intents a screen starts
        // are later run through that controller by runStartedServices().
        app = RuntimeEnvironment.getApplication();
        Screens.signIn("pair");
        service = Screens.service();
    }

    @After
    public void leaveScreen() {
        if (controller != null) controller.pause(); // cancels the not-found timer
    }

    /** The tag stand-in as a FILO, the kind that is found by that name and bonds; accepting or not. */
    private static Tag filo(String address, boolean acceptsBond) {
        // The serial number is built from the address from index 12 on: for C0:FF:EE:12:00:01 that
        // is 00:01, giving SN00:01. setCreatedBond decides whether the shadow device's createBond
        // succeeds, so passing false drives the refused-bond test.
        Tag tag = new Tag(address, 80, "SN" + address.substring(12), "1.0", -50);
        ShadowBluetoothDevice device = Shadow.extract(tag.device);
        device.setName("FILO");
        device.setCreatedBond(acceptsBond);
        return tag;
    }

    private ConnectFilo open(Class<? extends ConnectFilo> screen) {
        controller = Robolectric.buildActivity(screen).setup();
        ShadowLooper.idleMainLooper(); // MyService bound: the pair callback is registered
        return controller.get();
    }

    /**
     * Every test calls this between the button press or Bluetooth broadcast and tag.advertise().
     * The service has then acted on what the screen started before the tag is seen.
     */
    private void runStartedServices() {
        Screens.runStartedServices(service);
        ShadowLooper.idleMainLooper();
    }

    /** The system's report of how the bond the app asked for ended. */
    private void bondEnded(Tag tag) {
        // The new bond state is read from the device itself, so the same helper reports success or
        // refusal depending on what filo() set. BOND_BONDING as the previous state matches a bond
        // that was in progress.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, tag.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, tag.device.getBondState())
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles first so a pending dialog transaction has been committed. ErrorNotFound and
     * ErrorPairing are both shown under PAIRING_FAILURE, so callers tell them apart by class.
     */
    private static Fragment dialog(ConnectFilo screen, String tag) {
        ShadowLooper.idleMainLooper();
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Retry sits inside the dialog's own view; idling afterwards runs what the click posted before
     * the test runs the started services again.
     */
    private static void retry(Fragment dialog) {
        dialog.getView().findViewById(R.id.button_retry).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The naming screen opens with the paired tag, and this one closes. */
    private static Filo opensNaming(ConnectFilo screen, Tag tag) {
        // Reads the next started activity, so it must be called once for each pairing. The Filo in
        // the FILO extra has to carry the device's address.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetupFiloNameCategory.class.getName(), next.getComponent().getClassName());
        Filo paired = next.getParcelableExtra("FILO");
        assertEquals(tag.device.getAddress(), paired.getAddress());
        assertTrue(screen.isFinishing());
        return paired;
    }

    @Test
    public void filoInRangeIsBondedConnectedStoredAndNamedNext() throws InterruptedException {
        Tag tag = filo("C0:FF:EE:12:00:01", true);
        ConnectFilo screen = open(ConnectFilo.class);
        screen.findViewById(R.id.button_filorang).performClick();
        runStartedServices();
        tag.advertise();
        // The bond state is already BONDED when advertise() returns, so the scan found the device
        // and createBond ran during that call.
        assertEquals(BluetoothDevice.BOND_BONDED, tag.device.getBondState());
        bondEnded(tag);
        // The link is made off the main thread; its callbacks come back on it.
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        Filo paired = opensNaming(screen, tag);
        // A FILO is paired as FiloType.FILO in state INITIALIZED and stored under the uid of the
        // signed-in user.
        assertEquals(FiloType.FILO, paired.getType());
        assertEquals(ConnectionState.INITIALIZED, paired.getState_connection());
        Filo stored = Repository.getInstance(app).getFiloByUser(tag.device.getAddress());
        assertNotNull(stored);
        assertEquals(FirebaseAuth.getInstance().getUid(), stored.getUserId());
    }

    @Test
    public void theTagScreenPairsAFiloTagFoundByItsName() {
        // No device name or bond result is set and no bond broadcast is sent, yet the tag screen
        // still pairs. Its owner is expected to be the key that UserUtility holds.
        Tag tag = new Tag("C0:FF:EE:12:00:02", 90, "SN12B", "1.0", -50);
        ConnectFilo screen = open(ConnectFiloTagActivity.class);
        screen.findViewById(R.id.button_filorang).performClick();
        runStartedServices();
        tag.advertise();

        Filo paired = opensNaming(screen, tag);
        assertEquals(FiloType.FILOTAG, paired.getType());
        assertEquals(new UserUtility(app).getKey(), paired.getOwner());
        assertNotNull(Repository.getInstance(app).getFiloByUser(tag.device.getAddress()));
    }

    @Test
    public void noTagShowsNotFoundAfterTheTimerAndRetryScansAgain() throws InterruptedException {
        Tag tag = new Tag("C0:FF:EE:12:00:03", 80, "SN12C", "1.0", -50);
        ConnectFilo screen = open(ConnectFiloTagActivity.class);
        screen.findViewById(R.id.button_filorang).performClick();
        runStartedServices();
        // The extra 500 ms past the 30 s gives the timer time to have fired before the dialog is
        // looked up.
        Thread.sleep(30500); // the screen's 30 s timer
        Fragment notFound = dialog(screen, "PAIRING_FAILURE");
        assertTrue(notFound instanceof ErrorNotFound);

        // After Retry, a tag that advertises pairs on the same screen.
        retry(notFound);
        runStartedServices();
        tag.advertise();
        opensNaming(screen, tag);
    }

    @Test
    public void refusedBondShowsPairingErrorRetryScansAndAFailureAgainSendsToSupport() {
        Tag tag = filo("C0:FF:EE:12:00:04", false);
        ConnectFilo screen = open(ConnectFilo.class);
        screen.findViewById(R.id.button_filorang).performClick();
        runStartedServices();
        tag.advertise();
        bondEnded(tag);
        // The first refused bond shows ErrorPairing. After Retry, a second refusal shows
        // ErrorContactSupport under its own tag, so the screen keeps count of failures across a
        // retry.
        Fragment failure = dialog(screen, "PAIRING_FAILURE");
        assertTrue(failure instanceof ErrorPairing);

        retry(failure);
        runStartedServices();
        tag.advertise();
        bondEnded(tag);
        assertTrue(dialog(screen, "CONTACT_SUPPORT_FAILURE_PAIRING") instanceof ErrorContactSupport);
    }

    @Test
    public void bluetoothTurnedOnOnTheScreenScansAndPairsWithoutTheButton() {
        Tag tag = new Tag("C0:FF:EE:12:00:05", 80, "SN12E", "1.0", -50);
        // Bluetooth is off when the screen opens. The STATE_ON broadcast alone starts the scan,
        // with no click on button_filorang.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectFilo screen = open(ConnectFiloTagActivity.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        runStartedServices();
        tag.advertise();
        opensNaming(screen, tag);
    }

    @Test
    public void aScreenLeftAndReturnedToStillPairs() {
        Tag tag = new Tag("C0:FF:EE:12:00:06", 80, "SN12F", "1.0", -50);
        ConnectFilo screen = open(ConnectFiloTagActivity.class);
        // The screen goes through a full pause-to-resume cycle before the button is pressed;
        // pairing must still complete afterwards.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.button_filorang).performClick();
        runStartedServices();
        tag.advertise();
        opensNaming(screen, tag);
    }
}
