package com.galdera.filo.repository;

import android.content.Context;

import com.galdera.filo.model.Filo;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.galdera.filo.host.PhoneRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 29: tags kept per user in SQLite, as the app stores, reads, updates and marks them deleted. */
@RunWith(PhoneRunner.class)
public class FiloRepositoryTest {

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
        // A lookup that closes without a counted open must not leave the next open without a handle.
        assertNull(repository.getFilo("AA:BB:CC:DD:EE:01"));
        repository.addFiloSetup(tag("AA:BB:CC:DD:EE:01", "alice", "Keys"));
        repository.addFiloSetup(tag("AA:BB:CC:DD:EE:02", "alice", "Wallet"));
        repository.addFilo(tag("AA:BB:CC:DD:EE:03", "bob", "Bag"));

        assertEquals(2, repository.getFiloListByUser("alice").size());
        assertEquals("F123", repository.getFilo("AA:BB:CC:DD:EE:01", "alice").getOwner());
        assertNull(repository.getFilo("AA:BB:CC:DD:EE:03", "alice"));

        Filo keys = repository.getFilo("AA:BB:CC:DD:EE:01");
        keys.setName("Car keys");
        keys.setCategory(3);
        assertEquals(1, repository.updateNameCategoryValue(keys));
        assertEquals("Car keys", repository.getFilo("AA:BB:CC:DD:EE:01").getName());

        keys.setDeleted(1);
        assertEquals(1, repository.markAsDeleted(keys));
        List<Filo> kept = repository.getFiloListNotDeletedByUser("alice");
        assertEquals(1, kept.size());
        assertEquals("Wallet", kept.get(0).getName());
        assertEquals(2, repository.getFiloListByUser("alice").size());
        assertEquals(2, repository.getFiloListNotDeleted().size());
    }
}
