/*
 * Checks the cloud side through FirebaseRepository, UserUtility and SettingPreference, with
 * Owner.signIn switching the signed-in user between steps. The helpers profile, consent and cloud
 * each start one asynchronous read, idle the main looper so the callback runs, and return what the
 * callback left in the shared one-slot answer array. Each helper first sets the slot to "no
 * answer", so a callback that never fires yields that string instead of an earlier result. The
 * last test shows that remote settings read when the splash starts land in SettingPreference.
 */
package com.galdera.filo.repository;

import android.content.Context;

import com.galdera.filo.Owner;
import com.galdera.filo.ProjectConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.SplashScreenActivity;
import com.galdera.filo.activity.login.User;
import com.galdera.filo.activity.login.helper.UserUtility;
import com.galdera.filo.activity.login.listener.ListenerCredentialOnUser;
import com.galdera.filo.activity.login.listener.ListenerDataOfUser;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.service.constantValue.ComfortStatus;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: the cloud keeps each user's tags, profile and consent, and the remote settings reach SettingPreference. */
@RunWith(PhoneRunner.class)
public class FirebaseRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One-element array, so the anonymous listeners can write a result that the helper then
     * returns.
     */
    private final String[] answer = new String[1];

    @Test
    public void keepsTagsAndProfilePerUser() {
        String alice = Owner.signIn();
        Owner.tag("AA:BB:CC:DD:27:01", alice, 0, ComfortStatus.ACTIVATE);
        User user = new User();
        user.setFirstname("Alice");
        user.setEmail("alice@example.com");
        // Uploads the profile for the user signed in at this moment, so only that user's profile
        // lookup can find it.
        new UserUtility(context).sendInfo2Firebase(user);

        assertEquals("Alice", profile());
        // A tag's name sits under user id, refDevice and address below the repositoryFiloType
        // root; "Keys 01" is the name Owner.tag gave this tag.
        assertEquals("Keys 01", cloud(alice + "/" + ProjectConfiguration.refDevice + "/AA:BB:CC:DD:27:01/name"));

        String bob = Owner.signIn();
        // A second user sees no profile and has nothing under their own id, so data is kept per
        // user.
        assertNull(profile());
        assertNull(cloud(bob));
    }

    @Test
    public void loginGivesOnlyOwnerlessLocalTagsToTheUser() {
        String other = Owner.signIn();
        Owner.tag("AA:BB:CC:DD:27:02", "", 0, ComfortStatus.ACTIVATE);
        Owner.tag("AA:BB:CC:DD:27:03", other, 0, ComfortStatus.ACTIVATE);
        String alice = Owner.signIn();
        // Only the tag with an empty user id is claimed: 02 becomes the new user's, while 03 keeps
        // its first owner.
        new UserUtility(context).sincLocalDB(alice);
        Repository repository = Repository.getInstance(context);
        assertEquals(alice, repository.getFilo("AA:BB:CC:DD:27:02").getUserId());
        assertEquals(other, repository.getFilo("AA:BB:CC:DD:27:03").getUserId());
    }

    @Test
    public void consentSavedOnceIsFoundForThatUserOnly() {
        String alice = Owner.signIn();
        // Before anything is saved, the lookup reports the consent as still to save.
        assertEquals("to save", consent());
        new UserUtility(context).sincTermsCondition();
        // Lets the save's callbacks run before the local flag and the cloud record are checked.
        shadowOf(context.getMainLooper()).idle();
        assertTrue(SettingPreference.getInstance().getAcceptedTermCondition(context, alice));
        assertEquals("saved", consent());

        Owner.signIn();
        // A new user has no saved consent, even though the previous user's consent is stored.
        assertEquals("to save", consent());
    }

    @Test
    public void remoteSettingsAreStoredThroughSettingPreference() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Lets the splash's asynchronous work finish before the stored settings are read.
        shadowOf(context.getMainLooper()).idle();
        SettingPreference preference = SettingPreference.getInstance();
        assertEquals(splash.getString(R.string.url_termscond), preference.getTermsAndConditionUrl(splash));
        assertEquals(splash.getString(R.string.privacy_policy_url), preference.getPrivacyUrl(splash));
        assertEquals(splash.getString(R.string.uri_shop), preference.getBuyNowUrl(splash));
        assertEquals(20000, preference.getCZFirebaseParamsDelay(splash));
        assertFalse(preference.getUpsellEnable(splash));
    }

    /** The signed-in user's first name as getDataUserOnFirebase hands it, or null when it finds no profile. */
    private String profile() {
        answer[0] = "no answer";
        FirebaseRepository.getInstance().getDataUserOnFirebase(new ListenerDataOfUser() {
            @Override
            public void getRemoteData(User user) {
                answer[0] = user.getFirstname();
            }

            @Override
            public void userDoesntExist() {
                answer[0] = null;
            }
        });
        shadowOf(context.getMainLooper()).idle();
        return answer[0];
    }

    /**
     * Returns "saved" or "to save" according to which callback
     * getCredentialByFirebaseAndEventualySave calls.
     */
    private String consent() {
        answer[0] = "no answer";
        FirebaseRepository.getInstance().getCredentialByFirebaseAndEventualySave(new ListenerCredentialOnUser() {
            @Override
            public void credentialAlreadySaved() {
                answer[0] = "saved";
            }

            @Override
            public void credential2Save() {
                answer[0] = "to save";
            }
        });
        shadowOf(context.getMainLooper()).idle();
        return answer[0];
    }

    /** What the cloud holds at the path under the users' root, as a string, or null. */
    private String cloud(String path) {
        answer[0] = "no answer";
        FirebaseDatabase.getInstance().getReference(ProjectConfiguration.repositoryFiloType).child(path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // A missing node gives null; any other value is turned into its string
                        // form.
                        answer[0] = snapshot.exists() ? String.valueOf(snapshot.getValue()) : null;
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        shadowOf(context.getMainLooper()).idle();
        return answer[0];
    }
}
