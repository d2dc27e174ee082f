package com.galdera.filo.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.utility.utils.NavigationUtility;

/**
 * First screen for a signed-out user with no devices: its button opens the tutorial. Nothing lies
 * under it, so back leaves the app.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FiloConfiguration.checkFontAndZoomSettings(this);
        setContentView(R.layout.activity_home);

        findViewById(R.id.home_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NavigationUtility().goToTutorial(HomeActivity.this);
                // Back from the tutorial starts a new home screen, so this one closes.
                finish();
            }
        });
    }
}
