/*
 * Robolectric tests of ListActivity for a signed-in user. Rows are built by calling the adapter's
 * getView directly, and a tag's state is read from the tint on its category icon. Tags are saved
 * through Repository before the list opens. Running the service the list starts connects the one
 * simulated Tag, and dropping that Tag turns its row back to the disconnected look. A row click
 * must open DetailActivity with the tag and the list size. The last test checks that a connecting
 * row's spinner stops after a single turn once the row is dropped. After each test, FiloManager's
 * reconnect timer is cancelled.
 */
package com.galdera.filo.activity;

import android.app.Application;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.host.Geocoding;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.host.Tag;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: the list of the user's tags, its rows following the tags' state. */
@RunWith(PhoneRunner.class)
@Config(shadows = Geocoding.class)
public class ListActivityTest {
    private Application app;

    @Before
    public void signedInUserWithAPlaceOnTheMap() {
        app = RuntimeEnvironment.getApplication();
        ShadowChoreographer.setPaused(true); // frames follow the clock, as on a phone: a row's spinner turns forever
        Screens.signIn("list");
        // Only these coordinates resolve to an address, and only the first row's address is
        // checked.
        Geocoding.place(45.4601, 9.19, "Via Roma", "Milano");
    }

    @After
    public void stopReconnecting() {
        FiloManager.INSTANCE.getReconnectTimer().cancel(); // the reconnection cycle the test's start began
    }

    /**
     * Every saved tag shares longitude 9.19 and accuracy 20, differs in address, name, latitude
     * and last-seen time, and starts DISCONNECTED.
     */
    private void stored(String address, String name, double latitude, long seen) {
        Filo filo = new Filo();
        filo.setAddress(address);
        filo.setName(name);
        filo.setType(FiloType.FILOTAG);
        filo.setUserId(FirebaseAuth.getInstance().getUid());
        filo.setLatitude(latitude);
        filo.setLongitude(9.19);
        filo.setAccuracy(20);
        filo.setLastTimePosition(seen);
        filo.setState_connection(ConnectionState.DISCONNECTED);
        Repository.getInstance(app).saveValueAtSetup(filo);
    }

    private static View row(ListActivity screen, int position) {
        // With a null convertView, each call builds a new row, so the row has to be fetched again
        // after any state change.
        ListView list = screen.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The tag's state colour: the tint of its category icon. */
    private boolean drawnIn(View row, int colour) {
        // Builds the SRC_IN filter expected for the colour, and relies on the icon's filter
        // comparing equal by colour and mode.
        PorterDuffColorFilter tint = new PorterDuffColorFilter(ContextCompat.getColor(app, colour), PorterDuff.Mode.SRC_IN);
        return tint.equals(((ImageView) row.findViewById(R.id.icon_category)).getDrawable().getColorFilter());
    }

    @Test
    public void withNoTagItOpensAndWhenStoppedHandsBackItsCallbacks() {
        Screens.freshBluetoothManager();
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        Screens.settle(); // MyService bound: the list's callbacks are registered
        assertNotNull(FiloManager.INSTANCE.getStatusCallback());
        controller.pause().stop();
        // After stop, both callbacks are released.
        assertNull(FiloManager.INSTANCE.getStatusCallback());
        assertNull(FiloManager.INSTANCE.getWriteCallback());
    }

    @Test
    public void rowsShowTheTagsAndFollowTheTagsState() {
        // Both ages are taken from one "now": Keys was seen 5 min 10 s ago and shows "5" minutes,
        // Wallet 2 h 10 s ago and shows "2" hours.
        long now = System.currentTimeMillis();
        Tag keys = new Tag("C0:FF:EE:14:00:01", 90, "SN14A", "1.0", -50);
        stored("C0:FF:EE:14:00:01", "Keys", 45.4601, now - 5 * 60000 - 10000);
        stored("C0:FF:EE:14:00:02", "Wallet", 45.4602, now - 2 * 3600000 - 10000);
        Screens.freshBluetoothManager();
        ListActivity screen = Robolectric.buildActivity(ListActivity.class).setup().get();
        Screens.settle();

        View first = row(screen, 0);
        assertEquals("Keys", text(first, R.id.detail_list_filo_name));
        assertEquals("Via Roma, Milano", text(first, R.id.detail_list_last_seen_address));
        assertEquals(app.getString(R.string.pref_time) + " 5 " + app.getString(R.string.mins), text(first, R.id.detail_list_last_seen_time));
        // Disconnected rows are tinted grayDisc_c0c0c0.
        assertTrue(drawnIn(first, R.color.grayDisc_c0c0c0));
        View second = row(screen, 1);
        assertEquals("Wallet", text(second, R.id.detail_list_filo_name));
        assertEquals(app.getString(R.string.pref_time) + " 2 " + app.getString(R.string.hr), text(second, R.id.detail_list_last_seen_time));

        // The service the list starts reconnects the stored tags; the one in range connects.
        Screens.runStartedServices(Screens.service());
        Screens.settle();
        first = row(screen, 0);
        // Only Keys has a simulated Tag, so only its row turns green_corner and shows the
        // press_address text, while Wallet stays grey.
        assertTrue(drawnIn(first, R.color.green_corner));
        assertEquals(app.getString(R.string.press_address), text(first, R.id.detail_list_press));
        assertTrue(drawnIn(row(screen, 1), R.color.grayDisc_c0c0c0));

        keys.goOutOfRange();
        Screens.settle();
        first = row(screen, 0);
        assertTrue(drawnIn(first, R.color.grayDisc_c0c0c0));
        assertEquals(app.getString(R.string.detail_list_last_seen), text(first, R.id.detail_list_press));

        ((ListView) screen.findViewById(R.id.listView)).performItemClick(row(screen, 1), 1, 1);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("C0:FF:EE:14:00:02", ((Filo) detail.getParcelableExtra("FILO")).getAddress());
        assertEquals(2, detail.getIntExtra("LIST_SIZE", 0));
    }

    @Test
    public void aConnectingRowTheListDroppedStopsSpinning() {
        stored("C0:FF:EE:14:00:03", "Bag", 45.4601, System.currentTimeMillis());
        Screens.freshBluetoothManager();
        ListActivity screen = Robolectric.buildActivity(ListActivity.class).setup().get();
        // The adapter item is set to CONNECTING directly rather than through a real connection
        // attempt.
        screen.adapter.getItem(0).setState_connection(ConnectionState.CONNECTING);
        // A row drawn and dropped, as the list drops its rows on each redraw: its corner turns once.
        View corner = row(screen, 0).findViewById(R.id.icon_corner);
        // 250 frames of 20 ms each advance the clock 5 s, after which the corner stands at 360
        // degrees.
        for (int frame = 0; frame < 250; frame++) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals(360, corner.getRotation(), 0);
        // A further 50 frames (1 s) leave it at 360, so the dropped row's rotation does not start
        // again.
        for (int frame = 0; frame < 50; frame++) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals(360, corner.getRotation(), 0);
    }
}
