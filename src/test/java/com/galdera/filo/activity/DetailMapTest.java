/*
 * Robolectric tests of DetailActivity's map and last-seen area for a signed-in user's only tag,
 * with the Geocoding shadow answering a fixed address for the test coordinates. Each test saves a
 * Filo through Repository, opens the screen as the naming screen would, and gets the GoogleMap
 * from getMapAsync. It then checks the marker, the accuracy circle and its stroke colour, and the
 * last-seen address, time and colour. One test moves a Tag through connecting and dropping and
 * watches the colours and the ring icon follow. The other saves zero coordinates and time and
 * expects an empty world view. After each test, FiloManager's reconnect timer is cancelled.
 */
package com.galdera.filo.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.helper.MapHelper;
import com.galdera.filo.host.Geocoding;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.host.Tag;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: a tag's detail, its last position on the map, and its connection state. */
@RunWith(PhoneRunner.class)
@Config(shadows = Geocoding.class)
public class DetailMapTest {
    /**
     * Registered with Geocoding.place, so these coordinates resolve to "Via Dante" and "Milano".
     */
    private static final double LATITUDE = 45.4642, LONGITUDE = 9.1900;
    private Application app;

    @Before
    public void signedInUserWhoGaveLocation() {
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // frames follow the clock, as on a phone: the connecting spinner turns forever
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Screens.signIn("detail");
        Geocoding.place(LATITUDE, LONGITUDE, "Via Dante", "Milano");
    }

    @After
    public void stopReconnecting() {
        FiloManager.INSTANCE.getReconnectTimer().cancel(); // the reconnection cycle the test's start began
    }

    private static String text(DetailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Resolves a colour resource to its int value, for comparison with the circle stroke and the
     * text colours.
     */
    private int colour(int id) {
        return ContextCompat.getColor(app, id);
    }

    /** The user's only tag, stored as the app keeps it. */
    private Filo stored(String address, double latitude, double longitude, long seen) {
        // The accuracy of 40 becomes the circle radius checked later. The tag starts DISCONNECTED
        // and belongs to the user whose id FirebaseAuth returns after sign-in.
        Filo filo = new Filo();
        filo.setAddress(address);
        filo.setName("Keys");
        filo.setType(FiloType.FILOTAG);
        filo.setUserId(FirebaseAuth.getInstance().getUid());
        filo.setLatitude(latitude);
        filo.setLongitude(longitude);
        filo.setAccuracy(40);
        filo.setLastTimePosition(seen);
        filo.setState_connection(ConnectionState.DISCONNECTED);
        Repository.getInstance(app).saveValueAtSetup(filo);
        return filo;
    }

    /** Opened as the naming screen opens it for the user's only tag. */
    private DetailActivity open(Filo filo) {
        // The intent carries the Filo and PARENT_ACTIVITY naming SetupFiloNameCategory, and settle
        // runs the work the screen queued while starting.
        DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, new Intent(app, DetailActivity.class)
                .putExtra("FILO", filo).putExtra("PARENT_ACTIVITY", SetupFiloNameCategory.class.getName())).setup().get();
        Screens.settle();
        return screen;
    }

    private static GoogleMap map(DetailActivity screen) {
        // A one-element array lets the lambda pass the map out. Settle runs the pending callback,
        // and without it shown[0] would stay null.
        final GoogleMap[] shown = new GoogleMap[1];
        ((MapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(map -> shown[0] = map);
        Screens.settle();
        return shown[0];
    }

    @Test
    public void lastPositionOnTheMapWithAddressTimeAndTheTagsState() {
        Tag tag = new Tag("C0:FF:EE:15:00:01", 70, "SN15A", "1.0", -50);
        // Last seen 3 h 1 min ago (3 × 3,600,000 + 60,000 ms), which the screen shows as "3"
        // hours.
        Filo filo = stored(tag.device.getAddress(), LATITUDE, LONGITUDE, System.currentTimeMillis() - 3 * 3600000 - 60000);
        Screens.freshBluetoothManager();
        DetailActivity screen = open(filo);
        GoogleMap map = map(screen);

        assertEquals(1, map.markers.size());
        Marker marker = map.markers.get(0);
        assertEquals(LATITUDE, marker.position.latitude, 0);
        assertEquals(LONGITUDE, marker.position.longitude, 0);
        assertEquals(1, map.circles.size());
        Circle circle = map.circles.get(0);
        assertEquals(LATITUDE, circle.center.latitude, 0);
        assertEquals(LONGITUDE, circle.center.longitude, 0);
        assertEquals(40, circle.radius, 0);
        assertEquals(colour(R.color.gray707070), circle.strokeColor);
        assertEquals("Via Dante, Milano", text(screen, R.id.last_seen_address));
        assertEquals(app.getString(R.string.pref_time) + " 3 " + app.getString(R.string.hr), text(screen, R.id.detail_list_last_seen_time));
        assertEquals(app.getString(R.string.detail_list_last_seen), text(screen, R.id.press_address));
        // Disconnected, the time is red and the circle gray707070.
        assertEquals(colour(R.color.red), ((TextView) screen.findViewById(R.id.detail_list_last_seen_time)).getCurrentTextColor());

        // The service the screen starts reconnects the tag, which is in range; then it drops.
        Screens.runStartedServices(Screens.service());
        Screens.settle();
        // Once connected, the circle turns green_corner, the time turns gray878787 and the ring
        // icon can be clicked.
        assertEquals(colour(R.color.green_corner), map.circles.get(0).strokeColor);
        assertEquals(colour(R.color.gray878787), ((TextView) screen.findViewById(R.id.detail_list_last_seen_time)).getCurrentTextColor());
        assertTrue(screen.findViewById(R.id.ring_icon).isClickable());

        tag.goOutOfRange();
        Screens.settle();
        // After the drop, the colours return to the disconnected pair and the ring icon is no
        // longer clickable.
        assertEquals(colour(R.color.gray707070), map.circles.get(0).strokeColor);
        assertEquals(colour(R.color.red), ((TextView) screen.findViewById(R.id.detail_list_last_seen_time)).getCurrentTextColor());
        assertFalse(screen.findViewById(R.id.ring_icon).isClickable());
    }

    @Test
    public void aTagNeverLocatedShowsTheWorldWithoutAPinAndNoLastSeen() {
        ReflectionHelpers.setStaticField(MapHelper.class, "instance", null); // no map drawn yet in this process
        // Zero latitude, longitude and time stand for a tag with no recorded position.
        DetailActivity screen = open(stored("C0:FF:EE:15:00:02", 0, 0, 0));
        GoogleMap map = map(screen);
        map.onCameraIdleListener.onCameraIdle(); // the camera settles on the world view
        assertTrue(map.markers.isEmpty());
        assertTrue(map.circles.isEmpty());
        // The camera rests at zoom 1 with no pin and no circle.
        assertEquals(1, map.getCameraPosition().zoom, 0);
        // Both last-seen views are INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.last_seen_address).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.detail_list_last_seen_time).getVisibility());
    }
}
