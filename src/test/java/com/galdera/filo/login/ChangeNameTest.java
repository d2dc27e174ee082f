/*
 * Robolectric test that a name typed on ChangeName for a signed-in email account becomes the name
 * in EmptyListActivity's drawer header, beside the account's address. A second ChangeName screen
 * confirmed without typing stays open, and the header still shows the first name.
 */
package com.galdera.filo.login;

import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.activity.login.ChangeName;
import com.galdera.filo.activity.login.EmptyListActivity;
import com.galdera.filo.host.PhoneRunner;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 7: the new name is the one the drawer's header shows; confirming an empty field keeps it. */
@RunWith(PhoneRunner.class)
public class ChangeNameTest {

    @Before
    public void setUp() throws Exception {
        // Signs out of Firebase and Facebook and drops Repository's static helper, so no user or
        // tag database carries over from another test.
        Phone.freshInstall();
    }

    @Test
    public void drawerShowsTheNewName() {
        String email = Phone.newEmail();
        Phone.newAccount(email, "password1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password1");
        ChangeName screen = Robolectric.buildActivity(ChangeName.class).setup().get();
        Phone.type(screen, R.id.newName, "Grace Hopper");
        Phone.tap(screen, R.id.confirmEditName);
        // Finishing is the sign that the name was accepted.
        assertTrue(screen.isFinishing());
        ChangeName again = Robolectric.buildActivity(ChangeName.class).setup().get();
        // No name is typed on this second screen, so the confirm tap must be refused and the
        // screen kept open.
        Phone.tap(again, R.id.confirmEditName);
        assertFalse(again.isFinishing());

        EmptyListActivity home = Robolectric.buildActivity(EmptyListActivity.class).setup().get();
        assertEquals("Grace Hopper", String.valueOf(((TextView) home.findViewById(R.id.user_name)).getText()));
        assertEquals(email, String.valueOf(((TextView) home.findViewById(R.id.user_connected_as)).getText()));
    }
}
