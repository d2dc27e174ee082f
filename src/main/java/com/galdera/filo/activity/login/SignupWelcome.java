/*
 * A welcome screen that offers three ways in: the email signup screen, the login screen, or
 * Facebook sign-in exchanged for a Firebase credential. The Facebook path is a chain. The button
 * checks Play Services, then TermsUtility.chooseHowShow must report the terms as accepted before
 * LoginManager starts. The result comes back through onActivityResult into callbackManager, which
 * calls fbcall. On success fbcall signs into FirebaseAuth, syncs the user's choices through
 * UserUtility, navigates on and finishes. The Facebook button and progress bar are shared state
 * that every outcome of fbcall resets.
 */
package com.galdera.filo.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.ProjectConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.TermsUtility;
import com.galdera.filo.activity.login.helper.UserUtility;
import com.galdera.filo.activity.utility.dialog.ControlDialog;
import com.galdera.filo.activity.utility.utils.CheckControlOn;
import com.galdera.filo.activity.utility.utils.CheckGooglePlayServiceOn;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.repository.Repository;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Arrays;
import java.util.HashMap;

public class SignupWelcome extends AppCompatActivity {

    private CustomizeAppBar appbar;
    private boolean anonimo = false;
    /**
     * True when the repository already holds at least one saved device; fbcall then also calls
     * sincLocalDB for the signed-in user's uid.
     */
    private boolean olduser = false;
    private AppMetrics metrics;
	private ProgressBar progressBar;
	Button signupwithemail;
	Button signupwithfb;
	TextView already_user;
    TextView accept_term_cond;

    /**
     * Created in onCreate and fed by onActivityResult; it is the only route by which Facebook's
     * login result reaches fbcall.
     */
    private CallbackManager callbackManager;
    /**
     * The Facebook sign-in button: signUpWithFacebook disables it while a login is in flight, and
     * each fbcall outcome enables it again.
     */
    private  Button facebook_relative_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_welcome);
        FiloConfiguration.checkFontAndZoomSettings(this);
        appbar = new CustomizeAppBar(this);
        metrics = AppMetrics.getInstance(this);

        if(Repository.getInstance(this).getFiloDevice().size()>0) {
            olduser = true;
        }

        Log.i("LOGGATO_SIG_W", anonimo + " " + olduser + " ");
        already_user = (TextView) findViewById(R.id.already_user);
        // Shows the two strings joined by a space, with the redandbold appearance applied only to
        // the second part.
        changeTipColor(already_user,getString(R.string.already_user),
                " "+getString(R.string.already_user2));

        signupwithemail = (Button) findViewById(R.id.signup_button);
        signupwithemail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metrics.logSimpleEvent(getString(R.string.welcomesignin_gotosignup));
                NavigationUtility navigationUtility = new NavigationUtility();
                navigationUtility.goToSignup(SignupWelcome.this);
            }
        });

        already_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metrics.logSimpleEvent(getString(R.string.welcomesignin_termscondition));
                NavigationUtility navigationUtility = new NavigationUtility();
                navigationUtility.goToLogin(SignupWelcome.this);
            }
        });

        //facebook
        callbackManager = CallbackManager.Factory.create();
        // Registration comes before any click can start a login, so results forwarded to
        // callbackManager always have fbcall to deliver to.
        LoginManager.getInstance().registerCallback(callbackManager, fbcall);
        facebook_relative_layout = (Button) findViewById(R.id.facebook_relative_layout);
        progressBar = (ProgressBar) findViewById(R.id.loadingPanel);

        facebook_relative_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Play Services is missing or outdated, isPlayServicesAvailable has already
                // shown a dialog; the button is only kept enabled so the user can retry.
                if(isPlayServicesAvailable()) {
                    trySignupWithFacebook();
                } else {
                    facebook_relative_layout.setEnabled(true);
                }
            }
        });
    }


    /**
     * Receives the Facebook login outcome. Success goes on to a Firebase sign-in, while cancel and
     * error both toast, log a failed-signin metric with an "error" entry, hide the spinner and
     * re-enable the button.
     */
    private FacebookCallback<LoginResult> fbcall = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.i("LOG","successFacebook");
            progressBar.setVisibility(View.VISIBLE);
            // Exchanges the Facebook access token for a Firebase credential; the spinner stays
            // visible until Firebase answers.
            AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
            // Because the activity is passed to addOnCompleteListener, the listener is tied to
            // this activity's lifecycle rather than kept indefinitely.
            FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(SignupWelcome.this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        // Only the Firebase uid and display name are copied into User before the
                        // sync calls.
                        FirebaseUser fbuser = task.getResult().getUser();
                        User user = new User();
                        user.setId(fbuser.getUid());
                        user.setDisplayName(fbuser.getDisplayName());
                        UserUtility userUtility = new UserUtility(SignupWelcome.this);
                        userUtility.sincTermsCondition();
                        // Local data is synced only for a device that already had saved devices
                        // (see olduser).
                        if(olduser) {
                            userUtility.sincLocalDB(user.getId());
                        }
                        userUtility.sincPrivacyPolicy();
                        if(ProjectConfiguration.haveNewsletter) {
                            userUtility.sincNewsletter(user);
                        }

                        Log.i("FB", "calculateInfoForFIrebase");
                        userUtility.sendFBInfo2Firebase(user,loginResult.getAccessToken());
                        Log.i("FB", "goToNewActivity");
                        metrics.logSimpleEvent(getString(R.string.signin_withfb));
                        facebook_relative_layout.setEnabled(true);
                        // After success the button shows Facebook's log-out label, although
                        // goToActivity finishes the screen right after.
                        facebook_relative_layout.setText(getString(R.string.com_facebook_loginview_log_out_button));
                        goToActivity();

                    } else {
                        Log.w("SignupWelcome", "signInWithCredential:failure " + task.getException());
                        HashMap<String,String> risultato = new HashMap<>();
                        // The exception's message becomes the "error" value of the logged failure
                        // event.
                        risultato.put("error",task.getException().getMessage());
                        metrics.logComplexEvent(getString(R.string.signin_withfb_failed),risultato);
                        Toast.makeText(SignupWelcome.this, "Autentication Failed", Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);
                        facebook_relative_layout.setEnabled(true);
                    }
                }
            });
        }

        @Override
        public void onCancel() {
            progressBar.setVisibility(View.GONE);
            Log.i("LOG","nosuccessFacebook");
            HashMap<String,String> risultato = new HashMap<>();
            risultato.put("error","nosuccessFacebook");
            Toast.makeText(SignupWelcome.this, "Autentication Failed", Toast.LENGTH_LONG).show();
            metrics.logComplexEvent(getString(R.string.signin_withfb_failed),risultato);
            facebook_relative_layout.setEnabled(true);
        }

        @Override
        public void onError(FacebookException error) {
            progressBar.setVisibility(View.GONE);
            Log.i("LOG",error.toString());
            HashMap<String,String> risultato = new HashMap<>();
            risultato.put("error",error.getMessage());
            Toast.makeText(SignupWelcome.this, "Autentication Failed", Toast.LENGTH_LONG).show();
            metrics.logComplexEvent(getString(R.string.signin_withfb_failed),risultato);
            facebook_relative_layout.setEnabled(true);


        }
    };

    /**
     * Disables the button first so that a second tap cannot start another login. The spinner stays
     * hidden until Facebook reports success. Asks for the public_profile and email read
     * permissions.
     */
    public void signUpWithFacebook(){
        facebook_relative_layout.setEnabled(false);
        progressBar = (ProgressBar) findViewById(R.id.loadingPanel);
        progressBar.setVisibility(View.GONE);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile","email"));
    }

    /**
     * Runs only after a successful Firebase sign-in. finish() takes this screen off the back
     * stack, so Back does not return to it.
     */
    private void goToActivity(){
        NavigationUtility navigationUtility = new NavigationUtility();
        navigationUtility.signUpNavigation(this);
        progressBar.setVisibility(View.GONE);
        finish();
    }

    /**
     * Styles only the characters after normalString. Example: "abc" and " de" give the
     * six-character "abc de", with the span covering positions 3 to 6. With
     * SPAN_EXCLUSIVE_EXCLUSIVE, text later inserted at either edge is left unstyled.
     */
    public void changeTipColor(TextView textTip, String normalString, String colorString){
        SpannableString spannable = new SpannableString(normalString  + colorString);
        TextAppearanceSpan redText = new TextAppearanceSpan(this, R.style.redandbold);
        spannable.setSpan(redText, normalString.length(), (normalString  + colorString).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textTip.setText(spannable);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook SDK never reports back, fbcall never runs, and the
        // button stays disabled.
        if(callbackManager!=null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The app-bar home arrow behaves like Back and also logs a close event; any other item
        // returns false so default handling continues.
        if (id == android.R.id.home) {
            onBackPressed();
            metrics.logSimpleEvent(getString(R.string.welcomesignin_close));
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed(){
        // The default back handling runs first, then welcomeSigninBack performs the app-specific
        // navigation.
        super.onBackPressed();
        NavigationUtility navigationUtility = new NavigationUtility();
        navigationUtility.welcomeSigninBack(this);

    }

    /**
     * Returns true only when Play Services is both present and up to date. Each failing case shows
     * its own dialog: the Play Services dialog, or an update/download prompt naming the device.
     */
    public boolean isPlayServicesAvailable(){
        if (CheckGooglePlayServiceOn.playServicesIsntAvailable(this)){
            new CheckControlOn(this);
            ControlDialog.getInstance().createPlayServicesDialog(getSupportFragmentManager());
            return false;
        } else if (CheckGooglePlayServiceOn.isntUpdated(this)){
            CheckGooglePlayServiceOn.activateGooglePlayServices(this,
                    getString(R.string.updateUserPlayServices, getString(R.string.device_name)),
                    getString(R.string.downloadUserPlayServices, getString(R.string.device_name)));
            return false;
        }
        return true;
    }

    /**
     * Passes no user id to chooseHowShow, so only the temporary acceptances stored on the device
     * are checked. When any is missing, the terms dialog is shown instead of starting the login.
     */
    public void trySignupWithFacebook(){
        TermsUtility termsUtility = new TermsUtility();
        if(termsUtility.chooseHowShow(this, null)){
            signUpWithFacebook();
        } else {
            // A started login keeps the button disabled until fbcall hears its outcome.
            facebook_relative_layout.setEnabled(true);
        }

    }

}
