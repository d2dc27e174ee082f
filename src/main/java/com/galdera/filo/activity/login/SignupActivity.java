/*
 * Registers a new email/password account in Firebase and stores the user's profile. The button
 * handler checks Play Services, then trySignup validates the five fields, gets the terms helper's
 * approval and only then calls signinWithEmail. On success, signinWithEmail builds a User from the
 * form and the Firebase uid and syncs terms, privacy, newsletter and profile data through
 * UserUtility. It then sets the Firebase display name and navigates on once that update completes.
 * On failure it maps the exception to a message and a metrics event, and the progress bar and
 * button enable state carry the UI state between these steps.
 */
package com.galdera.filo.activity.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.TermsUtility;
import com.galdera.filo.activity.login.helper.UserUtility;
import com.galdera.filo.activity.utility.dialog.AlertManager;
import com.galdera.filo.activity.utility.dialog.ControlDialog;
import com.galdera.filo.activity.utility.utils.CheckControlOn;
import com.galdera.filo.activity.utility.utils.CheckGooglePlayServiceOn;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.activity.utility.widget.EditTextWidget;
import com.galdera.filo.repository.Repository;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

import java.util.HashMap;

public class SignupActivity extends AppCompatActivity {
    /**
     * Form widgets, each paired with the TextInputLayout of the matching name on the next line,
     * which is where validation and sign-up errors are shown.
     */
    EditTextWidget firstname, lastname, email, password, confirm_pwd;
    TextInputLayout ti_firstname, ti_lastname, ti_email, ti_password, ti_confpwd;
    TextView button;
    private AppMetrics metrics;
    private ProgressBar progressBar;
    private FirebaseAuth mAuth;
    private AuthCredential credential;
    /**
     * Pending account-creation task; replaced on every sign-up attempt.
     */
    private Task<AuthResult> user_logged;
    String TAG = "log";
    boolean anonymous = false;
    private CustomizeAppBar appbar;
    /**
     * olduser is set when the local repository already holds devices before sign-up, which later
     * triggers syncing the local database to the new uid; parent_login records whether the
     * launching intent flagged a call from the login screen.
     */
    private boolean olduser, parent_login = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signin);
        FiloConfiguration.checkFontAndZoomSettings(this);

        try{
            // Read from the launching intent; false when the extra is absent.
            parent_login = getIntent().getBooleanExtra("CallbyLogin", false);
        }catch (Exception e){

        }



        appbar = new CustomizeAppBar(this);
        metrics = AppMetrics.getInstance(this);
        this.firstname = (EditTextWidget) findViewById(R.id.firstname);
        this.lastname = (EditTextWidget) findViewById(R.id.lastname);
        this.email = (EditTextWidget) findViewById(R.id.email);
        this.confirm_pwd = (EditTextWidget) findViewById(R.id.confirm_pwd);
        this.password = (EditTextWidget) findViewById(R.id.password);

        this.ti_firstname = (TextInputLayout) findViewById(R.id.ti_firstname);
        this.ti_lastname = (TextInputLayout) findViewById(R.id.ti_lastname);
        this.ti_email = (TextInputLayout) findViewById(R.id.ti_email);
        this.ti_password = (TextInputLayout) findViewById(R.id.ti_password);
        this.ti_confpwd = (TextInputLayout) findViewById(R.id.ti_confirm_password);
        progressBar = (ProgressBar) findViewById(R.id.loadingPanel);
        // Hidden until a validated attempt actually starts creating the account, and hidden again
        // when the attempt ends either way.
        progressBar.setVisibility(View.GONE);

        this.button = (TextView) findViewById(R.id.signup_button);
        this.firstname.setAddTextChangedListener(ti_firstname);
        this.lastname.setAddTextChangedListener(ti_lastname);
        this.email.setAddTextChangedListener(ti_email);
        this.password.setAddTextChangedListener(ti_password);
        this.confirm_pwd.setAddTextChangedListener(ti_confpwd);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disabled while the click is handled; every path re-enables it, with trySignup
                // doing so right after starting the request rather than when the request finishes.
                button.setEnabled(false);
                // BUTTON PRESSED
                if (isPlayServicesAvailable()) {
                    trySignup();
                }else{
                    button.setEnabled(true);
                }
            }
        });

    }

    /**
     * Checks fields top to bottom and stops at the first problem, so each press shows one error:
     * an empty last name together with a 5-character password reports only the last name. The
     * order is emptiness of all five fields, then a password shorter than 8 characters, then a
     * mismatch with the confirmation. It returns true only when every check passes.
     */
    private boolean checkEditText() {
        if (!this.checkNotNullorEmpty(firstname.getValue())) {
            this.ti_firstname.setError(getString(R.string.fields_cant_empty));
        } else if (!this.checkNotNullorEmpty(lastname.getValue())) {
            this.ti_lastname.setError(getString(R.string.fields_cant_empty));
        } else if (!this.checkNotNullorEmpty(email.getValue())) {
            this.ti_email.setError(getString(R.string.fields_cant_empty));
        } else if (!this.checkNotNullorEmpty(password.getValue())) {
            this.ti_password.setError(getString(R.string.fields_cant_empty));
        } else if (!this.checkNotNullorEmpty(confirm_pwd.getValue())){
            this.ti_confpwd.setError(getString(R.string.fields_cant_empty));
        } else if(password.getValue().length() < 8){
            this.ti_password.setError(getString(R.string.error_pwd_tooshort));
        } else if(!password.getValue().equals(confirm_pwd.getValue())){
            this.ti_confpwd.setError(getString(R.string.error_same_passwords));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Null and zero-length both count as missing; text made only of spaces counts as filled.
     */
    private boolean checkNotNullorEmpty(String value) {
        return value != null && !value.isEmpty();
    }


    public void signinWithEmail() {
        this.mAuth = FirebaseAuth.getInstance();
        // Checked before the account exists: any locally stored device marks the user as olduser,
        // so local data is later pushed under the new uid.
        if(Repository.getInstance(this).getFiloDevice().size()>0){
            this.olduser=true;
        }
        com.galdera.filo.activity.utility.utils.Log.i("I WAS", "FIRST SIGNIN");
        // Creating the account also signs the new user in, so getCurrentUser in the success
        // callback returns this account.
        user_logged = mAuth.createUserWithEmailAndPassword(email.getValue(), password.getValue());
        // The listener is scoped to this activity, so the Task API removes it if the activity
        // stops before the task completes.
        user_logged.addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {

                    FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    UserUtility utility = new UserUtility(SignupActivity.this);
                    User user = new User();
                    user.setEmail(email.getValue());
                    user.setFirstname(firstname.getValue());
                    user.setLastname(lastname.getValue());
                    user.setBirthday(null);
                    user.setId(firebaseUser.getUid());
                    user.setProvider(firebaseUser.getProviderId());
                    user.setDisplayName(firstname.getValue() + " "+ lastname.getValue());
                    // The sync calls run once the uid is known; the local database is pushed only
                    // when olduser was set before account creation.
                    utility.sincTermsCondition();
                    if (olduser) {
                        utility.sincLocalDB(user.getId());
                    }
                    utility.sincPrivacyPolicy();
                    utility.sincNewsletter(user);
                    utility.sendInfo2Firebase(user);
                    utility.saveOnSharedPreference(user);

                    UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                            .setDisplayName(firstname.getValue() + " " + lastname.getValue())
                            .build();
                    firebaseUser.updateEmail(email.getValue());
                    // Navigation waits for the display-name update and happens whether or not it
                    // succeeded; only success is logged.
                    firebaseUser.updateProfile(profileUpdates)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        com.galdera.filo.activity.utility.utils.Log.d(TAG, "User profile updated.");
                                    }
                                    progressBar.setVisibility(View.GONE);
                                    metrics.logSimpleEvent(getString(R.string.signin_withemail));
                                    goToActivity();
                                }

                            });
                    com.galdera.filo.activity.utility.utils.Log.d(TAG, "signInWithEmail:success");
                } else {
                    String error_string = getString(R.string.email_or_password_wrong);
                    boolean writedbyAlert = false;
                    HashMap<String, String> data = new HashMap<>();
                    try {
                        // Rethrowing the task's exception lets the catch clauses dispatch on its
                        // Firebase type. Order matters: FirebaseAuthWeakPasswordException is a
                        // subclass of FirebaseAuthInvalidCredentialsException, so it must be
                        // caught first, and the generic Exception clause must come last.
                        throw task.getException();
                    } catch (FirebaseAuthWeakPasswordException e) {
                        com.galdera.filo.activity.utility.utils.Log.i("FILO", "weak");
                        data.put("error","WeakPassword");
                    } catch (FirebaseAuthInvalidCredentialsException e) {
                        com.galdera.filo.activity.utility.utils.Log.i("FILO", "weakinvalid");
                        data.put("error","InvalidCredentials");
                    } catch (FirebaseAuthUserCollisionException e) {
                        com.galdera.filo.activity.utility.utils.Log.i("FILO", "weakcollision");
                        data.put("error","UserCollision");
                        // Only a collision replaces the default wrong-email-or-password message.
                        error_string = getString(R.string.error_account_already_in_use);
                    } catch (Exception e) {
                        com.galdera.filo.activity.utility.utils.Log.e(TAG, e.getMessage());
                        // A message containing "A network error" is shown as a dialog instead, and
                        // writedbyAlert stops the inline error below from repeating it.
                        if(e.getMessage().contains("A network error")){
                            writedbyAlert =true;
                            new AlertManager(SignupActivity.this).showError(getString(R.string.mustconnection2internet));
                        }
                        data.put("error",e.getMessage());
                    }

                    // Whichever field caused the failure, the inline message appears under the
                    // confirm-password field.
                    if(!writedbyAlert) ti_confpwd.setError(error_string);
                    // The data map carries a single error key: a fixed label for the three known
                    // Firebase types, otherwise the raw exception message.
                    metrics.logComplexEvent(getString(R.string.signin_withemail_error),data);
                    com.galdera.filo.activity.utility.utils.Log.w(TAG, "signInWithEmail:failure " + task.getException());

                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }


    private void goToActivity() {
        NavigationUtility navigationUtility = new NavigationUtility();
        navigationUtility.signUpNavigation(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled; returning false leaves other items to default
        // handling.
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        onBackPressed();
        metrics.logSimpleEvent(getString(R.string.login_close));
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        NavigationUtility utility = new NavigationUtility();
        if(parent_login){
            utility.goToLogin(this);
        } else {
            utility.goToWelcomeSignin(this);
        }
    }

    public boolean isPlayServicesAvailable() {
        // Returns false after prompting the user when Play Services are missing or outdated, and
        // true only when both checks pass. Missing is tested first, so an absent installation
        // shows the availability dialog, never the update prompt.
        if (CheckGooglePlayServiceOn.playServicesIsntAvailable(this)) {

            new CheckControlOn(this);
            ControlDialog.getInstance().createPlayServicesDialog(getSupportFragmentManager());
            return false;
        } else if (CheckGooglePlayServiceOn.isntUpdated(this)) {
            // The update and download prompt texts are format strings filled with the device name.
            CheckGooglePlayServiceOn.activateGooglePlayServices(this, getString(R.string.updateUserPlayServices,getString(R.string.device_name)), getString(R.string.downloadUserPlayServices,getString(R.string.device_name)));
            return false;
        } else {
            return true;
        }
    }

    public void trySignup(){
        if (checkEditText()) {
                TermsUtility termsUtility = new TermsUtility();
                // The terms helper gets a null uid because no account exists yet; a false result
                // ends the attempt before the progress bar is shown or the account is created.
                if(termsUtility.chooseHowShow(this, null)) {
                    this.progressBar.setVisibility(View.VISIBLE);
                    signinWithEmail();
                }
        }
        button.setEnabled(true);
    }

}
