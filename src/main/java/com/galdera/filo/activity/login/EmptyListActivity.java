/*
 * Home screen for a user with no devices yet. It sets up the terms check for the current Firebase
 * user and the navigation drawer, and offers one button that opens the device-choice screen. The
 * drawer helper created in onCreate is shared with the back-press and options-menu handlers, so
 * onCreate must have run before either.
 */
package com.galdera.filo.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdera.filo.FiloConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.ChooseFiloOrFiloTag;
import com.galdera.filo.activity.login.helper.TermsUtility;
import com.galdera.filo.activity.utility.utils.MenuDrawer;
import com.google.firebase.auth.FirebaseAuth;

public class EmptyListActivity extends AppCompatActivity {
    private ImageView button_addFilo;
    private TextView addFilo_text, noFilo_text;
    private Toolbar mToolBar;
    private MenuDrawer menuDrawer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_activity);
        FiloConfiguration.checkFontAndZoomSettings(this);
        FirebaseAuth.getInstance().getCurrentUser();
        // Hands the terms helper the current uid; its boolean result is ignored here, unlike in
        // the sign-up screen, where a false result stops the flow.
        new TermsUtility().chooseHowShow(this,FirebaseAuth.getInstance().getUid());

        this.button_addFilo = (ImageView) findViewById(R.id.add_filo_empylist);
        this.addFilo_text = (TextView) findViewById(R.id.add_filo);
        // Both labels are format strings filled with the device-name resource, so the product name
        // comes from one string.
        this.addFilo_text.setText(getString(R.string.menu_add_new_filo,getString(R.string.device_name)));
        this.noFilo_text = (TextView) findViewById(R.id.no_filo_connected);
        this.noFilo_text.setText(getString(R.string.no_filo_connected,getString(R.string.device_name)));
        this.menuDrawer = new MenuDrawer(this, false, null);

        button_addFilo.setOnClickListener(new View.OnClickListener () {

            @Override
            public void onClick(View view) {
                // Leaves for the device-choice flow and finishes this screen, so pressing back
                // does not return to the empty list.
                Intent intent = new Intent(EmptyListActivity.this, ChooseFiloOrFiloTag.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override public void onBackPressed() {
        if (this.menuDrawer.isOpenWebUrl()) {
            finish();
            return;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press and closes; the default back behaviour runs only
        // when the drawer is already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Delegates menu setup to the drawer helper built in onCreate, which must therefore exist
        // before the menu is created.
        return menuDrawer.onCreateOptionsMenu(menu, false);
    }
}
