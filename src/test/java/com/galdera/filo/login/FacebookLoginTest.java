/*
 * Robolectric tests of the Facebook button on ActivityLogin and SignupWelcome. A tap signs nobody
 * in until the terms and privacy dialogs are accepted. After that the user is signed in, the cloud
 * record's first name is read back, and the screen starts ChooseFiloOrFiloTag. A second Facebook
 * login from the welcome screen lands on the same uid. With consent stored beforehand, the button
 * is disabled from the click until the login completes.
 */
package com.galdera.filo.login;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galdera.filo.R;
import com.galdera.filo.activity.ChooseFiloOrFiloTag;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.activity.login.SignupWelcome;
import com.galdera.filo.activity.login.User;
import com.galdera.filo.activity.login.listener.ListenerDataOfUser;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.repository.FirebaseRepository;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 5: log in and sign up with Facebook, after consent, from the login and welcome screens. */
@RunWith(PhoneRunner.class)
public class FacebookLoginTest {

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
    }

    private static String storedFirstName() {
        // Holder filled by getRemoteData; it stays null when userDoesntExist is called or no
        // answer arrives before the idle returns.
        final String[] name = new String[1];
        FirebaseRepository.getInstance().getDataUserOnFirebase(new ListenerDataOfUser() {
            @Override
            public void getRemoteData(User user) {
                name[0] = user.getFirstname();
            }

            @Override
            public void userDoesntExist() {
            }
        });
        Phone.idle();
        return name[0];
    }

    @Test
    public void logsInFromLoginAndWelcome() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Phone.tap(login, R.id.facebook_relative_layout);
        // The tap only opens the consent dialogs; the login waits for them.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        SignupTest.accept(login, "TERMS CONDITION");
        SignupTest.accept(login, "PRIVACY POLICY DIALOG");
        String uid = FirebaseAuth.getInstance().getUid();
        assertEquals("Facebook", storedFirstName());
        assertEquals(ChooseFiloOrFiloTag.class.getName(), Phone.started(login));

        // Signs out through the app's repository before the welcome screen tries again.
        FirebaseRepository.getInstance().signOut();
        SignupWelcome welcome = Robolectric.buildActivity(SignupWelcome.class).setup().get();
        Phone.tap(welcome, R.id.facebook_relative_layout);
        SignupTest.accept(welcome, "TERMS CONDITION");
        SignupTest.accept(welcome, "PRIVACY POLICY DIALOG");
        // Same uid: the second Facebook login reuses the account rather than creating one.
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
        assertEquals(ChooseFiloOrFiloTag.class.getName(), Phone.started(welcome));
    }

    @Test
    public void buttonStaysOffWhileTheLoginIsUnderWay() {
        for (Class<? extends AppCompatActivity> screen : Arrays.asList(SignupWelcome.class, ActivityLogin.class)) {
            AppCompatActivity activity = Robolectric.buildActivity(screen).setup().get();
            // With both temporary consents saved, no consent dialog holds up the login.
            SettingPreference.getInstance().saveAcceptedTermConditionTemp(activity);
            SettingPreference.getInstance().saveAcceptedPrivacyTemp(activity);
            View button = activity.findViewById(R.id.facebook_relative_layout);
            button.performClick();
            // Checked before idling, while the login's answer is still queued on the main looper.
            assertFalse(button.isEnabled());
            Phone.idle();
            assertEquals(ChooseFiloOrFiloTag.class.getName(), Phone.started(activity));
            // Sign out so the next screen in the loop starts with nobody signed in.
            FirebaseRepository.getInstance().signOut();
        }
    }
}
