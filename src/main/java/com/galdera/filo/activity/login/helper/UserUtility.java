/*
 * Records a signed-in user's consent and profile data in several places: Firebase through
 * FirebaseRepository, per-user SharedPreferences, SettingPreference flags and AppMetrics events.
 * The sinc methods first ask Firebase whether terms or privacy consent is already stored. If it
 * is, the consent is recorded locally; if not, saveTermsCondition or savePrivacyPolicy stores it
 * remotely, logs it and clears the temporary flag. The Facebook path fetches a Graph profile,
 * merges in the caller's id and display name, then pushes the result to Firebase and to
 * preferences. Most methods need FirebaseAuth to have a current user, and they share one lazily
 * created metrics instance.
 */
package com.galdera.filo.activity.login.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.galdera.filo.AppMetrics;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.User;
import com.galdera.filo.activity.login.listener.ListenerCredentialOnUser;
import com.galdera.filo.activity.login.listener.ListenerDataOfUser;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.FirebaseRepository;
import com.galdera.filo.repository.Repository;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtility  {
    /**
     * Used for resources, preferences, repositories and metrics; every method depends on it being
     * set by the constructor.
     */
    Context context;
    /**
     * Created only on first use by saveTermsCondition or savePrivacyPolicy, and then reused.
     */
    private AppMetrics metrics;


    public UserUtility(Context context) {
        this.context = context;
    }


    /**
     * Requires a signed-in Firebase user, since getCurrentUser() is dereferenced directly.
     */
    public void saveTermsCondition(){
        SettingPreference pref = SettingPreference.getInstance();
        // Acceptance is stored twice, once without a user and once keyed by the uid below, so
        // checks of either kind succeed.
        pref.saveAcceptedTermCondition(context);

        String uuid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        pref.saveAcceptedTermCondition(context, uuid);
        FirebaseRepository firebaseRep = FirebaseRepository.getInstance();
        firebaseRep.saveCredential(context);

        HashMap<String,String> param = new HashMap<>();
        // The event carries the acceptance time as epoch milliseconds in text form, for example
        // "1700000000000", together with the terms URL.
        param.put("data",""+System.currentTimeMillis());
        param.put("url_link",context.getString(R.string.url_termscond));
        if(metrics == null)
            metrics = AppMetrics.getInstance(context);
        metrics.logComplexEvent(context.getString(R.string.wizagreeaccept),param);


        // The temporary flag is cleared only after the remote save and the event, so an exception
        // earlier leaves it set.
        pref.clearTermConditionTempPreference(context);

    }

    public void sendInfo2Firebase(User user){

        FirebaseRepository fb = FirebaseRepository.getInstance();
        Repository repository = Repository.getInstance(context);
        // The device list sent alongside the profile comes from the local Repository, not from
        // Firebase.
        fb.saveUserInformation(user.getFirstname(),user.getLastname(),user.getEmail(),user.getBirthday(),repository.getFiloDeviceByUser());

    }

    /**
     * Gives ownerless local devices to uuid: a device whose userId is "" gets the uid and is
     * written back, while devices that already have an owner are left unchanged.
     */
    public void sincLocalDB(String uuid){
        Repository repository = Repository.getInstance(context);
        FirebaseRepository.getInstance();
        List<Filo> list = repository.getFiloDevice();
        if(list!=null && !list.isEmpty())
            for(Filo filo : list){
                if(filo.getUserId().equals("")) {
                    filo.setUserId(uuid);
                    repository.updateFiloUser(filo);
                }
            }
    }

    /**
     * Delegates fully to FirebaseRepository; the result arrives through the listener's
     * getRemoteData or userDoesntExist.
     */
    public void getRemoteDataUser(Context c, final ListenerDataOfUser listener) {

        FirebaseRepository fb = FirebaseRepository.getInstance();
        fb.getDataUserOnFirebase(listener);

    }

    /**
     * Writes to a private preferences file named after the user id. Provider is always stored as
     * "email", including for users that arrive through sendFBInfo2Firebase.
     */
    public void saveOnSharedPreference(User u){

        SharedPreferences pref = context.getSharedPreferences(u.getId(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("provider","email");
        editor.putString("email",u.getEmail());

        // Null or empty names are skipped, so a value saved earlier in the same file is kept
        // rather than erased.
        if(u.getFirstname()!=null && !u.getFirstname().isEmpty())
            editor.putString("firstname",u.getFirstname());
        if(u.getLastname()!=null && !u.getLastname().isEmpty()) editor.putString("lastname",u.getLastname());
        if(u.getBirthday()!=null)  editor.putLong("birthday", u.getBirthday());

        // commit() writes synchronously, so the values are on disk before this method returns.
        editor.commit();

    }


    /**
     * Reads the file written by saveOnSharedPreference. Missing keys come back as null strings and
     * a birthday of -1; the id is always the uid passed in.
     */
    public User getBySharedPreference(String uid){
        SharedPreferences pref = context.getSharedPreferences(uid, Context.MODE_PRIVATE);
        User u = new User();
        u.setEmail(pref.getString("email", null));
        u.setFirstname(pref.getString("firstname", null));
        u.setLastname(pref.getString("lastname", null));
        u.setBirthday(pref.getLong("birthday", -1));
        u.setProvider(pref.getString("provider", null));
        u.setId(uid);
        return u;
    }


    public void sendEmailVerification(FirebaseUser fuser){
        // The verification email is requested asynchronously; nothing else in this method waits
        // for the outcome.
        fuser.sendEmailVerification()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        boolean sending = task.isSuccessful();

                    }
                });
    }



    /**
     * Reconciles local terms acceptance with Firebase, with the branch chosen by which
     * ListenerCredentialOnUser callback FirebaseRepository invokes.
     */
    public void sincTermsCondition() {

        FirebaseRepository fbRep = FirebaseRepository.getInstance();
        fbRep.getCredentialByFirebaseAndEventualySave(new ListenerCredentialOnUser() {
            @Override
            public void credentialAlreadySaved() {
                // Already on Firebase, so only the two local flags are written, with no remote
                // save and no metrics event.
                SettingPreference pref = SettingPreference.getInstance();
                pref.saveAcceptedTermCondition(context);
                SettingPreference.getInstance().saveAcceptedTermCondition(context, FirebaseAuth.getInstance().getUid());
            }

            @Override
            public void credential2Save() {
                // save on firebase
                Log.d("ExternalIP","terms 2 save");
                // Not yet on Firebase, so the full save runs, including the remote write, the
                // event and clearing the temporary flag.
                saveTermsCondition();
            }
        });
    }



    /**
     * Same pattern as sincTermsCondition, but for privacy consent, and only the per-uid flag is
     * written in the already-saved case.
     */
    public void sincPrivacyPolicy() {

        FirebaseRepository fbRep = FirebaseRepository.getInstance();
        fbRep.getPrivacyByFirebaseAndEventualySave(new ListenerCredentialOnUser() {
            @Override
            public void credentialAlreadySaved() {
                SettingPreference.getInstance().savePrivacyPolicyAccepted(context, FirebaseAuth.getInstance().getUid());
            }

            @Override
            public void credential2Save() {
                savePrivacyPolicy();
            }
        });
    }



    /**
     * Remote save first, then the event, then the local per-uid flag, and the temporary flag is
     * cleared last. Requires a current Firebase user.
     */
    private void savePrivacyPolicy(){

        String uuid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        SettingPreference pref = SettingPreference.getInstance();
        FirebaseRepository fb = FirebaseRepository.getInstance();
        fb.savePrivacy(context);
        HashMap<String,String> param = new HashMap<>();
        param.put("data",""+System.currentTimeMillis());
        param.put("url_link",context.getString(R.string.privacy_policy_url));
        if(metrics == null)
            metrics = AppMetrics.getInstance(context);

        metrics.logComplexEvent(context.getString(R.string.privacy_accepted),param);
        pref.savePrivacyPolicyAccepted(context, uuid);
        pref.clearPrivacyTempPreference(context);

    }


    /**
     * Returns "F" plus the last three characters of the uid, for example uid "abc123xyz" gives
     * "Fxyz". A uid shorter than three characters makes substring throw.
     */
    public String getKey(){
        String uuid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        return "F"+uuid.substring(uuid.length()-3,uuid.length());
    }

    public void sincNewsletter(User u) {

        SettingPreference pref = SettingPreference.getInstance();
        // Runs only once the newsletter prompt has been shown (a non-null value), and then passes
        // on the stored subscribe choice.
        if(pref.getShowedNewsletter(context)!=null) {
            TermsUtility.subscribeUser(u,context,pref.getSubscribeNewsletter(context));
        }

    }


    /**
     * Same Firebase check as sincPrivacyPolicy, but the caller's listener decides what happens.
     */
    public void getFirebasePrivacyAccepted(ListenerCredentialOnUser listener){
        FirebaseRepository fbRep = FirebaseRepository.getInstance();
        fbRep.getPrivacyByFirebaseAndEventualySave(listener);
    }


    /**
     * Asks the Graph API for the current user's name and email fields and reports the result
     * asynchronously through listener.
     */
    public void getUserFBProfile(AccessToken currentToken, final OnReadyListener listener) {

        Bundle params = new Bundle();
        params.putString("fields", "first_name, last_name, email");
        GraphRequest request = GraphRequest.newMeRequest(currentToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {

                Log.v("LoginActivity Response ", response.toString());

                User user = new User();

                try {

                       // Only fields present in the response are copied, so missing ones stay
                       // unset on the User.
                       if(object.has("email"))  user.setEmail(object.getString("email"));
                       if(object.has("first_name"))user.setFirstname(object.getString("first_name"));
                       if(object.has("last_name"))user.setLastname(object.getString("last_name"));
                       user.setProvider("facebook");
                       user.setDisplayName(object.has("first_name")?object.getString("first_name"):" " + (object.has("last_name")?object.getString("last_name"):""));

                } catch (JSONException exc){
                    // Parse errors are only logged; the listener still receives the partly filled
                    // user.
                    Log.e("SignUpEXC",exc.getMessage());
                } catch (Exception exc) {
                    Log.e("SignUpEXC",exc.getMessage());
                }

                if(listener != null)
                    listener.onReady(user);

            }

        });

        request.setParameters(params);
        request.executeAsync();
    }
    public interface OnReadyListener{
        void onReady(User user);
    }

    /**
     * Sends the fetched Facebook profile to Firebase and preferences. The id and display name from
     * the supplied user replace those built from the profile.
     */
    public void sendFBInfo2Firebase(final User user, AccessToken currentToken) {

        getUserFBProfile(currentToken, new OnReadyListener() {
            @Override
            public void onReady(User u) {

                u.setId(user.getId());
                u.setDisplayName(user.getDisplayName());
                Log.i("FB_ACCESS",u.toString());

                sendInfo2Firebase(u);
                saveOnSharedPreference(u);
            }
        });
    }
}
