/*
 * Drives the launcher screen under Robolectric and checks which activity it starts once its
 * delayed routing fires. Each check builds a new splash, advances the main looper's clock and
 * reads the started activity's class name through Phone.started. Between checks the tests change
 * the signed-in account and the stored tags. The second test covers a back press that cancels
 * routing, and a pause and resume that routes at once and leaves no second route pending.
 */
package com.galdera.filo.login;

import android.os.Looper;

import com.galdera.filo.activity.DetailActivity;
import com.galdera.filo.activity.HomeActivity;
import com.galdera.filo.activity.ListActivity;
import com.galdera.filo.activity.SplashScreenActivity;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.activity.login.EmptyListActivity;
import com.galdera.filo.activity.login.SignupWelcome;
import com.galdera.filo.host.PhoneRunner;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher screen routes, after its delay, by account and tag count. */
@RunWith(PhoneRunner.class)
public class StartRoutingTest {

    @Before
    public void setUp() throws Exception {
        // Resets the phone to a new install before every test, so accounts and tags from an
        // earlier test cannot change a route.
        Phone.freshInstall();
    }

    /**
     * Pins the routing moment: nothing has started at 2900 ms, and 100 ms later, at 3000 ms in
     * all, the splash is finishing and has started its target, whose class name this returns.
     */
    private static String afterSplash() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(Phone.started(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return Phone.started(splash);
    }

    @Test
    public void routesByAccountAndTagCount() {
        assertEquals(HomeActivity.class.getName(), afterSplash());
        // With nobody signed in, one tag with an empty user id is enough to send the splash to
        // login instead of home.
        Phone.addTag("AA:BB:CC:00:00:01", "");
        assertEquals(ActivityLogin.class.getName(), afterSplash());

        // An anonymous session is treated apart from an email account and goes to the signup
        // welcome screen.
        FirebaseAuth.getInstance().signInAnonymously();
        assertEquals(SignupWelcome.class.getName(), afterSplash());

        String email = Phone.newEmail();
        String uid = Phone.newAccount(email, "secret123");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123");
        // Only the signed-in user's tags count, so the ownerless tag added earlier is ignored:
        // zero tags of this user give the empty list, one gives the detail screen and two give the
        // list.
        assertEquals(EmptyListActivity.class.getName(), afterSplash());
        Phone.addTag("AA:BB:CC:00:00:02", uid);
        assertEquals(DetailActivity.class.getName(), afterSplash());
        Phone.addTag("AA:BB:CC:00:00:03", uid);
        assertEquals(ListActivity.class.getName(), afterSplash());
    }

    @Test
    public void backDuringTheDelayRoutesNowhereAndAPauseRoutesOnce() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Back is pressed and the splash is destroyed before the delay ends, so after the full
        // 3000 ms nothing has been started.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(Phone.started(splash.get()));

        splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Pausing and resuming after 1000 ms routes at once, before any further idling. The later
        // 3000 ms idle starts nothing more, so the original delayed route was dropped and routing
        // happens once.
        splash.pause().resume();
        assertEquals(HomeActivity.class.getName(), Phone.started(splash.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(Phone.started(splash.get()));
    }
}
