package com.galdera.filo.activity.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.activity.utility.widget.CustomizeAppBar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;

/**
 * Lets the signed-in user change the display name stored in settings preferences, together with
 * the current email and uid, and on the Firebase profile, whose name the drawer shows.
 */
public class ChangeName extends AppCompatActivity {

    private CustomizeAppBar appbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        FiloConfiguration.checkFontAndZoomSettings(this);
        appbar = new CustomizeAppBar(this);
        // A one-element array so the anonymous watcher can update text that the click listener
        // later reads.
        final String[] typedName = {""};
        // getCurrentUser() must be non-null here; this screen assumes a signed-in user.
        String emailUtente = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        EditText newName = (EditText)findViewById(R.id.newName);
        newName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                typedName[0] = s.toString();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Button confermaDimModifica = (Button)findViewById(R.id.confirmEditName);
        confermaDimModifica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field (never edited, or cleared) keeps the stored name and the screen open.
                if (typedName[0].isEmpty()) return;
                SettingPreference.getInstance().saveUserInf(typedName[0], FirebaseAuth.getInstance().getCurrentUser().getEmail(),getApplicationContext(), FirebaseAuth.getInstance().getCurrentUser().getUid());
                // The drawer shows the Firebase display name, so the profile takes the new name too.
                FirebaseAuth.getInstance().getCurrentUser().updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(typedName[0]).build());
                finish();
            }
        });

    }
}
