package com.galdera.filo.library.ble;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.galdera.filo.geolocation.CurrentPosition;
import com.galdera.filo.geolocation.LocationServiceHighAccuracy;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.host.Tag;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.FirebaseRepository;
import com.galdera.filo.service.constantValue.ComfortStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21 (core): a tag that drops is stored DISCONNECTED at the phone's last position, or its next fix, and its comfort zone alerts after the delay. */
@RunWith(PhoneRunner.class)
public class SeparationAlertTest {

    @Test
    public void droppedTagsKeepTheirPlaceAndOnlyTheOneWithComfortZoneOnAlerts() {
        Phone phone = new Phone();
        Tag keys = new Tag("AA:BB:CC:00:21:01", 80, "SN1", "1.0", -50);
        Tag bag = new Tag("AA:BB:CC:00:21:02", 80, "SN2", "1.0", -50);
        phone.store(keys, "Keys", ComfortStatus.ACTIVATE);
        phone.store(bag, "Bag", ComfortStatus.DISACTIVATED);
        phone.startWithTagsInRange(keys, bag);
        // A screen starts the service again: the manager reloads the tags, now stored as connected.
        phone.start(null, null);
        // The phone's latest fix, as LocationService keeps it.
        Location fix = new Location("gps");
        fix.setLatitude(45.46);
        fix.setLongitude(9.19);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        CurrentPosition.getInstance(RuntimeEnvironment.getApplication()).setPosition(fix);

        keys.goOutOfRange();
        bag.goOutOfRange();
        Phone.settle();
        for (Tag tag : new Tag[] {keys, bag}) {
            Filo stored = Phone.repository().getFilo(tag.device.getAddress());
            assertEquals(ConnectionState.DISCONNECTED, stored.getState_connection());
            assertEquals(45.46, stored.getLatitude(), 1e-9);
            assertEquals(9.19, stored.getLongitude(), 1e-9);
        }

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(0, shadowOf(notifications).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the comfort-zone delay, 20 s when none is configured
        Notification alert = shadowOf(notifications).getNotification("AA:BB:CC:00:21:01".hashCode());
        assertEquals("Keys is still out of range", alert.extras.getString(Notification.EXTRA_TITLE));
        assertNull(shadowOf(notifications).getNotification("AA:BB:CC:00:21:02".hashCode()));
    }

    @Test
    public void aTagConnectedBeforeLocationWasAllowedGetsAPlaceWhenItDrops() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: no fix and no high-accuracy request yet.
        CurrentPosition.instance = null;
        ReflectionHelpers.setStaticField(LocationServiceHighAccuracy.class, "instance", null);
        Phone phone = new Phone();
        Tag keys = new Tag("AA:BB:CC:00:21:03", 80, "SN3", "1.0", -50);
        phone.store(keys, "Keys", ComfortStatus.DISACTIVATED);
        // The tag connects while location is not allowed yet: its fix can't be asked for.
        phone.startWithTagsInRange(keys);
        Phone.settle();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        keys.goOutOfRange();
        Phone.settle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.07);
        fix.setLongitude(7.68);
        fix.setAccuracy(12);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Phone.settle();
        Filo stored = Phone.repository().getFilo(keys.device.getAddress());
        assertEquals(ConnectionState.DISCONNECTED, stored.getState_connection());
        assertEquals(45.07, stored.getLatitude(), 1e-9);
    }

    /** Logged out while a tag is connected: with nobody signed in it has no record, and it still drops and waits to reconnect. */
    @Test
    public void aTagThatDropsAfterLogOutWaitsToReconnect() {
        Phone phone = new Phone();
        Tag keys = new Tag("AA:BB:CC:00:21:04", 80, "SN4", "1.0", -50);
        phone.store(keys, "Keys", ComfortStatus.DISACTIVATED);
        phone.startWithTagsInRange(keys);
        FirebaseRepository.getInstance().signOut();

        keys.goOutOfRange();
        Phone.settle();
        assertTrue(FiloManager.INSTANCE.containsDevice(FiloManager.INSTANCE.getDevicesDisconnected(), keys.device));
    }

    @Test
    public void aFixQueuedForAClosedRequestLeavesTheNextRequestInPlace() {
        Application app = RuntimeEnvironment.getApplication();
        new Phone();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ReflectionHelpers.setStaticField(LocationServiceHighAccuracy.class, "instance", null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAccuracy(12);
        LocationServiceHighAccuracy first = LocationServiceHighAccuracy.getInstance(app);
        first.onLocationChanged(fix); // accurate enough: the request closes
        LocationServiceHighAccuracy next = LocationServiceHighAccuracy.getInstance(app);
        first.onLocationChanged(fix); // a fix the first request had already queued
        assertSame(next, LocationServiceHighAccuracy.getInstance(app));
    }
}
