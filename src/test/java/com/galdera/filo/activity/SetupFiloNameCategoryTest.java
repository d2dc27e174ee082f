/*
 * Tests the screen where a freshly paired tag gets its name and category. Each test signs in a new
 * user, stores a tag through paired and opens SetupFiloNameCategory with that tag in the FILO
 * extra; the continue button must stay disabled until both a name and a category are set. Choices
 * are checked in the local Repository and in the user's branch of Firebase Database, read back
 * with a single-value listener. Where continue leads depends on the user's tag count: one tag
 * opens DetailActivity for it, two open ListActivity.
 */
package com.galdera.filo.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.galdera.filo.ProjectConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.UserUtility;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: naming a paired tag and picking its category. */
@RunWith(PhoneRunner.class)
public class SetupFiloNameCategoryTest {
    private Application app;
    /**
     * Kept so leaveScreen can pause and stop the screen a test left open; a test that stops it
     * itself sets this to null.
     */
    private ActivityController<SetupFiloNameCategory> controller;

    @After
    public void leaveScreen() {
        // Null when no screen was opened or the test already stopped it.
        if (controller != null) controller.pause().stop(); // takes its auth listener off
    }

    @Before
    public void signedInUser() {
        app = RuntimeEnvironment.getApplication();
        // The email carries System.nanoTime(), so each test signs in as a new account and the uid
        // under which tags are stored differs.
        Screens.signIn("name");
    }

    /** A tag as ConnectFilo stores it when pairing succeeds. */
    private Filo paired(String address) {
        Filo filo = new Filo();
        filo.setAddress(address);
        filo.setType(FiloType.FILOTAG);
        // Owner is the UserUtility key and userId the Firebase uid, the two fields a stored tag is
        // tied to its user by.
        filo.setOwner(new UserUtility(app).getKey());
        filo.setUserId(FirebaseAuth.getInstance().getUid());
        filo.setActivateTime(System.currentTimeMillis());
        Repository.getInstance(app).saveValueAtSetup(filo);
        return filo;
    }

    private SetupFiloNameCategory open(Filo filo) {
        controller = Robolectric.buildActivity(SetupFiloNameCategory.class,
                new Intent(app, SetupFiloNameCategory.class).putExtra("FILO", filo)).setup();
        // Runs what opening the screen posted to the main looper before the test reads the screen.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void type(SetupFiloNameCategory screen, String name) {
        ((EditText) screen.findViewById(R.id.filo_name_edit)).setText(name);
    }

    private static boolean continueOn(SetupFiloNameCategory screen) {
        // Whether continue is enabled is how the tests tell that the screen has both a name and a
        // category.
        return screen.findViewById(R.id.setup_name_category_button_continue).isEnabled();
    }

    /**
     * Reads repositoryFiloType/uid/refDevice/address/field once; the value is filled in only when
     * the listener runs during the looper idle, and stays null if it does not or if the read is
     * cancelled.
     */
    private static Object cloud(String address, String field) {
        // A one-element array lets the anonymous listener hand its value out.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(ProjectConfiguration.repositoryFiloType)
                .child(FirebaseAuth.getInstance().getUid()).child(ProjectConfiguration.refDevice).child(address).child(field)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        ShadowLooper.idleMainLooper();
        return value[0];
    }

    @Test
    public void nameAndCategoryAreStoredHereAndInTheCloudAndTheOnlyTagOpensDetail() {
        Filo tag = paired("C0:FF:EE:13:00:01");
        SetupFiloNameCategory screen = open(tag);
        // With nothing typed or chosen, continue is disabled.
        assertFalse(continueOn(screen));

        type(screen, "Keys");
        // The wallet button stores category 1, as the checks below show.
        screen.findViewById(R.id.choose_category_wallet_button).performClick();
        assertTrue(continueOn(screen));
        Filo stored = Repository.getInstance(app).getFiloByUser(tag.getAddress());
        assertEquals("Keys", stored.getName());
        assertEquals(1, stored.getCategory());
        assertEquals("Keys", cloud(tag.getAddress(), "name"));
        // The cloud copy holds the category as a Long, since Firebase Database returns whole
        // numbers as Long.
        assertEquals(1L, cloud(tag.getAddress(), "category"));

        screen.findViewById(R.id.setup_name_category_button_continue).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tag.getAddress(), ((Filo) next.getParcelableExtra("FILO")).getAddress());
        // The screen finishes itself after starting the detail screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void continueWaitsForANameAndACategoryAndASecondTagOpensTheList() {
        // A tag paired first gives this user two tags, so continue leads to the list.
        paired("C0:FF:EE:13:00:02");
        SetupFiloNameCategory screen = open(paired("C0:FF:EE:13:00:03"));
        screen.findViewById(R.id.choose_category_bag_button).performClick();
        // A category without a name leaves continue disabled, and clearing the name below disables
        // it again.
        assertFalse(continueOn(screen));
        type(screen, "Bag");
        assertTrue(continueOn(screen));
        type(screen, "");
        assertFalse(continueOn(screen));
        type(screen, "Gym bag");
        assertTrue(continueOn(screen));

        screen.findViewById(R.id.setup_name_category_button_continue).performClick();
        assertEquals(ListActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Only the last name typed is stored.
        assertEquals("Gym bag", Repository.getInstance(app).getFiloByUser("C0:FF:EE:13:00:03").getName());
    }

    @Test
    public void stoppingHandsTheServiceCallbacksBack() {
        open(paired("C0:FF:EE:13:00:04"));
        // While open, the screen holds FiloManager's status callback; stopping it must clear both
        // the status and write callbacks.
        assertNotNull(FiloManager.INSTANCE.getStatusCallback());
        controller.pause().stop();
        // Cleared so leaveScreen does not stop the screen a second time.
        controller = null;
        assertNull(FiloManager.INSTANCE.getStatusCallback());
        assertNull(FiloManager.INSTANCE.getWriteCallback());
    }
}
