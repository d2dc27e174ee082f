/*
 * Robolectric test of logout from EmptyListActivity's drawer. Opening the user menu and choosing
 * logout shows a confirmation dialog. Its neutral button leaves the user signed in and starts
 * nothing; its positive button signs out, starts ActivityLogin and finishes the home screen.
 */
package com.galdera.filo.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;

import com.galdera.filo.R;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.activity.login.EmptyListActivity;
import com.galdera.filo.host.PhoneRunner;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 10: log out from the drawer's user menu, after a confirmation. */
@RunWith(PhoneRunner.class)
public class LogoutTest {

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
    }

    /**
     * Fires the logout menu item directly through the navigation menu and returns the dialog it
     * showed.
     */
    private static AlertDialog askToLogOut(EmptyListActivity home) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menu_logout, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void logsOutOnlyWhenConfirmed() {
        String email = Phone.newEmail();
        Phone.newAccount(email, "password1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password1");
        EmptyListActivity home = Robolectric.buildActivity(EmptyListActivity.class).setup().get();
        // Opens the drawer's user menu, where logout lives.
        Phone.tap(home, R.id.layout_user_name);

        // The neutral button declines the logout.
        askToLogOut(home).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idle so the click's work has run before the checks.
        Phone.idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(Phone.started(home));

        askToLogOut(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(ActivityLogin.class.getName(), Phone.started(home));
        assertTrue(home.isFinishing());
    }
}
