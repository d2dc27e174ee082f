/*
 * Lets the signed-in user replace their password. Two text watchers copy the old and new password
 * fields into a shared two-slot array on every keystroke, and the confirm button reads that array.
 * The click first re-authenticates the current user with their email and the typed old password.
 * Only when that succeeds does it request the password update, and either failure shows a toast
 * and logs. The user is captured once in onCreate, so the screen expects someone to be signed in
 * when it opens.
 */
package com.galdera.filo.activity.login;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class ChangePassword extends AppCompatActivity {
    private CustomizeAppBar appbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        FiloConfiguration.checkFontAndZoomSettings(this);

        appbar = new CustomizeAppBar(this);

        // [0] = old password, [1] = new password
        final String[] passwords = {"", ""};
        // Captured once and reused by the click handler; FirebaseAuth.getCurrentUser returns null
        // when nobody is signed in, and the later getEmail call would then throw.
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        FirebaseAuth.getInstance().getCurrentUser().getEmail();

        EditText new_password = (EditText) findViewById(R.id.newPassword);
        EditText old_password = (EditText) findViewById(R.id.oldPassword);
        new_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the whole current text on every change rather than a delta, so
                // passwords[1] always matches the field; the array is final so the anonymous
                // listeners can write into its slots.
                passwords[1] = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        old_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same copying for the old password, which is read later as the re-authentication
                // credential.
                passwords[0] = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ((Button) findViewById(R.id.confirmEditPassword)).setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                // Re-authenticate with the old password before changing it
                AuthCredential credential = EmailAuthProvider
                        .getCredential(user.getEmail(), passwords[0]);

                // Firebase requires a recent sign-in before sensitive changes such as
                // updatePassword, so the credential built from the old password is checked first;
                // a wrong old password fails here and never reaches the update.
                user.reauthenticate(credential)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    user.updatePassword(passwords[1])
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Void> task) {
                                                    if (task.isSuccessful()) {
                                                        // Closes the screen only after the server has
                                                        // accepted the new password.
                                                        finish();
                                                    } else {
                                                        Toast.makeText(getApplicationContext(), "Wrong Password -> ????", Toast.LENGTH_LONG)
                                                                .show();
                                                        com.galdera.filo.activity.utility.utils.Log.i("FILO", "Error changing password");

                                                    }
                                                }
                                            });
                                } else {
                                    // Re-authentication failed, so updatePassword is never called
                                    // and the stored password stays as it was.
                                    Toast.makeText(getApplicationContext(), "Wrong Password -> ????", Toast.LENGTH_LONG)
                                            .show();
                                    com.galdera.filo.activity.utility.utils.Log.i( "FILO", "Error changing password");
                                }
                            }
                        });


            }
        });


    }


}
