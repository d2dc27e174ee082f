/*
 * Robolectric tests of the terms and privacy consents. SignupActivity creates no account until the
 * terms dialog and then the privacy dialog are both accepted, and closing either with its back
 * arrow stops the sign-up. After both are accepted, the consents are stored in SettingPreference
 * under the new uid and reported by the cloud. The standalone terms screen stores its consent and
 * moves on, and EmptyListActivity asks a signed-in user for privacy only when the cloud lacks it.
 */
package com.galdera.filo.login;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galdera.filo.R;
import com.galdera.filo.activity.login.EmptyListActivity;
import com.galdera.filo.activity.login.SignupActivity;
import com.galdera.filo.activity.login.listener.ListenerCredentialOnUser;
import com.galdera.filo.activity.login.termcondition.PrivacyActivity;
import com.galdera.filo.activity.login.termcondition.TermsConditionActivity;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.repository.FirebaseRepository;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: terms then privacy before sign-up, kept on the phone and in the cloud; the drawer's footers. */
@RunWith(PhoneRunner.class)
public class ConsentTest {

    /**
     * Fragment tags under which the two consent dialogs are shown.
     */
    private static final String TERMS = "TERMS CONDITION", PRIVACY = "PRIVACY POLICY DIALOG";

    @Before
    public void setUp() throws Exception {
        Phone.freshInstall();
    }

    /**
     * Closes the dialog under the tag with its back arrow and checks it is gone; the idle lets the
     * dismissal finish before the lookup.
     */
    private static void close(AppCompatActivity activity, String tag) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView()
                .findViewById(R.id.arrow_back).performClick();
        Phone.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    /** What the cloud answers for the signed-in user: true when the terms (or the privacy) consent is kept there. */
    private static boolean inCloud(boolean terms) {
        // A one-element array lets the anonymous listener hand its answer out, since it can only
        // capture final locals.
        final boolean[] saved = new boolean[1];
        ListenerCredentialOnUser listener = new ListenerCredentialOnUser() {
            @Override
            public void credentialAlreadySaved() {
                saved[0] = true;
            }

            @Override
            public void credential2Save() {
            }
        };
        if (terms) FirebaseRepository.getInstance().getCredentialByFirebaseAndEventualySave(listener);
        else FirebaseRepository.getInstance().getPrivacyByFirebaseAndEventualySave(listener);
        // The answer comes through the main looper, so it is run before saved is read.
        Phone.idle();
        return saved[0];
    }

    private static boolean privacyInCloud() {
        return inCloud(false);
    }

    private static boolean termsInCloud() {
        return inCloud(true);
    }

    @Test
    public void signUpWaitsForBothConsentsAndKeepsThem() {
        SignupActivity form = Robolectric.buildActivity(SignupActivity.class).setup().get();
        for (int field : new int[]{R.id.firstname, R.id.lastname}) Phone.type(form, field, "Alan");
        Phone.type(form, R.id.email, Phone.newEmail());
        Phone.type(form, R.id.password, "password1");
        Phone.type(form, R.id.confirm_pwd, "password1");
        Phone.tap(form, R.id.signup_button);
        // Closing the terms dialog ends this attempt; the next tap starts again from terms.
        close(form, TERMS);
        Phone.tap(form, R.id.signup_button);
        SignupTest.accept(form, TERMS);
        close(form, PRIVACY);
        // Accepting terms alone is not enough: with privacy closed, no account exists.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        Phone.tap(form, R.id.signup_button);
        SignupTest.accept(form, TERMS);
        SignupTest.accept(form, PRIVACY);
        // Only now is there a signed-in user, whose uid keys the stored consents.
        String uid = FirebaseAuth.getInstance().getUid();
        assertTrue(SettingPreference.getInstance().getAcceptedTermCondition(form, uid));
        assertTrue(SettingPreference.getInstance().getPrivacyPolicyAccepted(form, uid));
        assertTrue(privacyInCloud());
        assertTrue(termsInCloud());
    }

    @Test
    public void acceptingOnTheTermsScreenKeepsItHereAndInTheCloudAndMovesOn() {
        String email = Phone.newEmail();
        Phone.newAccount(email, "password1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password1");
        // Fully qualified because this TermsConditionActivity is a different class from the
        // termcondition one imported above, which the drawer footer opens.
        AppCompatActivity terms = Robolectric.buildActivity(com.galdera.filo.activity.TermsConditionActivity.class).setup().get();
        Phone.tap(terms, R.id.button_continue);
        assertTrue(SettingPreference.getInstance().getAcceptedTermCondition(terms));
        assertTrue(termsInCloud());
        assertEquals(EmptyListActivity.class.getName(), Phone.started(terms));
        assertTrue(terms.isFinishing());
    }

    @Test
    public void signedInUserIsAskedOnlyWhatTheCloudLacks() {
        String email = Phone.newEmail();
        String uid = Phone.newAccount(email, "password1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password1");
        // Only this first account gets its privacy consent saved in the cloud, before the home
        // screen opens.
        FirebaseRepository.getInstance().savePrivacy(RuntimeEnvironment.getApplication());
        EmptyListActivity home = Robolectric.buildActivity(EmptyListActivity.class).setup().get();
        Phone.idle();
        // The cloud already has the consent, so no privacy dialog is shown and the phone's copy is
        // filled in for this uid.
        assertNull(home.getSupportFragmentManager().findFragmentByTag(PRIVACY));
        assertTrue(SettingPreference.getInstance().getPrivacyPolicyAccepted(home, uid));

        // A second account, with nothing in the cloud, must be asked.
        email = Phone.newEmail();
        uid = Phone.newAccount(email, "password1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "password1");
        home = Robolectric.buildActivity(EmptyListActivity.class).setup().get();
        Phone.idle();
        DialogFragment asked = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(PRIVACY);
        // Asked this way, the dialog carries the update title in title_privacy_policy.
        assertEquals(home.getString(R.string.privacy_policy_update_title),
                String.valueOf(((TextView) asked.getView().findViewById(R.id.title_privacy_policy)).getText()));
        SignupTest.accept(home, PRIVACY);
        assertTrue(SettingPreference.getInstance().getPrivacyPolicyAccepted(home, uid));
        assertTrue(privacyInCloud());

        // Each of the drawer's two footers starts one page; peek checks the target without
        // consuming the intent, which get then uses to build the page and check that it opens.
        Phone.tap(home, R.id.menu_footer);
        assertEquals(TermsConditionActivity.class.getName(), shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(TermsConditionActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Phone.tap(home, R.id.menu_footer_privacy);
        assertEquals(PrivacyActivity.class.getName(), shadowOf(home).peekNextStartedActivity().getComponent().getClassName());
        Robolectric.buildActivity(PrivacyActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }
}
