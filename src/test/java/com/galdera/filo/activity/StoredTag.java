package com.galdera.filo.activity;

import android.app.Application;
import android.content.Intent;

import com.galdera.filo.ProjectConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.UserUtility;
import com.galdera.filo.host.NewProcess;
import com.galdera.filo.host.Tag;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyService;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Setup shared by the tag screens' tests: a signed-in user with one tag stored as pairing stores a
 * FILO-TAG, the tag itself in range, and the services the screens start run as the system runs them.
 */
final class StoredTag {
    private static int users;
    private static ServiceController<MyService> service;
    static Tag tag;

    static Filo store(String name) {
        Application app = RuntimeEnvironment.getApplication();
        // Frames come as the clock moves, not all at once: the screens' endless spinners and
        // ripples would otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // A new process: the Bluetooth manager starts again, on this test's phone, without the
        // links, queues and timers (reconnection watchdog and cycle, RSSI reads) of an earlier test.
        service = null;
        NewProcess.bluetoothManager();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("user" + (++users) + "@example.com", "secret1");
        ShadowLooper.idleMainLooper();
        tag = new Tag("AA:BB:CC:DD:EE:" + (10 + users), 85, "SN0123456789", "v0.3.1", -65);
        Filo filo = new Filo();
        filo.setAddress(tag.device.getAddress());
        filo.setName(name);
        filo.setCategory(3);
        filo.setType(FiloType.FILOTAG);
        filo.setOwner(new UserUtility(app).getKey());
        filo.setState_connection(ConnectionState.DISCONNECTED);
        filo.setActivateTime(System.currentTimeMillis());
        filo.setUserId(FirebaseAuth.getInstance().getUid());
        Repository.getInstance(app).saveValueAtSetup(filo);
        return filo;
    }

    /** The detail screen as the splash opens it for a user with one tag, once the tag is connected. */
    static DetailActivity detail() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class)
                .putExtra("PARENT_ACTIVITY", SplashScreenActivity.class.getName());
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        serve();
        return activity;
    }

    /** The tag's settings, opened from the detail screen's menu. */
    static DetailSettings settings(DetailActivity detail) {
        shadowOf(detail).clickMenuItem(R.id.action_settings);
        DetailSettings settings = Robolectric.buildActivity(DetailSettings.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        serve();
        return settings;
    }

    /** Runs the service intents the screens started, on one MyService, and lets the tag answer. */
    static void serve() {
        for (int i = 0; i < 20; i++) {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(MyService.class, intent).create();
                service.withIntent(intent).startCommand(0, 0);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what is due, past the next frame (a paused frame holds back what a view's change queued after it). */
    static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** A field of the tag's copy in the cloud. */
    static Object cloud(String field) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(ProjectConfiguration.repositoryFiloType)
                .child(FirebaseAuth.getInstance().getUid()).child(ProjectConfiguration.refDevice)
                .child(tag.device.getAddress()).child(field).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    static Filo stored() {
        return Repository.getInstance(RuntimeEnvironment.getApplication()).getFilo(tag.device.getAddress());
    }
}
