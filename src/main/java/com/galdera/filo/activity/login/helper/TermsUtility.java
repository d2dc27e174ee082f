/*
 * Decides whether terms, privacy and newsletter choices are already recorded before a sign-in may
 * go ahead, and shows the matching dialog when they are not. Most checks read SettingPreference,
 * using either the temporary flags kept before an account exists or per-user values keyed by id.
 * chooseHowShow is the entry point. It returns true only when nothing is missing; otherwise it
 * opens a dialog or starts a remote lookup and returns false. subscribeUser fills in a missing
 * name or email from remote data, then createAndSendRequest posts a form to a newsletter API on a
 * background OkHttp call and clears the temporary newsletter preference when the call succeeds.
 */
package com.galdera.filo.activity.login.helper;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.facebook.Profile;
import com.galdera.filo.ProjectConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.User;
import com.galdera.filo.activity.login.listener.ListenerCredentialOnUser;
import com.galdera.filo.activity.login.listener.ListenerDataOfUser;
import com.galdera.filo.activity.utility.ManageUserContact;
import com.galdera.filo.activity.utility.dialog.ControlDialog;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.SettingPreference;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class TermsUtility {


    /**
     * Reads the non-temporary terms flag, unlike termsAccepted, which reads the temporary one.
     */
    public boolean oldTermsAccepted(Context ctx){
        return SettingPreference.getInstance().getAcceptedTermCondition(ctx);
    }

    public boolean termsAccepted(Context ctx){
        return  SettingPreference.getInstance().getAcceptedTermConditionTemp(ctx);
    }

    public boolean privacyAccepted(Context ctx){
        return SettingPreference.getInstance().getAcceptedPrivacyPolicyTemp(ctx);
    }

    public boolean termsAcceptedByUser(Context ctx, String id){
        return  SettingPreference.getInstance().getAcceptedTermCondition(ctx,id);
    }

    public boolean privacyAcceptedByUser(Context ctx, String id){
        return SettingPreference.getInstance().getPrivacyPolicyAccepted(ctx, id);
    }

    /**
     * Returns a boxed Boolean; chooseHowShow treats null as a newsletter choice that has not been
     * recorded yet.
     */
    public Boolean subscribeToNewsLetterTemp(Context ctx){
        return SettingPreference.getInstance().getShowedNewsletter(ctx);
    }

    public boolean subscribeToNewsLetter(Context ctx, String id){
        return SettingPreference.getInstance().getSubscribeNewsletter(ctx,id);
    }

    public boolean subscribeToNewsLetter(Context ctx){
        return SettingPreference.getInstance().getSubscribeNewsletter(ctx);
    }

    public void clearTempTermsSettings (Context ctx){
        SettingPreference.getInstance().clearAllTermAndPrivacyTempPreference(ctx);
    }

    /**
     * With a userID, only that user's privacy acceptance matters. Without one, the temporary terms
     * and privacy flags are checked, plus a recorded newsletter choice when
     * ProjectConfiguration.haveNewsletter is set. Every missing case shows a dialog or starts a
     * lookup and returns false; true means the caller may proceed.
     */
    public boolean chooseHowShow(final AppCompatActivity context, final String userID){
        if(userID != null){
            if (!privacyAcceptedByUser(context,userID)) {
                Log.i("ALREADY_ON_FB", "TEST HO CHIESTO PROPERTY");
                final UserUtility userUtility = new UserUtility(context);
                // The lookup answers asynchronously. If the acceptance is already stored remotely,
                // it is copied into local preferences; otherwise the privacy dialog is shown.
                userUtility.getFirebasePrivacyAccepted(new ListenerCredentialOnUser() {
                    @Override
                    public void credentialAlreadySaved() {
                        Log.i("ALREADY_ON_FB", "TEST");
                        SettingPreference.getInstance().savePrivacyPolicyAccepted(context,userID);
                    }

                    @Override
                    public void credential2Save() {
                        Log.i("NOT_ALREADY_ON_FB", "TEST");
                        // The local flag is checked again when the remote answer arrives, so the
                        // dialog does not open for a user who has meanwhile been marked as
                        // accepted.
                        if(!SettingPreference.getInstance().getPrivacyPolicyAccepted(context, userID))
                            showDialogPrivacy(context,userID,null);
                    }
                });
                // Returns false at once, whatever the remote answer turns out to be; the caller
                // has to call again later to get true.
                return false;
            }
        } else if(ProjectConfiguration.haveNewsletter) {
            // Example: terms and privacy accepted but no newsletter choice stored, so the null
            // check trips, the terms dialog opens and false is returned.
            if ((!termsAccepted(context))||
                    (!privacyAccepted(context))||
                    (subscribeToNewsLetterTemp(context) == null)
                    ) {
                Log.i("NOT_ALREADY_ON_FB", "ELSE TEST" + termsAccepted(context));
                Log.i("NOT_ALREADY_ON_FB", "ELSE TEST" + privacyAccepted(context));
                Log.i("NOT_ALREADY_ON_FB", "ELSE TEST" + (subscribeToNewsLetterTemp(context) == null));
                Log.i("NOT_ALREADY_ON_FB", "ELSE TEST");
                this.showDialogTermsCondition(context,userID);
                return false;
            }
        } else {
            // Without a newsletter, a stored newsletter choice is not required; the log line still
            // prints its null check.
            if ((!termsAccepted(context))||
                    (!privacyAccepted(context))
                    ) {
                Log.i("NOT_ALREADY_ON_FB", "ELSE TEST" + termsAccepted(context));
                Log.i("NOT_ALREADY_ON_FB", "ELSE TEST" + privacyAccepted(context));
                Log.i("NOT_ALREADY_ON_FB", "ELSE TEST" + (subscribeToNewsLetterTemp(context) == null));
                Log.i("NOT_ALREADY_ON_FB", "ELSE TEST");
                this.showDialogTermsCondition(context,userID);
                return false;
            }
        }
        return true;

    }

    public void showDialogTermsCondition(AppCompatActivity ctx, String id){
        ControlDialog.getInstance().createNewTermsCondition(ctx.getSupportFragmentManager(), id);
    }

    /**
     * The privacy dialog is created first, and the old dialogFragment is dismissed 1000 ms later.
     * When dialogFragment is null, only the new dialog is shown.
     */
    public void showDialogPrivacy(AppCompatActivity ctx, String id, final DialogFragment dialogFragment){
        ControlDialog.getInstance().createPrivacyPolicyDialog(ctx.getSupportFragmentManager(), id);
        if(dialogFragment!=null) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    dialogFragment.dismiss();
                }
            }, 1000);
        }
    }

    /**
     * haveToShowNewsLetter runs first. After 1000 ms the given dialog is dismissed; the
     * IllegalStateException that dismiss can raise once the fragment state has been saved is
     * caught and logged.
     */
    public void createSubscribeDialog(final AppCompatActivity ctx, String id, final DialogFragment dialogFragment){
        ManageUserContact userControl = new ManageUserContact();
        userControl.haveToShowNewsLetter(ctx,id);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if(dialogFragment!=null) {
                    try {
                        dialogFragment.dismiss();
                    } catch (IllegalStateException exc){
                        Log.i("EXC", exc.getMessage());
                    }

                }
            }
        }, 1000);
    }

    /**
     * When email, first name or last name is null or empty, the remote record is fetched and used
     * for the request instead of the local one. Otherwise the local user is sent as it is.
     */
    public static void subscribeUser(final User user, final Context context, final boolean subscribeOrNot){
        if(user.getEmail()==null || user.getEmail().isEmpty() ||
                user.getFirstname()==null || user.getFirstname().isEmpty() ||
                user.getLastname()==null || user.getLastname().isEmpty())
        {
            //IT IS NECESSARY TO RETRIVE USER'S INFORMATION FROM DATABASE
            UserUtility userUtility = new UserUtility(context);
            userUtility.getRemoteDataUser(context, new ListenerDataOfUser() {
                @Override
                public void getRemoteData(User remoteUser) {
                    createAndSendRequest(context, remoteUser,subscribeOrNot);
                    try{
                        // The provider is set from whether a Facebook profile is current; any
                        // exception while saving to shared preferences is swallowed after the
                        // request has already been sent.
                        if(Profile.getCurrentProfile()!=null){
                            remoteUser.setProvider("facebook");
                        }else {
                            remoteUser.setProvider("email");
                        }
                        UserUtility userUtility = new UserUtility(context);
                        userUtility.saveOnSharedPreference(remoteUser);
                    } catch (Exception exc) {
                    }
                }

                @Override
                public void userDoesntExist() {
                    // Only a non-null email is required here, so a user missing from the remote
                    // store can still be sent with empty names.
                    if(user.getEmail()!=null){
                        createAndSendRequest(context, user,subscribeOrNot);
                    }
                }
            });
        } else {
            createAndSendRequest(context, user,subscribeOrNot);
        }

    }

    // Form-encodes a user-supplied value so it cannot add or alter request parameters
    private static String encodeFormValue(String value){
        try {
            // String.valueOf turns a null value into the text "null" before encoding. UTF-8 is a
            // charset every Java platform must support, so the fallback branch is not expected to
            // run. Example: "a b@x" becomes "a+b%40x".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Builds the form body by hand as key=value pairs joined by "&". The three user values are
     * encoded through encodeFormValue; the other values are appended as they are.
     */
    private static void createAndSendRequest(final Context ctx, User user, boolean subscribeOrNot){
        // Nothing is sent when no key is stored.
        String activecampaignKey = SettingPreference.getInstance().getActiveCampaignKey(ctx);
        if(activecampaignKey != null) {
            String userFirstname = user.getFirstname();
            String userLastname = user.getLastname();
            String userEmail = user.getEmail();
            String tags;
            // The tag set depends on whether a Facebook profile is current at send time, not on
            // the provider saved for the user.
            if (Profile.getCurrentProfile() != null) {
                tags = "android,facebook_signin";
            } else {
                tags = "android,custom_signin";
            }
            String listNum = "24";
            OkHttpClient client = new OkHttpClient();
            HttpUrl.Builder urlBuilder
                    = HttpUrl.parse("https://newsletter-api.example/admin/api.php").newBuilder();
            String api_key = "api_key=" + activecampaignKey;
            String api_action = "api_action=" + "contact_add";
            String email = "email=" + encodeFormValue(userEmail);
            String first_name = "first_name=" + encodeFormValue(userFirstname);
            String last_name = "last_name=" + encodeFormValue(userLastname);
            String status = "p[+" + listNum + "]=" + listNum;
            String api_output = "api_output=" + "json";
            String field = "field[+58,0]=" + ctx.getString(R.string.app_language);
            String status_mailing_list;
            String tags_subscription;
            // subscribeOrNot picks the status value. Example: true gives "status[24]=1" with the
            // base tags, while false gives "status[24]=2" and appends ",non_iscritti_via_app" to
            // the tags.
            if (subscribeOrNot) {
                status_mailing_list = "status[" + listNum + "]=" + "1";
                tags_subscription = "tags=" + tags;
            } else {
                status_mailing_list = "status[" + listNum + "]=" + "2";
                tags_subscription = "tags=" + tags + ",non_iscritti_via_app";
            }
            String formPost = api_key + "&" + api_action + "&" + email + "&" + first_name + "&" + last_name + "&" + status + "&" + api_output + "&" + tags_subscription + "&" + status_mailing_list + "&" + field;
            RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), formPost);
            String url = urlBuilder.build().toString();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            // enqueue returns immediately, and the callbacks run on an OkHttp background thread
            // rather than the UI thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, IOException e) {
                    Log.e("ERROR", "error in getting response from firebase cloud function");
                }

                @Override
                public void onResponse(Call call, final Response response) {

                    ResponseBody responseBody = response.body();
                    if (!response.isSuccessful()) {
                        Log.e("ERROR", "fail response from active campaign");
                        // The body is closed on the failure path to release the connection.
                        responseBody.close();
                    } else {
                        try {
                            // string() reads the whole body and closes it. The temporary
                            // newsletter preference is cleared only on a successful response that
                            // could be read.
                            Log.i("NO_ERROR", responseBody.string().toString());
                            SettingPreference.getInstance().clearNewsletterTempPreference(ctx);
                        } catch (IOException e) {
                            Log.e("ERROR", "Problem in reading response " + e);
                        }
                    }
                }
            });
        }
    }
}
