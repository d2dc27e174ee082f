package com.galdera.filo.library.ble;

import android.content.Intent;

import com.galdera.filo.host.NewProcess;
import com.galdera.filo.host.Tag;
import com.galdera.filo.library.ManagerBTInterface;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyService;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The phone side of the Bluetooth tests: a signed-in user and MyService as the system runs it (one
 * instance, bound by screens and started with ServiceAction intents). FiloManager is one object for
 * the process, so a new phone clears what an earlier test left in it.
 */
class Phone {
    final String uid;
    final String key;
    private final ServiceController<MyService> service = Robolectric.buildService(MyService.class);

    Phone() {
        NewProcess.bluetoothManager();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        ShadowLooper.idleMainLooper();
        uid = FirebaseAuth.getInstance().getUid();
        key = "F" + uid.substring(uid.length() - 3);
        service.create();
    }

    ManagerBTInterface bind() {
        return ManagerBTInterface.Stub.asInterface(service.get().onBind(new Intent(RuntimeEnvironment.getApplication(), MyService.class)));
    }

    void start(String action, Filo filo) {
        service.withIntent(new Intent(RuntimeEnvironment.getApplication(), MyService.class).setAction(action).putExtra("FILO", filo)).startCommand(0, 1);
    }

    /** The tag as stored once paired and named (ConnectFilo, SetupFiloNameCategory). */
    Filo store(Tag tag, String name, int comfort) {
        Filo filo = new Filo();
        filo.setAddress(tag.device.getAddress());
        filo.setUserId(uid);
        filo.setType(FiloType.FILOTAG);
        filo.setOwner(key);
        filo.setName(name);
        filo.setComfortActivated(comfort);
        repository().saveValueAtSetup(filo);
        return filo;
    }

    /** The app starts with the stored tags in range: it connects to them. */
    void startWithTagsInRange(Tag... tags) {
        start(ServiceAction.START, null);
        for (Tag tag : tags) waitFor(() -> FiloManager.INSTANCE.getSound().containsKey(tag.device.getAddress()));
    }

    static Repository repository() {
        return Repository.getInstance(RuntimeEnvironment.getApplication());
    }

    /** GATT work runs on coroutine threads and comes back on the main looper: wait for it, a short while. */
    static void waitFor(BooleanSupplier done) {
        assertTrue(idle(done, 150));
    }

    /** Lets what is under way finish, for checks that something does not happen. */
    static void settle() {
        idle(() -> false, 25);
    }

    private static boolean idle(BooleanSupplier done, int rounds) {
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }
}
