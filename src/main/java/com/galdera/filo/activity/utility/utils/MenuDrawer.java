/*
 * Sets up an activity's toolbar and navigation drawer, and handles what the user picks in them.
 * The constructor finds the toolbar, drawer and navigation view in the activity's layout and sets
 * the titles, either a generic list title or one device's name. It fills the drawer header from
 * the signed-in account and attaches the footer and do-not-disturb switch handlers. The instance
 * is itself the drawer's item listener, so onNavigationItemSelected sends each tap to another
 * screen, a dialog or the browser, and logs metrics for most of them. The host forwards
 * onCreateOptionsMenu and onOptionsItemSelected, and the latter needs the host to be a
 * DetailActivity.
 */
package com.galdera.filo.activity.utility.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Profile;
import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfig;
import com.galdera.filo.R;
import com.galdera.filo.activity.ChooseFiloOrFiloTag;
import com.galdera.filo.activity.ConnectFilo;
import com.galdera.filo.activity.DetailActivity;
import com.galdera.filo.activity.DetailSettings;
import com.galdera.filo.activity.login.ChangeName;
import com.galdera.filo.activity.login.ChangePassword;
import com.galdera.filo.activity.login.termcondition.PrivacyActivity;
import com.galdera.filo.activity.login.termcondition.TermsConditionActivity;
import com.galdera.filo.activity.utility.ManageUserContact;
import com.galdera.filo.activity.utility.adapter.CustomSwitchInterface;
import com.galdera.filo.activity.utility.adapter.SwitchAdapter;
import com.galdera.filo.activity.utility.dialog.AlertManager;
import com.galdera.filo.activity.utility.dialog.ControlDialog;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.FirebaseRepository;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;

public class MenuDrawer implements NavigationView.OnNavigationItemSelectedListener {
    private Toolbar mToolbar;
    private NavigationView navigationView;
    private TextView toolbarTitle;
    private AppCompatActivity activity;
    /**
     * Set to true only by openWebURL and never cleared in this class, so once a browser has been
     * launched, isOpenWebUrl keeps reporting true.
     */
    private boolean openWebUrl;
    private AppMetrics metrics;
    private TextView menu_footer;
    private final TextView menu_footer_privacy;
    /**
     * Replaced each time checkSwitch finds a switch view, so it refers to the adapter for the menu
     * currently inflated.
     */
    private SwitchAdapter switchAd;

    /**
     * Its selected state also records which menu the drawer shows: selected means the user menu,
     * unselected means the main menu.
     */
    private ImageView arrow;

    /**
     * Must run after the activity's content view holding toolbar, drawer_layout and nav_view is
     * set, or the lookups return null and the later calls throw. filo is read only when fromDetail
     * is true, so it may be null otherwise.
     */
    public MenuDrawer(final AppCompatActivity activity, boolean fromDetail, Filo filo) {

        this.activity = activity;
        mToolbar = activity.findViewById(R.id.toolbar);
        toolbarTitle = activity.findViewById(R.id.toolbar_title);
        if (!fromDetail) {
            // The custom title view gets the list title formatted with the device name, while the
            // toolbar's own title gets the string as it stands.
            toolbarTitle.setText(activity.getResources().getString(R.string.list_activity_title, activity.getResources().getString(R.string.device_name)));
            mToolbar.setTitle(activity.getResources().getString(R.string.list_activity_title));
            mToolbar.setOverflowIcon(null);   //hides item menu
        } else {
            mToolbar.setTitle(filo.getName());
            toolbarTitle.setText(filo.getName());
        }


        mToolbar.setTitleTextColor(Color.GRAY);
        activity.setSupportActionBar(mToolbar);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer. syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = activity.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Menu titles are formatted with the device name here, and again wherever the main menu is
        // re-inflated, because inflating restores the titles from the menu resource.
        navigationView.getMenu().findItem(R.id.add_new_filo).setTitle(activity.getString(R.string.menu_add_new_filo, activity.getString(R.string.device_name)));
        navigationView.getMenu().findItem(R.id.menu_buy_filo).setTitle(activity.getString(R.string.menu_buy_filo, activity.getString(R.string.device_name)));


        menu_footer = navigationView.findViewById(R.id.menu_footer);
        menu_footer_privacy = navigationView.findViewById(R.id.menu_footer_privacy);

        metrics = AppMetrics.getInstance(activity);



        View headerView = navigationView.getHeaderView(0);
        TextView userName = headerView.findViewById(R.id.user_name);
        TextView userConnectedAs = headerView.findViewById(R.id.user_connected_as);
        View layoutUserName = headerView.findViewById(R.id.layout_user_name);
        arrow = headerView.findViewById(R.id.arrow_down);


        // Signed-in, non-anonymous users get a filled header and a tappable name area that swaps
        // menus. Anonymous users, or no user at all, get the main menu and a hidden name area.
        if(FirebaseAuth.getInstance().getCurrentUser()!=null && FirebaseAuth.getInstance().getCurrentUser().isAnonymous()!=true) {
            Log.i("LOGGATO", "NON ANONIMO");


            // A Facebook profile takes priority. Otherwise the Firebase display name and email
            // fill the header.
            Profile profile = Profile.getCurrentProfile();
            if ( profile != null) {
                Log.i("LOGGATO", "CON FACEBOOK");
                userName.setText(profile.getFirstName() + " " + profile.getLastName());
                userConnectedAs.setText(activity.getString(R.string.connectedasFb));

            }
            else {

                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                userName.setText(firebaseUser.getDisplayName());

                userConnectedAs.setText(firebaseUser.getEmail());
            }

            layoutUserName.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("StatementWithEmptyBody")
                @Override
                public void onClick(View v) {

                    // Toggle between the user menu and the main menu

                    if (!arrow.isSelected()) {
                        // The menu is cleared first because inflateMenu adds items to the existing
                        // menu instead of replacing them.
                        navigationView.getMenu().clear();
                        navigationView.inflateMenu(R.menu.activity_user_custom_drawer);
                        arrow.setSelected(true);

                    } else {
                        navigationView.getMenu().clear();
                        navigationView.inflateMenu(R.menu.activity_main_drawer);
                        navigationView.getMenu().findItem(R.id.add_new_filo).setTitle(activity.getString(R.string.menu_add_new_filo, activity.getString(R.string.device_name)));
                        navigationView.getMenu().findItem(R.id.menu_buy_filo).setTitle(activity.getString(R.string.menu_buy_filo, activity.getString(R.string.device_name)));
                        arrow.setSelected(false);
                        // The re-inflated main menu has new action views, so the switch must be
                        // bound again. The user-menu branch skips this.
                        checkSwitch(navigationView);
                    }

                }
            });
        }else{

            if(FirebaseAuth.getInstance().getCurrentUser()!=null) {
                Log.i("LOGGATO", "ANONIMO " + FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
                Log.i("LOGGATO", "ANONIMO");
            }
            else {
                Log.i("LOGGATO", "NOK USER NULL");

            }

            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
            arrow.setSelected(false);
            // INVISIBLE hides the name area but keeps its space in the header, unlike GONE.
            layoutUserName.setVisibility(View.INVISIBLE);
            navigationView.getMenu().findItem(R.id.add_new_filo).setTitle(activity.getString(R.string.menu_add_new_filo, activity.getString(R.string.device_name)));
            navigationView.getMenu().findItem(R.id.menu_buy_filo).setTitle(activity.getString(R.string.menu_buy_filo, activity.getString(R.string.device_name)));

            checkSwitch(navigationView);
        }
        // In the anonymous or signed-out branch checkSwitch has already run, so this call builds a
        // second adapter that replaces switchAd.
        checkSwitch(navigationView);


        menu_footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, TermsConditionActivity.class));
                metrics.logSimpleEvent(activity.getString(R.string.wizmenutermscondition));
            }
        });
        menu_footer_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, PrivacyActivity.class));
                metrics.logSimpleEvent(activity.getString(R.string.wizmenuprivacypolicy));
            }
        });


    }

    /**
     * Expects the do-not-disturb switch as the action view of the menu item at index 1. getItem(1)
     * throws if the menu has fewer than two items, and an item with no action view leaves the
     * switch unbound. The switch is shown checked when do-not-disturb is off, so the stored value
     * and the displayed state are inverse.
     */
    public void checkSwitch(NavigationView navigationView) {
        View switchActionView = navigationView.getMenu().getItem(1).getActionView();
        if (switchActionView != null) {
            switchAd = new SwitchAdapter(switchActionView, R.id.switchForActionBar);
            switchAd.setChecked(!SettingPreference.getInstance().getNotDisturbPreference(activity));
            switchAd.setOnCheckedChangeListener(new CustomSwitchInterface() {
                @Override
                public void onCheckedChangeListener(boolean isChecked) {

                    Map<String, String> logKeyVal = new HashMap<String, String>();
                    SettingPreference settingPreference = SettingPreference.getInstance();

                    // The preference is turned off only when it is stored as on and the switch is
                    // now checked. Every other case stores true. For example, stored true and
                    // switched on stores false, while stored false and switched off stores true.
                    if (settingPreference.getNotDisturbPreference(activity) && isChecked) {
                        settingPreference.saveNotDisturbePreference(activity, false);
                        logKeyVal.put("NOT_DISTURB", "false");
                    } else {
                        settingPreference.saveNotDisturbePreference(activity, true);
                        logKeyVal.put("NOT_DISTURB", "true");
                    }

                    Log.i("INTERCEPT_SWITCH", "" + isChecked);

                    // The metrics event carries the value just saved under the NOT_DISTURB key.
                    metrics.logComplexEvent(activity.getString(R.string.wizmenusilentmode), logKeyVal);
                }

            });
        }
    }

    /**
     * Inflates menu_main and, when isFilo is false, hides and disables its first item. It returns
     * true so the menu is displayed.
     */
    public boolean onCreateOptionsMenu(Menu menu, boolean isFilo) {
        // Inflate the menu; this adds items to the action bar if it is present.
        activity.getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem item = menu.getItem(0);
        MenuItem itemSwitch = menu.getItem(0);
        if (!isFilo) {
            item.setEnabled(false);
            item.setVisible(false);
        }
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Closes the drawer before leaving. FiloConfig.connectFiloTag chooses between the direct
        // connect screen and the screen that chooses between the two device kinds.
        if (id == R.id.add_new_filo) {
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);

            metrics.logSimpleEvent(activity.getString(R.string.wizmenuaddfilo));
            if (!FiloConfig.connectFiloTag) {
                activity.startActivity(new Intent(activity, ConnectFilo.class));
            } else
                activity.startActivity(new Intent(activity, ChooseFiloOrFiloTag.class));


        } else if (id == R.id.menu_notDisturb) {

        } else if (id == R.id.menu_tutorial) {
            new ControlDialog().createTutorialDialog(activity.getSupportFragmentManager());
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            metrics.logSimpleEvent(activity.getString(R.string.wizmenututorial));

        } else if (id == R.id.menu_support) {
            new ManageUserContact().callSupportForm(activity, null);
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            metrics.logSimpleEvent(activity.getString(R.string.wizmenusupport));
        } else if (id == R.id.menu_buy_filo) {
            // The stored URL is used only if it is non-empty and matches the WEB_URL pattern. A
            // null URL makes matcher throw, the catch leaves isUrlCorrect false, and the fallback
            // uri_shop string is opened instead.
            String buyUrl = SettingPreference.getInstance().getBuyNowUrl(activity);
            boolean isUrlCorrect = false;
            try {
                isUrlCorrect = Patterns.WEB_URL.matcher(buyUrl).matches();
            }catch (Exception e){

            }
            openWebURL((!isUrlCorrect || buyUrl==null || buyUrl.isEmpty())?activity.getString(R.string.uri_shop):buyUrl);
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            metrics.logSimpleEvent(activity.getString(R.string.wizmenubuyfilo));

        } else if (id == R.id.menu_change_name) {
            // The change-name, change-password and logout entries neither close the drawer nor log
            // a metrics event.
            activity.startActivity(new Intent(activity, ChangeName.class));
        } else if (id == R.id.menu_change_password) {
            activity.startActivity(new Intent(activity, ChangePassword.class));
        } else if (id == R.id.menu_logout) {
            // Logout asks for confirmation first. On confirm, the repository sign-out runs before
            // pressLogout opens the login screen and finishes this activity.
            AlertManager alertManager = new AlertManager(activity);
            alertManager.showErrorLogout(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FirebaseRepository.getInstance().signOut();
                    (new NavigationUtility()).pressLogout(activity);
                }
            });


        }
        // Returning true for every id tells NavigationView to show the tapped item as selected.
        return true;
    }


    /**
     * Sets the flag before starting the intent, so it is already true even if startActivity throws
     * ActivityNotFoundException because no app handles the URI.
     */
    public void openWebURL(String url) {
        openWebUrl = true;
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        activity.startActivity(browse);
    }

    public boolean isOpenWebUrl() {
        return openWebUrl;
    }

    /**
     * filo must be non-null. The check covers only the toolbar, not toolbarTitle.
     */
    public void resumeToolbar(Filo filo) {
        if (mToolbar != null) {
            mToolbar.setTitle(filo.getName());
            toolbarTitle.setText(filo.getName());
        }
    }


    /**
     * Casts the host to DetailActivity in both branches, so it works only when forwarded from that
     * screen. The settings branch hands the current device and both control flags to
     * DetailSettings, finishes the detail screen and returns false. Any other item opens the tips
     * dialog.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        Log.i("TIPS_MENUDRAWER", "onOptionsItemSelected");

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            Intent settingsActivity = new Intent(activity, DetailSettings.class);
            settingsActivity.putExtra("FILO", ((DetailActivity) activity).filo);
            Log.i("CZ_DETAIL", "" + ((DetailActivity) activity).filo.getComfortActivated());
            settingsActivity.putExtra("CONTROL_BT", ((DetailActivity) activity).controlBTSended);
            settingsActivity.putExtra("CONTROL_GENERAL", ((DetailActivity) activity).generalControlSended);
            activity.startActivity(settingsActivity);
            // The transition is applied only because it is called right after startActivity and
            // before finish.
            activity.overridePendingTransition(R.anim.pull_in_up, R.anim.push_out_down);
            activity.finish();
            metrics.logSimpleEvent(activity.getString(R.string.wizdetailsetting));
            return false;
        } else {

            Log.i("TIPS_MENUDRAWER", "onOptionsItemSelected");
            metrics.logSimpleEvent(activity.getString(R.string.detail_tips));

            // Tips are chosen by device type: true only when the type equals FiloType.FILO.
            boolean isFilo = ((DetailActivity) activity).filo.getType().equals(FiloType.FILO);
            ControlDialog.getInstance().createTutorialTips(activity.getSupportFragmentManager(), isFilo);
        }

        return true;
    }


}
