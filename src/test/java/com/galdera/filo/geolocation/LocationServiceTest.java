/*
 * Checks that GPS fixes simulated through Robolectric's LocationManager shadow reach
 * CurrentPosition and the stored positions of tags. Each test creates MyService first, grants
 * fine-location permission, starts LocationService or its high-accuracy variant, and feeds one fix
 * at 45.07, 7.68 with 12 m accuracy. Only the tag in INITIALIZED state takes the fix; the
 * disconnected one keeps longitude 0. CurrentPosition and the high-accuracy variant keep static
 * instances, so tests clear them before relying on them.
 */
package com.galdera.filo.geolocation;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.galdera.filo.Owner;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyService;
import com.galdera.filo.service.constantValue.ComfortStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: the phone's fixes reach CurrentPosition and the last positions of the connected tags. */
@RunWith(PhoneRunner.class)
public class LocationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fixesReachCurrentPositionAndConnectedTagsOnly() {
        String uid = Owner.signIn();
        // The two tags differ only in connection state, so that state alone decides which one
        // takes the fix.
        Filo connected = Owner.tag("AA:BB:CC:DD:24:01", uid, ConnectionState.INITIALIZED, ComfortStatus.ACTIVATE);
        Filo away = Owner.tag("AA:BB:CC:DD:24:02", uid, ConnectionState.DISCONNECTED, ComfortStatus.ACTIVATE);
        // The screens start MyService, which hands the user's tags to the Bluetooth manager.
        Robolectric.buildService(MyService.class).create();
        // Permission is granted before the service starts, so the service can ask for updates when
        // started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);

        fix();
        // Runs what the fix posted to the main looper before the values are read.
        shadowOf(app.getMainLooper()).idle();

        assertEquals(45.07, CurrentPosition.getInstance(app).getPosition().getLatitude(), 1e-9);
        Repository repository = Repository.getInstance(app);
        assertEquals(7.68, repository.getFilo(connected.getAddress()).getLongitude(), 1e-9);
        assertEquals(12, repository.getFilo(connected.getAddress()).getAccuracy(), 1e-9);
        // The disconnected tag keeps the default longitude of 0.
        assertEquals(0, repository.getFilo(away.getAddress()).getLongitude(), 1e-9);
    }

    @Test
    public void aDestroyedServiceGetsNoMoreFixes() {
        Robolectric.buildService(MyService.class).create();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Destroyed right after starting, the service must take no more fixes.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1).destroy();
        // Clearing the static instance keeps a position left by another test from reaching this
        // check.
        CurrentPosition.instance = null;
        fix();
        shadowOf(app.getMainLooper()).idle();
        assertNull(CurrentPosition.getInstance(app).getPosition());
    }

    @Test
    public void theHighAccuracyVariantGetsItsFixOnAThreadWithoutLooperAndLeavesACallersLooperRunning() throws Exception {
        Robolectric.buildService(MyService.class).create();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Clearing the singleton makes getInstance build a new request on the thread that calls
        // it.
        ReflectionHelpers.setStaticField(LocationServiceHighAccuracyNew.class, "instance", null);
        CurrentPosition.instance = null;
        // A plain Thread has no Looper, so getInstance must not need one; join waits until it
        // returns.
        Thread worker = new Thread(() -> LocationServiceHighAccuracyNew.getInstance(app));
        worker.start();
        worker.join();
        fix();
        assertTrue(closedAfterItsFix());
        assertEquals(45.07, CurrentPosition.getInstance(app).getPosition().getLatitude(), 1e-9);

        // The second call comes from a thread with its own looper, which the variant must leave
        // running.
        HandlerThread caller = new HandlerThread("caller");
        caller.start();
        Handler callerHandler = new Handler(caller.getLooper());
        callerHandler.post(() -> LocationServiceHighAccuracyNew.getInstance(app));
        // Runs the posted getInstance call on the caller's thread.
        shadowOf(caller.getLooper()).idle();
        fix();
        assertTrue(closedAfterItsFix());
        // Handler.post returns false once its looper has quit, so true shows the caller's looper
        // still runs.
        assertTrue(callerHandler.post(() -> { })); // the caller's looper still runs
        caller.quit();
    }

    /** A fix 12 m accurate at 45.07, 7.68, as the phone's GPS gives it. */
    private void fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.07);
        fix.setLongitude(7.68);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Whether the high-accuracy request, whose fixes arrive on another thread, closes within 5 s. */
    private static boolean closedAfterItsFix() throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, for about 5 s in all, until the static instance is
        // cleared after the fix.
        for (int i = 0; i < 100 && ReflectionHelpers.getStaticField(LocationServiceHighAccuracyNew.class, "instance") != null; i++) {
            Thread.sleep(50);
        }
        return ReflectionHelpers.getStaticField(LocationServiceHighAccuracyNew.class, "instance") == null;
    }
}
