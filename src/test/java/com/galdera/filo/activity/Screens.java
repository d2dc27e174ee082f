package com.galdera.filo.activity;

import android.content.Intent;

import com.galdera.filo.host.NewProcess;
import com.galdera.filo.service.MyService;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: a signed-in user, the app's Bluetooth manager as a new process has it, MyService. */
final class Screens {
    private Screens() {
    }

    /** A new account, signed in: the user pairing tags is signed in. */
    static void signIn(String name) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(name + System.nanoTime() + "@example.com", "secret1");
    }

    /** Not started yet and with no tags queued, as in a new app process. */
    static void freshBluetoothManager() {
        NewProcess.bluetoothManager();
    }

    static ServiceController<MyService> service() {
        return Robolectric.buildService(MyService.class).create();
    }

    /** Hands what the app started to MyService, as the system does. */
    static void runStartedServices(ServiceController<MyService> service) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (MyService.class.getName().equals(intent.getComponent().getClassName()))
                service.withIntent(intent).startCommand(0, 1);
    }

    /** Lets a few frames' time pass: what was posted in it runs, and the frames are drawn. */
    static void settle() {
        for (int frame = 0; frame < 5; frame++) ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
    }
}
