/*
 * Robolectric test of ForgotPassword, reached from the login screen's forgot link. An empty
 * address and an unknown address are refused with errors on the email field and no dialog. A
 * registered address clears the error and shows a confirmation dialog, and that dialog's positive
 * button finishes the screen.
 */
package com.galdera.filo.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.activity.login.ForgotPassword;
import com.galdera.filo.host.PhoneRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: reset a forgotten password, from the login screen's link. */
@RunWith(PhoneRunner.class)
public class ForgotPasswordTest {

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
    }

    /**
     * Types the address, taps submit, and returns the email field's error text, or null when there
     * is none.
     */
    private static String send(ForgotPassword screen, String email) {
        Phone.type(screen, R.id.email, email);
        Phone.tap(screen, R.id.forget_submit);
        CharSequence error = ((TextInputLayout) screen.findViewById(R.id.ti_email)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void sendsTheResetMailToKnownAddressesOnly() {
        String email = Phone.newEmail();
        Phone.newAccount(email, "password1");
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Phone.tap(login, R.id.forgot);
        // The screen is built from the intent the login screen started, so it sees what the link
        // passed.
        ForgotPassword screen = Robolectric.buildActivity(ForgotPassword.class, shadowOf(login).getNextStartedActivity()).setup().get();

        assertEquals(screen.getString(R.string.fields_cant_empty), send(screen, ""));
        assertEquals(screen.getString(R.string.unregistered_user), send(screen, Phone.newEmail()));
        // The two refusals above must not have shown the sent dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(send(screen, email));
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.email_forgotpsw_sent),
                String.valueOf(((TextView) sent.findViewById(android.R.id.message)).getText()));
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's queued work before checking that the screen finished.
        Phone.idle();
        assertTrue(screen.isFinishing());
    }
}
