/*
 * Exercises FiloRepository against the FiloDB SQLite database, and in the last test the Repository
 * singleton. Tags built by tag() are inserted with addFiloSetup or addFilo, then read back by
 * address, by address and user, and as user-filtered lists. Other tests check three things.
 * Lookups and updates do not close a handle another caller opened. A table in an old version 1 or
 * 5 schema is upgraded with its row kept. A position update is stored while CurrentPosition holds
 * no phone position.
 */
package com.galdera.filo.repository;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.galdera.filo.Owner;
import com.galdera.filo.geolocation.CurrentPosition;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.model.Filo;
import com.galdera.filo.service.constantValue.ComfortStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galdera.filo.host.PhoneRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 29: tags kept per user in SQLite, as the app stores, reads, updates and marks them deleted. */
@RunWith(PhoneRunner.class)
public class FiloRepositoryTest {

    /**
     * Builds an unsaved tag with the fields the queries filter on; type and owner are fixed, so a
     * read can be checked against "F123".
     */
    private static Filo tag(String address, String user, String name) {
        Filo filo = new Filo();
        filo.setAddress(address);
        filo.setUserId(user);
        filo.setName(name);
        filo.setType("filo");
        filo.setOwner("F123");
        return filo;
    }

    @Test
    public void storesUpdatesAndMarksDeletedPerUser() {
        Context context = RuntimeEnvironment.getApplication();
        FiloRepository repository = new FiloRepository(context);
        // A lookup before any other open must not leave the next open without a handle.
        assertNull(repository.getFilo("AA:BB:CC:DD:EE:01"));
        // Two tags for one user and one for another, which gives the user-filtered count of 2 and
        // the null cross-user lookup below.
        repository.addFiloSetup(tag("AA:BB:CC:DD:EE:01", "alice", "Keys"));
        repository.addFiloSetup(tag("AA:BB:CC:DD:EE:02", "alice", "Wallet"));
        repository.addFilo(tag("AA:BB:CC:DD:EE:03", "bob", "Bag"));

        assertEquals(2, repository.getFiloListByUser("alice").size());
        assertEquals("F123", repository.getFilo("AA:BB:CC:DD:EE:01", "alice").getOwner());
        // The address exists but belongs to another user, so the lookup by address and user
        // returns null rather than that row.
        assertNull(repository.getFilo("AA:BB:CC:DD:EE:03", "alice"));

        Filo keys = repository.getFilo("AA:BB:CC:DD:EE:01");
        keys.setName("Car keys");
        keys.setCategory(3);
        // The update returns the number of rows it changed, one here since a single row has this
        // address.
        assertEquals(1, repository.updateNameCategoryValue(keys));
        assertEquals("Car keys", repository.getFilo("AA:BB:CC:DD:EE:01").getName());

        keys.setDeleted(1);
        // Marking deleted keeps the row. The not-deleted list of that user drops Keys and keeps
        // only Wallet, the full user list still has 2, and the global not-deleted list has Wallet
        // and the other user's Bag, 2 in all.
        assertEquals(1, repository.markAsDeleted(keys));
        List<Filo> kept = repository.getFiloListNotDeletedByUser("alice");
        assertEquals(1, kept.size());
        assertEquals("Wallet", kept.get(0).getName());
        assertEquals(2, repository.getFiloListByUser("alice").size());
        assertEquals(2, repository.getFiloListNotDeleted().size());
    }

    @Test
    public void lookupsAndUpdatesLeaveTheConnectionAnotherCallerOpenedOpen() {
        FiloRepository repository = new FiloRepository(RuntimeEnvironment.getApplication());
        repository.addFiloSetup(tag("AA:BB:CC:DD:EE:05", "carol", "Keys"));
        repository.addFiloSetup(tag("AA:BB:CC:DD:EE:06", "carol", "Wallet"));
        // Holds a handle opened as another caller would. Each read and update that follows must
        // leave it open, and only closeDatabase shuts it.
        SQLiteDatabase inUse = repository.openDatabaseReadable();
        Filo keys = repository.getFilo("AA:BB:CC:DD:EE:05");
        assertTrue(inUse.isOpen());
        assertEquals("Keys", repository.getFilo("AA:BB:CC:DD:EE:05", "carol").getName());
        assertTrue(inUse.isOpen());
        assertEquals(2, repository.getAllFilo().size());
        assertTrue(inUse.isOpen());
        assertEquals(2, repository.getFiloListNotDeletedByUser("carol").size());
        assertTrue(inUse.isOpen());
        assertEquals(2, repository.getFiloListNotDeleted().size());
        assertTrue(inUse.isOpen());
        // The update still finds the row after all the reads and reports one changed row.
        assertEquals(1, repository.updateFilo(keys));
        assertTrue(inUse.isOpen());
        repository.closeDatabase();
        assertFalse(inUse.isOpen());
    }

    @Test
    public void upgradesAVersion1Or5DatabaseKeepingItsTags() {
        Context context = RuntimeEnvironment.getApplication();
        // The table columns at version 1; the version 5 columns below are these plus six more.
        String v1 = "address TEXT PRIMARY KEY, name TEXT, category INTEGER, inrange INTEGER, latitude REAL, longitude REAL, lastseentime INTEGER, battery INTEGER, activatetime INTEGER, syn INTEGER";
        String v5 = v1 + ", accuracy INTEGER, serial TEXT, firmware TEXT, firstDeconnect INTEGER, firstLongServices INTEGER, lastBatteryUpdate INTEGER";
        // For each old version the file is recreated by hand with only that schema, one row and
        // that version number, so opening it through FiloRepository must upgrade the table.
        for (String[] old : new String[][] {{"1", v1}, {"5", v5}}) {
            context.deleteDatabase("FiloDB");
            SQLiteDatabase db = context.openOrCreateDatabase("FiloDB", 0, null);
            db.execSQL("CREATE TABLE filo (" + old[1] + ")");
            db.execSQL("INSERT INTO filo (address, name, category, inrange, latitude, longitude, lastseentime, battery, activatetime, syn) VALUES ('AA:BB:CC:DD:EE:09', 'Keys', 2, 1, 45.5, 9.5, 1000, 80, 500, 0)");
            db.setVersion(Integer.parseInt(old[0]));
            db.close();
            FiloRepository repository = new FiloRepository(context);
            Filo keys = repository.getFilo("AA:BB:CC:DD:EE:09");
            assertEquals("Keys", keys.getName());
            // The old row had no connection-state column, yet it reads back with a state of 1
            // after the upgrade.
            assertEquals(1, keys.getState_connection());
            keys.setSerial_number("SN9");
            // Serial numbers have a column in neither old schema, so a successful one-row update
            // shows the upgraded table has it.
            assertEquals(1, repository.updateFilo(keys));
            // Closes the repository before the next pass deletes and rebuilds the file.
            repository.close();
        }
    }

    @Test
    public void aFixIsStoredWhileThePhonesOwnPositionIsUnknown() {
        Context context = RuntimeEnvironment.getApplication();
        Filo keys = Owner.tag("AA:BB:CC:DD:EE:07", Owner.signIn(), ConnectionState.INITIALIZED, ComfortStatus.ACTIVATE);
        // Clears the phone's own position, so the update runs with that position unknown.
        CurrentPosition.getInstance(context).setPosition(null);
        Location fix = new Location("gps");
        fix.setLatitude(45.46);
        fix.setLongitude(9.19);
        Repository.getInstance(context).updateFiloLastPosition(keys, fix);
        // Reads back through the same singleton; the stored latitude must equal the fix to within
        // 1e-9.
        assertEquals(45.46, Repository.getInstance(context).getFilo("AA:BB:CC:DD:EE:07").getLatitude(), 1e-9);
    }
}
