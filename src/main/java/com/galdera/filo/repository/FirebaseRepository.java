/*
 * Wraps Firebase Auth, Realtime Database and Remote Config behind one instance. Each write finds
 * the current user's node through userRef at call time and is skipped when nobody is signed in.
 * Device writes go through updateFilo as partial updates, so fields that are not named keep their
 * stored values. Reads are single-value events that answer through listener interfaces; a
 * cancelled read is only logged and the listener gets no call. instantiateFirebaseAuth must run
 * before addAuthListener or removeAuthListener, which pass the listener it built. Remote Config
 * results are copied into SettingPreference.
 */
package com.galdera.filo.repository;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.login.LoginManager;
import com.galdera.filo.FiloConfig;
import com.galdera.filo.ProjectConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.User;
import com.galdera.filo.activity.login.listener.ListenerCredentialOnUser;
import com.galdera.filo.activity.login.listener.ListenerDataOfUser;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.model.Filo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton for the cloud side of Repository and of the login screens. Everything is
 * kept per signed-in user under ProjectConfiguration.repositoryFiloType/uid: "profile", the
 * "terms" and "privacy" consents, and the tags under ProjectConfiguration.refDevice keyed by
 * address. With nobody signed in nothing is written or read.
 */
public class FirebaseRepository {

    private static final String TAG = "FirebaseRepository";
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static FirebaseRepository ourInstance = new FirebaseRepository();
    /**
     * Static, so the screen that set it last is the one told.
     */
    private static FirebaseReadyCallback listener;
    /**
     * Null until instantiateFirebaseAuth runs; add and removeAuthListener pass it unchanged.
     */
    private FirebaseAuth.AuthStateListener authListener;

    public static FirebaseRepository getInstance() {
        return ourInstance;
    }

    private FirebaseRepository() {
    }

    public static void setListener(FirebaseReadyCallback callback) {
        listener = callback;
    }

    /**
     * Builds the one auth-state listener that add/removeAuthListener register: on every change
     * the callback gets writeReady with a signed-in user, failedAuth without one.
     */
    public void instantiateFirebaseAuth() {
        // Repeat calls return early, so the same listener object stays registered and
        // removeAuthListener can match it.
        if (authListener != null) return;
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
                // Reads the static callback at each event, so a callback set after this listener
                // was built still gets the events.
                if (listener == null) return;
                if (auth.getCurrentUser() != null) listener.writeReady();
                else listener.failedAuth();
            }
        };
    }

    public void addAuthListener() {
        FirebaseAuth.getInstance().addAuthStateListener(authListener);
    }

    public void removeAuthListener() {
        FirebaseAuth.getInstance().removeAuthStateListener(authListener);
    }

    public FirebaseUser getUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        // Ends both the Firebase session and the Facebook SDK login.
        LoginManager.getInstance().logOut();
    }

    /**
     * Two partial updates per device: the descriptive fields, then the connection and position
     * fields through updateLastPosition. A null list throws.
     */
    public void updateFiloList(List<Filo> list) {
        for (Filo filo : list) {
            // Unlike the profile write, nulls are not stripped here, and updateChildren deletes
            // any child whose new value is null.
            updateFilo(filo, values("address", filo.getAddress(), "name", filo.getName(), "category", filo.getCategory(),
                    "type", filo.getType(), "serial_number", filo.getSerial_number(),
                    "firmware_version", filo.getFirmware_version(), "activateTime", filo.getActivateTime(),
                    "deleted", filo.getDeleted()));
            updateLastPosition(filo);
        }
    }

    public void updateConnectionState(Filo filo) {
        updateFilo(filo, values("state_connection", filo.getState_connection()));
    }

    public void updateLastPosition(Filo filo) {
        updateFilo(filo, values("state_connection", filo.getState_connection(), "latitude", filo.getLatitude(),
                "longitude", filo.getLongitude(), "accuracy", filo.getAccuracy(), "position", filo.getPosition(),
                "lastTimePosition", filo.getLastTimePosition()));
    }

    public void updateNameCategory(Filo filo) {
        updateFilo(filo, values("name", filo.getName(), "category", filo.getCategory()));
    }

    public void updateFiloSNReady(Filo filo) {
        updateFilo(filo, values("serial_number", filo.getSerial_number()));
    }

    public void updateAsDeleted(Filo filo) {
        // Sets deleted to 1 and leaves the node and its other fields in place.
        updateFilo(filo, values("deleted", 1));
    }

    public void saveCredential(Context context) {
        // Stores the current time and the terms URL under "terms"; setValue replaces any earlier
        // record.
        saveConsent("terms", context.getString(R.string.url_termscond));
    }

    public void savePrivacy(Context context) {
        saveConsent("privacy", context.getString(R.string.privacy_policy_url));
    }

    /**
     * The listener learns only whether a "terms" node exists: credentialAlreadySaved if it does,
     * credential2Save if not.
     */
    public void getCredentialByFirebaseAndEventualySave(ListenerCredentialOnUser listener) {
        readConsent("terms", listener);
    }

    public void getPrivacyByFirebaseAndEventualySave(ListenerCredentialOnUser listener) {
        readConsent("privacy", listener);
    }

    /**
     * Null values are left out, so a sign-in that knows less than the sign-up keeps what is
     * stored. The tags are written with the profile.
     */
    public void saveUserInformation(String firstname, String lastname, String email, Long birthday, List<Filo> list) {
        DatabaseReference user = userRef();
        if (user == null) return;
        Map<String, Object> profile = values("firstname", firstname, "lastname", lastname, "email", email, "birthday", birthday);
        // removeAll on the values view drops every entry whose value is null. For example, a
        // sign-in that knows only the email sends {"email": ...}, so the stored names and birthday
        // stay.
        profile.values().removeAll(Collections.singleton(null));
        user.child("profile").updateChildren(profile);
        // The device write starts without waiting for the profile write; the two updates are
        // independent.
        updateFiloList(list);
    }

    /**
     * The listener gets the stored profile, or userDoesntExist when none was saved or nobody is
     * signed in.
     */
    public void getDataUserOnFirebase(final ListenerDataOfUser listener) {
        final DatabaseReference user = userRef();
        if (user == null) {
            listener.userDoesntExist();
            return;
        }
        // Taken before the asynchronous read so the callback can use it as the User id.
        final String uid = getUser().getUid();
        user.child("profile").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot profile) {
                if (!profile.exists()) {
                    listener.userDoesntExist();
                    return;
                }
                User u = new User();
                u.setId(uid);
                // Each cast assumes the stored type; a birthday stored as anything other than a
                // whole number throws ClassCastException.
                u.setEmail((String) profile.child("email").getValue());
                u.setFirstname((String) profile.child("firstname").getValue());
                u.setLastname((String) profile.child("lastname").getValue());
                u.setBirthday((Long) profile.child("birthday").getValue());
                listener.getRemoteData(u);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // On cancel only the log line is written; the listener gets no call.
                Log.e(TAG, error.getMessage());
            }
        });
    }

    public void logOnFirebase(String s) {
        // With the FiloConfig switch off, nothing is written.
        if (!FiloConfig.logOnFirebase) return;
        FirebaseUser user = getUser();
        // Each entry is keyed by the current milliseconds under the uid, or under "nouser"; two
        // logs in the same millisecond land on the same key and the later replaces the earlier.
        FirebaseDatabase.getInstance().getReference("log").child(user == null ? "nouser" : user.getUid())
                .child("" + System.currentTimeMillis()).setValue(s);
    }

    /**
     * Stores the remote settings through SettingPreference once they are fetched and activated.
     * The defaults are the app's own values: the URLs of its resources, the comfort-zone delay and
     * silent interval in seconds that FiloManager falls back to, upsell off after 3 days.
     */
    public void getFirebaseRemoteConfig(final Activity activity) {
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Defaults cover only these keys; the newsletter and most upsell keys fall back to Remote
        // Config's own default values.
        config.setDefaults(values("terms_url", activity.getString(R.string.url_termscond),
                "privacypolicy_url", activity.getString(R.string.privacy_policy_url),
                "buy_now_url", activity.getString(R.string.uri_shop), "support_url", activity.getString(R.string.support_url),
                "android_cz_delay", 20, "android_cz_silentinterval", 300, "upsell_enable", false, "upsell_daysafter", 3));
        // Fetch, then activate: fetched values apply only after activate. Neither handler checks
        // whether its task succeeded, so on failure the defaults or earlier values are saved. The
        // listeners are tied to the activity, so they are dropped if it stops first.
        config.fetch().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> fetch) {
                config.activate().addOnCompleteListener(activity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(@NonNull Task<Boolean> activate) {
                        SettingPreference pref = SettingPreference.getInstance();
                        pref.saveTermsAndConditionUrl(activity, config.getString("terms_url"));
                        pref.savePrivacyUrl(activity, config.getString("privacypolicy_url"));
                        pref.saveBuyNowUrl(activity, config.getString("buy_now_url"));
                        pref.saveNewsletterUrl(activity, config.getString("newsletter_url"));
                        pref.saveSupportDomain(activity, config.getString("support_url"));
                        // Both comfort-zone values are read as longs, 20 and 300 from the
                        // defaults.
                        pref.saveFirebaseCZParams(activity, config.getLong("android_cz_delay"), config.getLong("android_cz_silentinterval"));
                        // upsell_daysafter is narrowed from long to int.
                        pref.saveFirebaseParamsUpsellPopup(activity, config.getBoolean("upsell_enable"),
                                config.getString("upsell_text"), (int) config.getLong("upsell_daysafter"),
                                config.getString("upsell_site"), config.getString("upsell_accept"),
                                config.getString("upsell_denie"), config.getString("upsell_title"),
                                config.getString("upsell_variant"));
                    }
                });
            }
        });
    }

    /**
     * The signed-in user's node, or null with nobody signed in.
     */
    private DatabaseReference userRef() {
        FirebaseUser user = getUser();
        // Path is repositoryFiloType/<uid>; resolved again on every call, so it follows sign-in
        // and sign-out.
        return user == null ? null : FirebaseDatabase.getInstance().getReference(ProjectConfiguration.repositoryFiloType).child(user.getUid());
    }

    private void updateFilo(Filo filo, Map<String, Object> values) {
        DatabaseReference user = userRef();
        // The address is the key, so each device has one node, and repeated writes merge into it.
        if (user != null) user.child(ProjectConfiguration.refDevice).child(filo.getAddress()).updateChildren(values);
    }

    private void saveConsent(String node, String url) {
        DatabaseReference user = userRef();
        // setValue replaces the whole consent node with just date and url.
        if (user != null) user.child(node).setValue(values("date", System.currentTimeMillis(), "url", url));
    }

    private void readConsent(String node, final ListenerCredentialOnUser listener) {
        DatabaseReference user = userRef();
        // Signed out, this returns without calling the listener.
        if (user == null) return;
        user.child(node).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot consent) {
                if (consent.exists()) listener.credentialAlreadySaved();
                else listener.credential2Save();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, error.getMessage());
            }
        });
    }

    private static Map<String, Object> values(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Even positions are keys and each is followed by its value; an odd count throws
        // ArrayIndexOutOfBoundsException, and a key that is not a String throws
        // ClassCastException. values("deleted", 1) gives {"deleted": 1}; a repeated key keeps its
        // last value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
