/*
 * Robolectric test of ChangePassword for a signed-in email account. A wrong old password is
 * refused with a toast and keeps the screen open, while the right one finishes it. After signing
 * out, ActivityLogin rejects the old password with the wrong-credentials error on the password
 * field and accepts the new one, routing to ChooseFiloOrFiloTag.
 */
package com.galdera.filo.login;

import com.galdera.filo.R;
import com.galdera.filo.activity.ChooseFiloOrFiloTag;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.activity.login.ChangePassword;
import com.galdera.filo.host.PhoneRunner;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 8: the old password is checked again, and the next login takes the new one. */
@RunWith(PhoneRunner.class)
public class ChangePasswordTest {

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
    }

    /**
     * Fills both password fields and taps confirm; the tap also runs the main looper, so any
     * result is handled before the caller checks.
     */
    private static void change(ChangePassword screen, String oldPassword, String newPassword) {
        Phone.type(screen, R.id.oldPassword, oldPassword);
        Phone.type(screen, R.id.newPassword, newPassword);
        Phone.tap(screen, R.id.confirmEditPassword);
    }

    @Test
    public void newPasswordInForceAfterTheOldOneIsChecked() {
        String email = Phone.newEmail();
        Phone.newAccount(email, "password1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password1");
        ChangePassword screen = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // password9 is not the account's password, so the change must fail.
        change(screen, "password9", "password2");
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(screen.isFinishing());
        change(screen, "password1", "password2");
        assertTrue(screen.isFinishing());

        // Signed out, so each of the next two logins starts with no user.
        FirebaseAuth.getInstance().signOut();
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals(login.getString(R.string.email_or_password_wrong), LoginTest.logIn(login, email, "password1", R.id.ti_password));
        // A null error means the login went through.
        assertNull(LoginTest.logIn(login, email, "password2", R.id.ti_password));
        assertEquals(ChooseFiloOrFiloTag.class.getName(), Phone.started(login));
    }
}
