/*
 * Signs a user in either with email and password or through Facebook, and both ways end in a
 * Firebase Authentication sign-in. Each button first checks Google Play services with
 * isPlayServicesAvailable. On success a User is built and handed to UserUtility to sync terms, to
 * sync the local database when devices exist and to upload the profile; it is then saved to shared
 * preferences, and NavigationUtility chooses the next screen. The Facebook path is a chain: the
 * button starts a Facebook login, the SDK result returns through onActivityResult to
 * facebookCallback, a Graph request fetches profile fields, and those feed a Firebase credential
 * sign-in. Failures are logged to AppMetrics with an error parameter and shown as a field error,
 * an alert or a toast.
 */
package com.galdera.filo.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.TermsUtility;
import com.galdera.filo.activity.login.helper.UserUtility;
import com.galdera.filo.activity.utility.dialog.AlertManager;
import com.galdera.filo.activity.utility.dialog.ControlDialog;
import com.galdera.filo.activity.utility.utils.CheckControlOn;
import com.galdera.filo.activity.utility.utils.CheckGooglePlayServiceOn;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.activity.utility.widget.EditTextWidget;
import com.galdera.filo.repository.Repository;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityLogin extends AppCompatActivity {

    private AuthCredential credential;
    CallbackManager callbackManager;
    EditTextWidget email;
    EditTextWidget password;
    String TAG = "log";
    FirebaseAuth mAuth;
    private Task<AuthResult> user_logged;
    ProgressBar progressBar;
    boolean anonimo=false;
    private boolean olduser=false;
    private TextInputLayout ti_email;
    private TextInputLayout ti_password;
    private TextView not_already_signup;
    private CustomizeAppBar appbar;
    private AppMetrics metrics;
    Button login_button;
    TextView forgot;
    Button facebook_relative_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_login);
        FiloConfiguration.checkFontAndZoomSettings(this);
        appbar = new CustomizeAppBar(this);
        // olduser is true when the local repository already holds at least one device at creation
        // time; only then does a successful login sync the local database under the new user id.
        if (Repository.getInstance(this).getFiloDevice().size() > 0){
            olduser = true;
        }
        Log.i("LOGGATO_ACT", "" + anonimo);
        metrics = AppMetrics.getInstance(this);
        not_already_signup = (TextView) findViewById(R.id.not_already_signup);
        // The sign-up prompt shows the plain question followed by a space and the styled sign-in
        // word; changeTipColor applies the style to the second part only.
        changeTipColor(not_already_signup, getString(R.string.not_signup_already), " " + getString(R.string.signin));
        email = (EditTextWidget) findViewById(R.id.email);
        password = (EditTextWidget) findViewById(R.id.password);
        ti_email = (TextInputLayout) findViewById(R.id.ti_email);
        ti_password = (TextInputLayout) findViewById(R.id.ti_password);
        login_button = (Button) findViewById(R.id.button_login);
        forgot = (TextView) findViewById(R.id.forgot);
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metrics.logSimpleEvent(getString(R.string.login_forgotpwd));
                // Forgot password opens on top of this screen without finishing it, so Back
                // returns to the login form.
                Intent intent = new Intent(ActivityLogin.this, ForgotPassword.class);
                startActivity(intent);
            }
        });

        not_already_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metrics.logSimpleEvent(getString(R.string.login_nouser_gosignup));
                Intent intent = new Intent(ActivityLogin.this, SignupActivity.class);
                // The extra tells SignupActivity it was opened from login, and this screen
                // finishes, so Back from sign-up does not return here.
                intent.putExtra("CallbyLogin",true);
                startActivity(intent);
                ActivityLogin.this.finish();
            }
        });

        // Register the Facebook login callback
        callbackManager = CallbackManager.Factory.create();
        // Registration must happen before any Facebook login starts; results reach
        // facebookCallback only because onActivityResult forwards them to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

        facebook_relative_layout = (Button) findViewById(R.id.facebook_relative_layout);
        facebook_relative_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled immediately to stop repeated taps; re-enabled here on failure, in
                // trySignupWithFacebook when no login starts, or when the login fails.
                facebook_relative_layout.setEnabled(false);
                if (isPlayServicesAvailable())
                    trySignupWithFacebook();
             else
                    facebook_relative_layout.setEnabled(true);
            }
        });

        progressBar=(ProgressBar) findViewById(R.id.loadingPanel);
        // The spinner starts hidden; it is shown once Facebook profile data arrives and hidden
        // again by goToActivity or after a failed Firebase sign-in.
        progressBar.setVisibility(View.GONE);

        email.setAddTextChangedListener(ti_email);
        password.setAddTextChangedListener(ti_password);

        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Play services are missing or outdated, isPlayServicesAvailable has already
                // shown its own prompt, and no sign-in starts.
                if (isPlayServicesAvailable())
                login_with_email();
            }
        });
    }

    private void login_with_email() {
        // FirebaseAuth is fetched on each attempt and kept in the field, because the completion
        // callback reads the signed-in user from it.
        mAuth = FirebaseAuth.getInstance();
        // Both fields must pass EditTextWidget's non-empty check; otherwise the else branch marks
        // the first failing field, email before password, and nothing is sent.
        if (email.checkNotNullorEmpty(email.getValue()) && password.checkNotNullorEmpty(password.getValue())) {
            Log.i("I WAS", "FIRST SIGNIN");
            if (mAuth != null) {
                // The sign-in runs asynchronously; both listeners are bound to this activity, so
                // the Tasks API drops them if the activity stops before the task completes.
                user_logged = mAuth.signInWithEmailAndPassword(email.getValue(), password.getValue());
                try {
                    user_logged.addOnFailureListener(ActivityLogin.this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.i("FAILED_AUTH", e.getMessage());
                        }
                    }).addOnCompleteListener(ActivityLogin.this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, update UI with the signed-in user's information
                                Log.d(TAG, "signInWithEmail:success");
                                // On success getCurrentUser returns the newly signed-in account;
                                // its email and display name, plus the uid from the task result,
                                // fill the User record.
                                FirebaseUser user = mAuth.getCurrentUser();
                                metrics.logSimpleEvent(getString(R.string.login_withemail));
                                User user2Firestore = new User();

                                user2Firestore.setEmail(user.getEmail());
                                user2Firestore.setDisplayName(user.getDisplayName());
                                user2Firestore.setId(task.getResult().getUser().getUid());
                                UserUtility userUtility = new UserUtility(ActivityLogin.this);
                                userUtility.sincTermsCondition();
                                if(olduser) {
                                    userUtility.sincLocalDB(user2Firestore.getId());
                                }
                                // The profile upload and the shared-preference copy use the same
                                // User, whose id is the Firebase uid from this sign-in.
                                userUtility.sendInfo2Firebase(user2Firestore);
                                userUtility.saveOnSharedPreference(user2Firestore);
                                goToActivity();
                                // finish comes after navigation has started, so the login screen
                                // leaves the back stack once the next screen opens.
                                finish();
                            } else {
                                // If sign in fails, display a message to the user.
                                boolean manageUI = false;
                                // message defaults to the wrong email or password text; only a
                                // user collision replaces it, and an invalid-user error adds no
                                // parameter and keeps this default.
                                String message = getString(R.string.email_or_password_wrong);
                                HashMap<String,String> params = new HashMap<>();
                                try {
                                    // Rethrowing the task's exception lets the catch clauses sort
                                    // it by Firebase type; the first matching clause wins, so the
                                    // more specific clauses must stay above broader ones and the
                                    // final Exception catch.
                                    throw task.getException();
                                } catch(FirebaseAuthWeakPasswordException e) {
                                    Log.i("FILO", "weak");
                                    params.put("error","WeakPassword");
                                } catch(FirebaseAuthInvalidCredentialsException e) {
                                    Log.i("FILO", "weakinvalid");
                                    params.put("error","InvalidCredentials");
                                } catch(FirebaseAuthInvalidUserException e) {
                                } catch(FirebaseAuthUserCollisionException e) {
                                    Log.i("FILO", "weakcollision");
                                    params.put("error","UserCollision");
                                    message = getString(R.string.error_account_already_in_use);
                                } catch(Exception e) {
                                    Log.e(TAG, e.getMessage());
                                    // A network failure is recognised only by this message text;
                                    // it gets a connectivity alert and sets manageUI, so the
                                    // password-field error is skipped.
                                    if(e.getMessage().contains("A network error")){
                                        new AlertManager(ActivityLogin.this).showError(getString(R.string.mustconnection2internet));
                                        manageUI = true;
                                    }
                                    params.put("error",e.getMessage());
                                }
                                if(!manageUI){
                                    // Every failure except the network case is shown on the
                                    // password field, including errors about the account rather
                                    // than the password.
                                    ti_password.setError(message);
                                }
                                Log.w("ACTIVITY_LOGIN", "signInWithEmail:failure " + task.getException());
                                // Each failure is logged under login_withemail_error with its
                                // params; for example, a wrong password yields
                                // {error=InvalidCredentials}, and an invalid user yields an empty
                                // map.
                                metrics.logComplexEvent(getString(R.string.login_withemail_error),params);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.i("FILO", ex.toString());
                    Log.i("FILO", ex.toString());
                }
            }
        } else {
            if (!email.checkNotNullorEmpty(email.getValue()))
                ti_email.setError(getString(R.string.fields_cant_empty));
            else
                ti_password.setError(getString(R.string.fields_cant_empty));
        }
    }


    public void changeTipColor(TextView tv, String st1, String st2) {
        SpannableString str = new SpannableString(st1+st2);
        // The span covers only st2, from index st1.length() to the end; for example, with st1 "Not
        // registered?" (15 characters) and st2 " Sign in", characters 15 to 23 get the redandbold
        // style.
        str.setSpan(new TextAppearanceSpan(this, R.style.redandbold), st1.length(), (st1+st2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(str);
    }

    public void signUpWithFacebook() {

        // Only public_profile and email are requested; the outcome arrives later through
        // onActivityResult and facebookCallback, not as a return value.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Registered in onCreate; each outcome that does not lead to navigation re-enables the
     * Facebook button, which the click handler disabled.
     */
    public FacebookCallback facebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.i("LOG", "successFacebook");
            // The Facebook profile is fetched before the Firebase sign-in; the fields parameter
            // set below limits which keys the returned JSON can contain.
            GraphRequest reply_request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Log.v("LoginActivity Response ", response.toString());
                            progressBar.setVisibility(View.VISIBLE);
                            final User u = new User();
                            try {
                                // Each field is copied only when present; with no first_name, the
                                // display name becomes a space plus the last name, such as " Doe",
                                // or a single space when both names are missing.
                                if(object.has("email"))
                                u.setEmail(object.getString("email"));
                                if(object.has("first_name"))
                                u.setFirstname(object.getString("first_name"));
                                if(object.has("last_name"))
                                u.setLastname(object.getString("last_name"));
                                u.setProvider("facebook");
                                if( object.has("first_name"))
                                    u.setDisplayName(object.getString("first_name"));
                                else
                                    u.setDisplayName(" "+(object.has("last_name")?object.getString("last_name"):""));


                            } catch (Exception e) {
                            }

                            //Facebook Auth
                            AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                            // The Firebase credential comes from the Facebook access token alone,
                            // so the Firebase sign-in does not depend on which Graph fields were
                            // returned.
                            FirebaseAuth auth = FirebaseAuth.getInstance();
                                Log.i("I WAS","FIRST SIGNIN");
                                auth.signInWithCredential(credential)
                                        .addOnCompleteListener(ActivityLogin.this, new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                if (task.isSuccessful()) {
                                                    // The Firebase uid becomes the User id before any
                                                    // sync step, since sincLocalDB and the upload read
                                                    // it from u.
                                                    u.setId(task.getResult().getUser().getUid());
                                                    UserUtility userUtility = new UserUtility(ActivityLogin.this);
                                                    userUtility.sincTermsCondition();
                                                    if(olduser) {
                                                        userUtility.sincLocalDB(u.getId());
                                                    }
                                                    // Unlike the email path, the Facebook path also
                                                    // syncs the privacy policy and the newsletter choice
                                                    // for u.
                                                    userUtility.sincPrivacyPolicy();
                                                    userUtility.sincNewsletter(u);
                                                    userUtility.sendInfo2Firebase(u);
                                                    userUtility.saveOnSharedPreference(u);
                                                    metrics.logSimpleEvent(getString(R.string.login_withfb));
                                                    // The button text switches to the Facebook log-out
                                                    // label, and the button stays disabled, since only
                                                    // the failure paths re-enable it.
                                                    facebook_relative_layout.setText(getString(R.string.com_facebook_loginview_log_out_button));
                                                    goToActivity();
                                                } else {
                                                    HashMap<String, String> params = new HashMap<String, String>();
                                                    // If sign in fails, log the failure.
                                                    Log.w("Login", "signInWithCredential:failure " + task.getException());
                                                    // The failure message is stored as the error
                                                    // parameter under login_withfb_failed, the same
                                                    // event that cancel and SDK errors use.
                                                    params.put("error",task.getException().getMessage());
                                                    metrics.logComplexEvent(getString(R.string.login_withfb_failed), params);
                                                    Toast.makeText(ActivityLogin.this, "Autentication Failed", Toast.LENGTH_LONG).show();
                                                    progressBar.setVisibility(View.GONE);
                                                    facebook_relative_layout.setEnabled(true);
                                                }
                                            }
                                        });


                        }
                    });
            Bundle reply_parameters = new Bundle();
            reply_parameters.putString("fields", "id,first_name,last_name,email");
            reply_request.setParameters(reply_parameters);
            // The Graph call runs asynchronously, so onSuccess returns at once, and the Firebase
            // sign-in happens later in onCompleted.
            reply_request.executeAsync();
        }

        @Override
        public void onCancel() {
            Log.i("LOG", "nosuccessFacebook");
            HashMap<String,String> params = new HashMap<>();
            params.put("error","nosuccessFacebook");
            metrics.logComplexEvent(getString(R.string.login_withfb_failed), params);
            facebook_relative_layout.setEnabled(true);
        }

        @Override
        public void onError(FacebookException exception) {
            Log.i("LOG", exception.toString());
            // Only a message containing CONNECTION_FAILURE gets the connectivity alert; every
            // error is still logged and re-enables the button.
            if(exception.getMessage().contains("CONNECTION_FAILURE")){
                new AlertManager(ActivityLogin.this).showError(getString(R.string.mustconnection2internet));
            }
            HashMap<String,String> params = new HashMap<>();
            params.put("error",exception.getMessage());
            metrics.logComplexEvent(getString(R.string.login_withfb_failed), params);
            facebook_relative_layout.setEnabled(true);
        }
    };

    /**
     * Called only after a successful Firebase sign-in on either path; NavigationUtility picks the
     * next screen, then the spinner is hidden, and any exception from that step is ignored.
     */
    private void goToActivity(){
        NavigationUtility navigationUtility = new NavigationUtility();
        navigationUtility.signUpNavigation(this);
        try{
            progressBar.setVisibility(View.GONE);}
        catch(Exception e){
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
// Pass the activity result to the Facebook SDK to process
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Home in the app bar is treated as Back, so it also runs loginBack, and the close
                // is logged after that.
                onBackPressed();
                metrics.logSimpleEvent(getString(R.string.login_close));
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // The default handling finishes this activity first; loginBack then receives it to decide
        // where navigation goes.
        super.onBackPressed();
        NavigationUtility navigationUtility = new NavigationUtility();
        navigationUtility.loginBack(this);
    }

    /**
     * Returns true only when Play services are both installed and up to date; each false case has
     * already shown the user a dialog, or an update prompt whose texts include the device name.
     */
    public boolean isPlayServicesAvailable() {
        if (CheckGooglePlayServiceOn.playServicesIsntAvailable(this)) {
            new CheckControlOn(this);
                ControlDialog.getInstance().createPlayServicesDialog(getSupportFragmentManager());
            return false;
        } else if (CheckGooglePlayServiceOn.isntUpdated(this)) {
            CheckGooglePlayServiceOn.activateGooglePlayServices(this,getString(R.string.updateUserPlayServices,getString(R.string.device_name)),getString(R.string.downloadUserPlayServices,getString(R.string.device_name)));
            return false;
        }
        return true;
    }

    public void trySignupWithFacebook(){
        TermsUtility termsUtility = new TermsUtility();
        // Facebook login starts only when the terms helper returns true; otherwise the button is
        // re-enabled at once, and a started login re-enables it when it fails.
        if(termsUtility.chooseHowShow(ActivityLogin.this,null)) signUpWithFacebook();
        else facebook_relative_layout.setEnabled(true);
    }
}
