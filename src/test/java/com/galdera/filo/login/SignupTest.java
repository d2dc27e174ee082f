/*
 * Robolectric tests of email sign-up on SignupActivity. From SignupWelcome, a valid form creates
 * no account until the terms and privacy dialogs are accepted. The user is then signed in with the
 * full name as display name, the last name is kept in preferences named by the uid, and the terms
 * consent is stored. The cloud record holds first name and email, and ChooseFiloOrFiloTag starts.
 * Invalid fields show errors on their own layouts before any dialog opens, and back returns to the
 * login or welcome screen.
 */
package com.galdera.filo.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.galdera.filo.R;
import com.galdera.filo.activity.ChooseFiloOrFiloTag;
import com.galdera.filo.activity.login.ActivityLogin;
import com.galdera.filo.activity.login.SignupActivity;
import com.galdera.filo.activity.login.SignupWelcome;
import com.galdera.filo.activity.login.User;
import com.galdera.filo.activity.login.listener.ListenerDataOfUser;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.repository.FirebaseRepository;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: sign up with email, from the welcome screen; the form's errors are shown on its fields. */
@RunWith(PhoneRunner.class)
public class SignupTest {

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
    }

    /**
     * Overwrites all five fields, so each call sets the whole form.
     */
    private static void fill(Activity form, String first, String last, String email, String password, String confirm) {
        Phone.type(form, R.id.firstname, first);
        Phone.type(form, R.id.lastname, last);
        Phone.type(form, R.id.email, email);
        Phone.type(form, R.id.password, password);
        Phone.type(form, R.id.confirm_pwd, confirm);
    }

    /**
     * Error text of the TextInputLayout with that id, or null when none is set.
     */
    private static String error(Activity form, int layout) {
        CharSequence error = ((TextInputLayout) form.findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /** Taps the continue button of the consent dialog shown under the tag; a step closes the one before after 1 s. */
    static void accept(AppCompatActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getView().findViewById(R.id.button_continue).performClick();
        // idleFor moves the looper clock on by 1 s so the delayed step runs; a plain idle would
        // leave it queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void signsUpFromWelcomeAfterConsent() {
        SignupWelcome welcome = Robolectric.buildActivity(SignupWelcome.class).setup().get();
        Phone.tap(welcome, R.id.signup_button);
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        SignupActivity form = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
        String email = Phone.newEmail();
        fill(form, "Ada", "Lovelace", email, "analytical", "analytical");
        Phone.tap(form, R.id.signup_button);
        // The tap only opens the consent dialogs.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        accept(form, "TERMS CONDITION");
        accept(form, "PRIVACY POLICY DIALOG");

        assertEquals(ChooseFiloOrFiloTag.class.getName(), Phone.started(form));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertEquals(email, user.getEmail());
        assertEquals("Ada Lovelace", user.getDisplayName());
        // Preferences file named by the new uid, read in private mode.
        SharedPreferences saved = form.getSharedPreferences(user.getUid(), 0);
        assertEquals("Lovelace", saved.getString("lastname", null));
        assertTrue(SettingPreference.getInstance().getAcceptedTermCondition(form, user.getUid()));
        // One-element holder that the listener fills once the main looper is idled.
        final User[] cloud = new User[1];
        FirebaseRepository.getInstance().getDataUserOnFirebase(new ListenerDataOfUser() {
            @Override
            public void getRemoteData(User u) {
                cloud[0] = u;
            }

            @Override
            public void userDoesntExist() {
            }
        });
        Phone.idle();
        assertEquals("Ada", cloud[0].getFirstname());
        assertEquals(email, cloud[0].getEmail());
    }

    @Test
    public void formErrorsShowOnTheirFields() throws Exception {
        String taken = Phone.newEmail();
        Phone.newAccount(taken, "password1");
        SignupActivity form = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Empty last name: the error goes on ti_lastname.
        fill(form, "Ada", "", taken, "password1", "password1");
        Phone.tap(form, R.id.signup_button);
        assertEquals(form.getString(R.string.fields_cant_empty), error(form, R.id.ti_lastname));
        // The seven-character password short12 is refused as too short, and the last-name error
        // from the previous tap is gone.
        fill(form, "Ada", "Lovelace", taken, "short12", "short12");
        Phone.tap(form, R.id.signup_button);
        assertNull(error(form, R.id.ti_lastname));
        assertEquals(form.getString(R.string.error_pwd_tooshort), error(form, R.id.ti_password));
        // Both passwords are long enough but differ, so the error moves to the confirm field.
        fill(form, "Ada", "Lovelace", taken, "password1", "password2");
        Phone.tap(form, R.id.signup_button);
        assertEquals(form.getString(R.string.error_same_passwords), error(form, R.id.ti_confirm_password));
        // Validation failed each time, so no consent dialog fragment was ever added.
        assertTrue(form.getSupportFragmentManager().getFragments().isEmpty());

        // Temporary consents are saved so the tap goes straight to account creation without
        // dialogs.
        SettingPreference.getInstance().saveAcceptedTermConditionTemp(form);
        SettingPreference.getInstance().saveAcceptedPrivacyTemp(form);
        fill(form, "Ada", "Lovelace", taken, "password1", "password1");
        Phone.tap(form, R.id.signup_button);
        // taken was registered above, so creation fails and its error shows on the confirm field.
        assertEquals(form.getString(R.string.error_account_already_in_use), error(form, R.id.ti_confirm_password));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(Phone.started(form));
    }

    @Test
    public void backGoesToTheScreenItCameFrom() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Phone.tap(login, R.id.not_already_signup);
        SignupActivity form = Robolectric.buildActivity(SignupActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // Back on a form opened from the login screen starts ActivityLogin, and only that one
        // screen.
        form.onBackPressed();
        assertEquals(ActivityLogin.class.getName(), Phone.started(form));
        assertNull(Phone.started(form));

        // Built with no intent from another screen, the form falls back to SignupWelcome.
        form = Robolectric.buildActivity(SignupActivity.class).setup().get();
        form.onBackPressed();
        assertEquals(SignupWelcome.class.getName(), Phone.started(form));
    }
}
