/*
 * Robolectric tests of email login on ActivityLogin. A correct login signs the account in, starts
 * ChooseFiloOrFiloTag and finishes the screen. Once a tag is stored on the phone, the next login
 * routes to DetailActivity instead, and the tag then carries the account's uid. Empty fields, a
 * wrong password and an unknown address each show an error, leave nobody signed in and start no
 * screen.
 */
package com.galdera.filo.login;

import android.support.design.widget.TextInputLayout;

import com.galdera.filo.R;
import com.galdera.filo.activity.ChooseFiloOrFiloTag;
import com.galdera.filo.activity.DetailActivity;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.repository.Repository;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 4: log in with email on ActivityLogin. */
@RunWith(PhoneRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
    }

    /** Types the address and password, taps log in, and gives the error shown on the field. */
    static String logIn(ActivityLogin login, String email, String password, int field) {
        Phone.type(login, R.id.email, email);
        Phone.type(login, R.id.password, password);
        Phone.tap(login, R.id.button_login);
        // The field argument picks which TextInputLayout's error is read, so callers can check
        // either the email or the password field.
        CharSequence error = ((TextInputLayout) login.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void logsInAndRoutes() {
        String email = Phone.newEmail();
        String uid = Phone.newAccount(email, "password1");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertNull(logIn(login, email, "password1", R.id.ti_password));
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertEquals(ChooseFiloOrFiloTag.class.getName(), Phone.started(login));
        assertTrue(login.isFinishing());

        // A tag kept on this phone before the first login becomes the account's, and the login routes to it.
        FirebaseAuth.getInstance().signOut();
        Phone.addTag("AA:BB:CC:00:00:04", "");
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        logIn(login, email, "password1", R.id.ti_password);
        assertEquals(DetailActivity.class.getName(), Phone.started(login));
        // get(0) is the only tag stored, added above with an empty user id.
        assertEquals(uid, Repository.getInstance(login).getFiloDeviceByUser().get(0).getUserId());
    }

    @Test
    public void errorsShowOnTheFields() {
        String email = Phone.newEmail();
        Phone.newAccount(email, "password1");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        String empty = login.getString(R.string.fields_cant_empty);
        String wrong = login.getString(R.string.email_or_password_wrong);
        // With both fields empty, the error lands on the email field.
        assertEquals(empty, logIn(login, "", "", R.id.ti_email));
        assertEquals(empty, logIn(login, email, "", R.id.ti_password));
        assertEquals(wrong, logIn(login, email, "password2", R.id.ti_password));
        Phone.type(login, R.id.password, "");
        // An unknown address gets the same message as a wrong password.
        assertEquals(wrong, logIn(login, Phone.newEmail(), "password1", R.id.ti_password));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // None of the failed attempts started a screen.
        assertNull(Phone.started(login));
    }
}
