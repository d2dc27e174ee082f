/*
 * Robolectric test of the first run. HomeActivity's start button finishes it and starts
 * TutorialActivity, whose pager has five pages, each checking its own dot and showing its own
 * text. The tutorial's sign-in button leads to SignupWelcome and its login button to
 * ActivityLogin. tutorialFromHome is called twice, so each button is tried from a fresh home
 * screen.
 */
package com.galdera.filo.login;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.activity.HomeActivity;
import com.galdera.filo.activity.TutorialActivity;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.activity.login.SignupWelcome;
import com.galdera.filo.host.PhoneRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: first run, from the home screen through the five tutorial pages to sign-up or log-in. */
@RunWith(PhoneRunner.class)
public class FirstRunTest {

    /**
     * Expected text of each tutorial page, indexed by pager position.
     */
    private static final int[] PAGES = {R.string.lay_tutorial_1, R.string.lay_tutorial_2, R.string.lay_tutorial_3,
            R.string.lay_tutorial_4, R.string.lay_tutorial_5};

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
    }

    private static TutorialActivity tutorialFromHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Phone.tap(home, R.id.home_start_button);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(home.isFinishing());
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    /**
     * Finds the page fragment whose position argument matches and reads the TextView that is its
     * view's first child; returns null when no such fragment has been created.
     */
    private static String pageText(TutorialActivity tutorial, int page) {
        for (Fragment fragment : tutorial.getSupportFragmentManager().getFragments())
            if (fragment.getArguments().getInt("position") == page)
                return String.valueOf(((TextView) ((ViewGroup) fragment.getView()).getChildAt(0)).getText());
        return null;
    }

    @Test
    public void homeTutorialThenSignUpOrLogIn() {
        TutorialActivity tutorial = tutorialFromHome();
        ViewPager pager = tutorial.findViewById(R.id.pager_tutorial);
        RadioGroup dots = tutorial.findViewById(R.id.radiogroup);
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 0; page < PAGES.length; page++) {
            // No smooth scroll, then idle so the page change is handled before the checks.
            pager.setCurrentItem(page, false);
            Phone.idle();
            // Page 2, for example, must check the third radio button.
            assertEquals(dots.getChildAt(page).getId(), dots.getCheckedRadioButtonId());
            assertEquals(tutorial.getString(PAGES[page]), pageText(tutorial, page));
        }
        Phone.tap(tutorial, R.id.signin_button);
        assertEquals(SignupWelcome.class.getName(), Phone.started(tutorial));
        assertTrue(tutorial.isFinishing());

        // A new tutorial, since the first one was finished.
        tutorial = tutorialFromHome();
        Phone.tap(tutorial, R.id.login_button);
        assertEquals(ActivityLogin.class.getName(), Phone.started(tutorial));
    }
}
