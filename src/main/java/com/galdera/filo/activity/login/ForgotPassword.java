/*
 * Sends a Firebase password-reset email to the address typed into the single email field. The
 * submit handler checks that the field is not empty, calls sendPasswordResetEmail and reports the
 * asynchronous result. Success shows a confirmation dialog. A network error shows a connection
 * dialog, and any other failure shows an inline error on the field. The toolbar home button goes
 * back and records a metrics event.
 */
package com.galdera.filo.activity.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.dialog.AlertManager;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.galdera.filo.activity.utility.widget.EditTextWidget;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class ForgotPassword extends AppCompatActivity {
    EditTextWidget email;
    private TextInputLayout ti_email;
    private Button button_send;
    private CustomizeAppBar appbar;
    private AppMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        FiloConfiguration.checkFontAndZoomSettings(this);
        metrics = AppMetrics.getInstance(this);
        appbar = new CustomizeAppBar(this);

        email = (EditTextWidget) findViewById(R.id.email);
        ti_email = (TextInputLayout) findViewById(R.id.ti_email);
        // Ties the field to ti_email, the layout whose setError is used below for the inline
        // messages.
        email.setAddTextChangedListener(ti_email);
        button_send = (Button) findViewById(R.id.forget_submit);

        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a blank field is rejected locally; address format is left to Firebase, and
                // its rejection lands in the unregistered-user branch below.
                if(email.checkNotNullorEmpty(email.getValue())) {
                    FirebaseAuth auth = FirebaseAuth.getInstance();
                    auth.sendPasswordResetEmail(email.getValue()).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                new AlertManager(ForgotPassword.this).showForgotPwdEmailSent();
                                com.galdera.filo.activity.utility.utils.Log.d("Forgotten", "Email sent.");
                            } else {
                                // Failures are classified by message text: a message containing
                                // "A network error" is treated as offline, and every other failure
                                // (a message-less one too) is shown as an unknown account.
                                if(String.valueOf(task.getException().getMessage()).contains("A network error")){
                                    new AlertManager(ForgotPassword.this).showError(getString(R.string.mustconnection2internet));
                                } else {
                                    ti_email.setError(getString(R.string.unregistered_user));
                                }
                            }
                        }
                    });
                } else {
                    ti_email.setError(getString(R.string.fields_cant_empty));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item is handled here; returning false leaves every other item to
        // default handling.
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        onBackPressed();
        metrics.logSimpleEvent(getString(R.string.forget_pwd_close));
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
