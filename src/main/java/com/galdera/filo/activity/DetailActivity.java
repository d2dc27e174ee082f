/*
 * Shows one tracked device on a screen with a Google map, its last-seen place and time, a ring
 * button and, when FiloConfig.isComfortOn is set, comfort-zone controls and dialogs. onCreate
 * picks the device from the repository, the launching intent or a notification's extras, starts
 * MyService and inflates one of two layouts depending on how many devices the user has. onStart
 * binds to the service so that ConnectionListener forwards connection, location and write events
 * as Messages to UpdateConnectingHandler, which feeds updateConnected, updateMap and updateWrite
 * to redraw the ring icon, corner spinner, last-seen colors and map through MapHelper. onResume
 * reloads the device by address, registers the Bluetooth and comfort-zone receivers that onPause
 * unregisters, and by itself shows at most one setup-check dialog per call, guarded by
 * generalControlSended and controlBTSended.
 */
package com.galdera.filo.activity;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galdera.filo.AppMetrics;
import com.galdera.filo.FiloConfig;
import com.galdera.filo.ProjectConfiguration;
import com.galdera.filo.R;
import com.galdera.filo.activity.login.helper.TermsUtility;
import com.galdera.filo.activity.utility.adapter.CategoryDrawable;
import com.galdera.filo.activity.utility.animation.AdapterAnimation;
import com.galdera.filo.activity.utility.animation.Techniques;
import com.galdera.filo.activity.utility.dialog.AlertManager;
import com.galdera.filo.activity.utility.dialog.ControlDialog;
import com.galdera.filo.activity.utility.utils.CheckControlOn;
import com.galdera.filo.activity.utility.utils.CheckGooglePlayServiceOn;
import com.galdera.filo.activity.utility.utils.ComfortUtility;
import com.galdera.filo.activity.utility.utils.Log;
import com.galdera.filo.activity.utility.utils.MenuDrawer;
import com.galdera.filo.activity.utility.utils.NavigationUtility;
import com.galdera.filo.activity.utility.utils.SettingPreference;
import com.galdera.filo.activity.utility.widget.CircleImageWithCorner;
import com.galdera.filo.geolocation.LocationServiceHighAccuracy;
import com.galdera.filo.helper.ConnectionListener;
import com.galdera.filo.helper.MapHelper;
import com.galdera.filo.library.BluetoothChangeCallback;
import com.galdera.filo.library.ManagerBTInterface;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.library.model.FiloBT;
import com.galdera.filo.library.model.FiloLocation;
import com.galdera.filo.library.receiver.BluetoothStatusReceiver;
import com.galdera.filo.library.receiver.CZAlarmReceiver;
import com.galdera.filo.model.Filo;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.CZChangeStatusCallback;
import com.galdera.filo.service.MyService;
import com.galdera.filo.service.constantValue.ComfortStatus;
import com.galdera.filo.service.constantValue.FiloType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.skyfishjy.library.RippleBackground;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class DetailActivity extends AppCompatActivity implements OnMapReadyCallback {

    private TextView toolbarTitle;
    private View mDecorView;
    private Toolbar mToolBar;
    private RelativeLayout detail_back, detail_settings;
    private LinearLayout layout_map, layout_cz, last_seen_time_layout;
    /**
     * Scale applied before blurring in blur: a 1000x500 snapshot is shrunk to 200x100 first, so
     * RenderScript handles far fewer pixels. BLUR_RADIUS below goes to ScriptIntrinsicBlur, which
     * accepts radii up to 25.
     */
    private static final float BITMAP_SCALE = 0.2f;
    private static final float BLUR_RADIUS = 20f;
    RelativeLayout icon_area_layout;
    private RelativeLayout mapLayout;
    private Animation mSlideUp;
    ImageView imageView;
    private CircleImageWithCorner ring_icon, icon_category;
    private FloatingActionButton czFabButton;
    /**
     * Class name of the screen that launched this one, read from the PARENT_ACTIVITY extra in
     * onNewIntent and compared with SetupFiloNameCategory in haveToShowTips. It stays null
     * whenever onNewIntent is not run, which is the case when FiloConfig.isComfortOn is false.
     */
    private String parentActivity;
    RelativeLayout location_tab;
    ImageView image_blur, icon_cz;
    /**
     * The device on screen. It is chosen in onCreate before any layout work, replaced by a fresh
     * repository copy in each onResume and changed in place by UpdateConnectingHandler; nearly
     * every method reads it without a null check, so it must be non-null once onCreate has passed
     * the selection step.
     */
    public Filo filo;
    private ImageView mapImage, lastseen_clock;
    private TextView textMap, press_address, last_seen_address, last_seen_time, menu_footer;
    private Switch switch_item;
    private Marker marker;
    Bitmap bitmapMap;
    private ManagerBTInterface managerBTImpl;
    /**
     * Built during field initialisation, on the thread creating the activity, so its messages are
     * handled on that thread; it is handed to ConnectionListener on the next line, which is the
     * route by which service callbacks reach this screen.
     */
    public Handler mUpdateConnectingHandler = new UpdateConnectingHandler(this);
    private ConnectionListener connectionListener = new ConnectionListener(
            mUpdateConnectingHandler);
    /**
     * Guards that let each setup-check dialog appear at most once between onResume and onPause.
     * They travel to ListActivity and DetailSettings as the CONTROL_BT and CONTROL_GENERAL extras,
     * are read back in onCreate, and onPause resets both to false.
     */
    public boolean generalControlSended = false;
    public boolean controlBTSended = false;
    private AppMetrics metrics;
    /**
     * filo_ringing holds the last ringing state the device confirmed through updateWrite and
     * decides whether a ring tap sends RINGING or STOP_RINGING. filo_not is set when onNewIntent
     * resolved the device from a comfort-zone notification; it stops onCreate from choosing
     * another device and makes onResume call czDialog.
     */
    boolean filo_ringing, filo_not;

    /**
     * Handles notification launches; onCreate also calls it directly with getIntent() when the
     * comfort feature is on. PARENT_ACTIVITY is taken from getIntent() rather than from the intent
     * argument.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.i("dbg", "onNewIntent ");
        parentActivity = getIntent().getStringExtra("PARENT_ACTIVITY");
        Log.i("dbg", parentActivity != null ? parentActivity : "parent_null");
        if (extras != null) {
            Log.i("dbg", "Extra : " + extras.getBoolean("CZ_SILENT"));
            Log.i("dbg", "Extra : " + extras.getString("FILO_NOT"));
            Log.i("dbg", "Extra : " + extras.getString("CLICKED"));
            // Only intents flagged CZ_SILENT are treated as comfort-zone notifications; FILO_NOT
            // carries the device address and CLICKED names the action the user tapped.
            if (extras.getBoolean("CZ_SILENT", false)) {
                String address = extras.getString("FILO_NOT");
                // If filo is still null after this lookup (on a first launch it starts null), the
                // else branch below routes the user through the splash-screen navigation instead
                // of opening a dialog.
                if (address != null) {
                    filo = Repository.getInstance(DetailActivity.this).getFiloByUser(address);
                }
                // CLICKED sets dialog2open, which czDialog reads in onResume: NOTIFICATION_SOFT
                // gives 1, NOTIFICATION_STRONG gives 2, DISABLE gives 3 and POSITION gives 0,
                // meaning no dialog. Any other string leaves dialog2open at its previous value.
                if (filo != null) {
                    String CLICK = extras.getString("CLICKED");
                    if (CLICK.equals("NOTIFICATION_SOFT")) {
                        dialog2open = 1;
                        Log.i("dbg", "open alert soft");
                    }
                    if (CLICK.equals("NOTIFICATION_STRONG")) {
                        dialog2open = 2;
                        Log.i("dbg", "open alert strong");
                    }
                    if (CLICK.equals("DISABLE")) {
                        dialog2open = 3;
                        Log.i("dbg", "open disable for");
                    }
                    if (CLICK.equals("POSITION")) {
                        dialog2open = 0;
                        Log.i("dbg", "not open alert");
                    }
                    AppMetrics appMetrics = AppMetrics.getInstance(this);
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("macAddress", filo.getAddress());
                    appMetrics.logComplexEvent(getString(R.string.cznotification_showpositionaction), parameters);
                    // Marks filo as chosen by the notification so the selection in onCreate keeps
                    // it and onResume opens the requested dialog.
                    filo_not = true;
                } else  new NavigationUtility().splashScreenNavigationByUser(this);
            }
        }
    }

    /**
     * Number of devices the user has, fixed in onCreate. It decides the layout (exactly 1 gives
     * the drawer layout, any other count the toolbar with a back button), how filo is found, what
     * back does and whether tips may show.
     */
    private int list_size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list is loaded first because its size decides both how filo is picked and which
        // layout chooseAppBar inflates.
        List<Filo> filoList = Repository.getInstance(this).getFiloDeviceByUser();

        list_size = filoList.size();
        // showedTerms is the negation of TermsUtility.chooseHowShow's result for the current
        // Firebase user; haveToShowTips offers tips only while it is false.
        showedTerms = !(new TermsUtility()).chooseHowShow(this, FirebaseAuth.getInstance().getUid());

        // Must run before the selection below so that filo and filo_not are already set when a
        // comfort-zone notification opened the screen.
        if (FiloConfig.isComfortOn)
            onNewIntent(getIntent());

        // With one device it is shown directly unless the notification already chose it; a
        // CZ_SILENT intent carrying FILO_NOT then reloads the device by address through getFilo
        // rather than getFiloByUser.
        if (list_size == 1) {
            Log.i("dbg", "CZ ARRIVATA " + filo_not);
            if (!filo_not)
                filo = filoList.get(0);
            if (getIntent().getBooleanExtra("CZ_SILENT", false)) {
                String addressNotificationOnClick = getIntent().getStringExtra("FILO_NOT");
                Log.i("dbg", "CZ ARRIVATA " + addressNotificationOnClick);
                if (addressNotificationOnClick != null) {
                    filo = Repository.getInstance(DetailActivity.this).getFilo(addressNotificationOnClick);
                }
            }
        } else {
            // With several devices the caller passes the device as the FILO parcelable, and
            // FILO_NOT overrides it. A NullPointerException, for example from getExtras()
            // returning null, is caught and logged, leaving filo as it was.
            if(!filo_not){
                try {
                    filo = getIntent().getParcelableExtra("FILO");

                    String action = getIntent().getAction();
                    if (getIntent().getExtras().getBoolean("CZ_SILENT", false)) {
                        String addressNotificationOnClick = getIntent().getStringExtra("FILO_NOT");
                        if (addressNotificationOnClick != null) {
                            filo = Repository.getInstance(DetailActivity.this).getFilo(addressNotificationOnClick);
                        }
                    }


                } catch (NullPointerException e) {
                    Log.i("NOTIFICATION_EXCEPTION", e.getMessage());
                }
            }
        }
        // The control flags come back from ListActivity or DetailSettings; when there are no
        // extras both default to false, so the check dialogs may show again.
        try{
            controlBTSended = getIntent().getExtras().getBoolean("CONTROL_BT", false);
            generalControlSended = getIntent().getExtras().getBoolean("CONTROL_GENERAL", false);
        }catch (NullPointerException e){
            controlBTSended=false;
            generalControlSended=false;
        }

        // Starts MyService as a started service with the START action; onStart binds to it
        // separately.
        Intent intentService = new Intent(this, MyService.class);
        intentService.setAction(ServiceAction.START);
        startService(intentService);

        // chooseAppBar calls setContentView, so it has to come before every findViewById below; on
        // the toolbar path it also reads filo.getName(), so filo must already be chosen.
        chooseAppBar();

        mDecorView = getWindow().getDecorView();
        // Keeps the action bar in step with the system bars; see
        // mOnSystemUiVisibilityChangeListener.
        mDecorView.setOnSystemUiVisibilityChangeListener(mOnSystemUiVisibilityChangeListener);
        mSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        imageView = (ImageView) findViewById(R.id.imageview);
        ring_icon = (CircleImageWithCorner) findViewById(R.id.ring_icon);
        // Sends RINGING or STOP_RINGING to MyService depending on filo_ringing. The flag is not
        // changed here: the service reports the write result through ConnectionListener and
        // updateWrite sets it and animates the ring, so ringbuttonPressed only gives immediate
        // pressed feedback.
        ring_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the device is in the INITIALIZED connection state;
                // disconnect and connecting(true) also make the icon unclickable.
                if (filo.getState_connection() == ConnectionState.INITIALIZED) {
                    if (filo_ringing) {
                        Intent intentService = new Intent(DetailActivity.this, MyService.class);
                        intentService.putExtra("FILO", filo);
                        intentService.setAction(ServiceAction.STOP_RINGING);
                        startService(intentService);

                        ringbuttonPressed(false);
                    } else {
                        Intent intentService = new Intent(DetailActivity.this, MyService.class);
                        intentService.putExtra("FILO", filo);
                        intentService.setAction(ServiceAction.RINGING);
                        startService(intentService);

                        ringbuttonPressed(true);
                        // The ring event is logged only when ringing starts, with the address, the
                        // name and the category name from CategoryDrawable.code2category.
                        HashMap<String, String> parameters = new HashMap<>();
                        // get information about filo
                        parameters.put("MAC_ADDRESS", filo.getAddress());
                        parameters.put("NAME", filo.getName());
                        parameters.put("CATEGORY", CategoryDrawable.code2category(filo.getCategory()));
                        metrics.logComplexEvent(getString(R.string.wizdetailring), parameters);
                    }
                }
            }
        });

        // getMapAsync returns at once and onMapReady stores mMap later, so until then updateMap
        // hands MapHelper a null map.
        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);


        // move the map toolbar buttons to the top of the map
        try {
            // Looks up child views inside the map fragment's own view by numeric id and re-anchors
            // their container; any exception along the way, such as a null view, is caught and
            // only logged to Crashlytics so the screen still opens.
            View mapView = mapFragment.getView();
            View mapToolbar = mapView
                    .findViewById(Integer.parseInt("1"));
            View parent = (View) mapToolbar
                    .getParent();

            if (parent != null) {
                RelativeLayout.LayoutParams buttonsView = (RelativeLayout.LayoutParams) parent
                        .findViewById(Integer.parseInt("4"))
                        .getLayoutParams();
                // RelativeLayout.TRUE (-1) switches the rule on, i.e. the buttons are aligned to
                // the top of the parent.
                buttonsView.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                // Margins are raw pixels, 30 from the top and 30 from the right, not scaled by
                // density.
                buttonsView.setMargins(0, 30, 30, 0);

            }
        } catch (Exception e) {
            Crashlytics.log("Detail-MapToolbar = NULL ");
        }
        //map
        mapLayout = (RelativeLayout) findViewById(R.id.maplayout);
        // map help managing


        mapHelp = MapHelper.getInstance(this);

        // find element
        location_tab = (RelativeLayout) findViewById(R.id.detail_tab_map_indication);
        image_blur = (ImageView) findViewById(R.id.map_blurred);
        mapImage = (ImageView) findViewById(R.id.detail_icon_map);
        textMap = (TextView) findViewById(R.id.detail_text_map);
        layout_map = (LinearLayout) findViewById(R.id.detail_button_map);
        layout_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performMapAction();
                metrics.logSimpleEvent(getString(R.string.wizdetailclickmap));
            }
        });


        icon_area_layout = (RelativeLayout) findViewById(R.id.relativeLayout3);
        last_seen_address = (TextView) findViewById(R.id.last_seen_address);
        press_address = (TextView) findViewById(R.id.press_address);
        last_seen_time_layout = (LinearLayout) findViewById(R.id.last_seen_time_layout);
        last_seen_time = (TextView) findViewById(R.id.detail_list_last_seen_time);
        lastseen_clock = (ImageView) findViewById(R.id.detail_icon_clock);
        icon_category = (CircleImageWithCorner) findViewById(R.id.icon_category);

        // Colors the category icon; any exception here is logged and the icon keeps its default
        // look.
        try {
            icon_category.setColor(this, R.color.white, R.color.green_corner, R.color.green_corner, CategoryDrawable.category2drawable(filo.getCategory()));
        }catch(Exception e){
            Log.e("SetColorError", e.getMessage());
        }
        // if comfort feature is not avaiable don't show
        if(FiloConfig.isComfortOn){
            // floating cz  button
            czFabButton = (FloatingActionButton)findViewById(R.id.cz_button);
            // The floating button and the layout_cz row are only set up when the comfort feature
            // is on; setCZIcon uses czFabButton, so it must only run under the same condition.
            czFabButton.setVisibility(View.VISIBLE);
            czFabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseDialog(filo);
                }
            });
            setCZIcon(filo);

        // button cz
        layout_cz = (LinearLayout) findViewById(R.id.detail_button_cz);
        layout_cz.setVisibility(View.VISIBLE);
        // Toggles the comfort zone without dialogs: DISACTIVATED or DISABLEFOR becomes ACTIVATE,
        // any other status becomes DISACTIVATED. Leaving DISABLEFOR first calls setAlarm with
        // timeCZSilent and false. The new status is drawn and then saved through the repository.
        layout_cz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // metrics is only assigned near the end of onCreate, so it is fetched here if it
                // is still null.
                if(metrics==null){
                    metrics = AppMetrics.getInstance(DetailActivity.this);
                }
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("macAddress", filo.getAddress());
                if( (filo.getComfortActivated() == ComfortStatus.DISACTIVATED || filo.getComfortActivated() == ComfortStatus.DISABLEFOR)) {
                        if(filo.getComfortActivated() == ComfortStatus.DISABLEFOR){
                            Log.i("CZ","ho cancellato allarme");
                            ComfortUtility.getInstance().setAlarm(DetailActivity.this, timeCZSilent, filo, "", false);
                        }
                        filo.setComfortActivated(ComfortStatus.ACTIVATE);
                        metrics.logComplexEvent(getString(R.string.detail_czenabled), parameters);

                } else {
                    filo.setComfortActivated(ComfortStatus.DISACTIVATED);
                    metrics.logComplexEvent(getString(R.string.detail_czdisabled), parameters);
                }
                setCZIcon(filo);
                Repository.getInstance(DetailActivity.this).updateComfortValue(filo);
            }
        });
        }

        // update informaitons
        mapHelp.updateInfoLocation(filo, press_address, last_seen_address, last_seen_time, lastseen_clock);

        // last_state starts at -1, so this first call passes the change test as long as no
        // connection state equals -1; true is forwarded as disconnect_map_animation's connectional
        // flag.
        updateConnected(filo.getState_connection(), true);

        metrics = AppMetrics.getInstance(this);
        // Starts the view-time measurement that onStop ends.
        metrics.startTimedEvent(getString(R.string.wizdetailviewtime),"DetailActivity");

        haveToShowTips();
    }

    /**
     * Shows the tutorial tips once after setup: only with exactly one device, with showedTerms
     * false and when the screen was opened from SetupFiloNameCategory. The flag passed tells
     * ControlDialog whether the device's type equals FiloType.FILO.
     */
    private void haveToShowTips(){
        Log.i("SETUP_NAME", SetupFiloNameCategory.class.getName());
        Log.i("SPLASHSCREEN", parentActivity != null ? parentActivity + SplashScreenActivity.class.getName() : ""+SplashScreenActivity.class.getName());
        if (!showedTerms && list_size == 1) {
            if (parentActivity != null) {
                if (parentActivity.equals(SetupFiloNameCategory.class.getName())) {
                    ControlDialog controlDialog = ControlDialog.getInstance();
                    controlDialog.createTutorialTips(getSupportFragmentManager(), filo.getType().equals(FiloType.FILO));
                }
            }
        }
    }

    /**
     * One device gets activity_main with a MenuDrawer; zero or several get activity_main_nonavbar
     * with a toolbar and back button. A RuntimeException while building the drawer layout is
     * logged and not rethrown.
     */
    private void chooseAppBar(){
        if (list_size == 1) {
            try {
                setContentView(R.layout.activity_main);
                createMenuBar();
            } catch (RuntimeException e) {
                Log.print("EXC " + e.getMessage());
            }
        } else {
            setContentView(R.layout.activity_main_nonavbar);
            createMenuWithBack();
        }
    }
    MenuDrawer menuDrawer;
    /**
     * MenuDrawer receives this activity and filo; once non-null it takes over the options menu and
     * toolbar title handling.
     */
    private void createMenuBar() {
        menuDrawer = new MenuDrawer(this, true, filo);
    }

    /**
     * The title is set on mToolBar before setSupportActionBar installs it as the action bar.
     */
    private void createMenuWithBack() {
        createToolbar();
        createBack();
        setSupportActionBar(mToolBar);
    }

    CameraUpdate center;
    MapFragment mapFragment;
    private GoogleMap mMap = null;
    LatLng point;
    LatLng point_center;
    LatLng point_accuracy;
    MapHelper mapHelp;
    BluetoothStatusReceiver bluetooth_receiver = new BluetoothStatusReceiver();
    CZAlarmReceiver czAlarmReceiver = new CZAlarmReceiver();
    // variable for cz
    long timeCZSilent=300000L;
    /**
     * Which dialog czDialog opens: 1 and 2 the comfort-zone dialog with true or false, 3 the
     * disable-for alert, 0 none. Only onNewIntent sets it.
     */
    int dialog2open=0;
    private boolean showedTerms = false;
    /**
     * Last dialog built by createDialogCZAlert; every option listener dismisses it through this
     * field.
     */
    AlertDialog alertDialog;

    /**
     * Builds a dialog from one of the two layouts its callers pass. cz_alert_disablefor offers
     * three timed pauses plus disable-always; the other layout offers re-enable plus
     * disable-always. Every id looked up must exist in the inflated layout, or setting the
     * listener throws.
     */
    public void createDialogCZAlert(int layout){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DetailActivity.this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(layout, null);
        dialogBuilder.setView(dialogView);

        if(layout==R.layout.cz_alert_disablefor){
            TextView cz_choosedisable0 = (TextView) dialogView.findViewById(R.id.cz_choosedisable1);
            TextView cz_choosedisable1 = (TextView) dialogView.findViewById(R.id.cz_choosedisable2);
            TextView cz_choosedisable2 = (TextView) dialogView.findViewById(R.id.cz_choosedisable3);

            // Option i (0, 1 or 2) sets DISABLEFOR, schedules the alarm for
            // ComfortUtility.timeCZsilent[i] and saves the index, the current time in milliseconds
            // and that duration as strings through SettingPreference.
            cz_choosedisable0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    updateCZData(ComfortStatus.DISABLEFOR);
                    ComfortUtility.getInstance().setAlarm(DetailActivity.this, ComfortUtility.timeCZsilent[0], filo, "", true);
                    SettingPreference.getInstance().saveCZPreferenceNotDisturb(DetailActivity.this, filo,"0",""+System.currentTimeMillis(),""+ComfortUtility.timeCZsilent[0]);
                    if(alertDialog!=null){
                        alertDialog.dismiss();
                    }
                }
            });
            cz_choosedisable1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    updateCZData(ComfortStatus.DISABLEFOR);
                    ComfortUtility.getInstance().setAlarm(DetailActivity.this, ComfortUtility.timeCZsilent[1], filo, "", true);
                    SettingPreference.getInstance().saveCZPreferenceNotDisturb(DetailActivity.this, filo,"1",""+System.currentTimeMillis(),""+ComfortUtility.timeCZsilent[1]);
                    if(alertDialog!=null){
                        alertDialog.dismiss();
                    }
                }
            });
            cz_choosedisable2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateCZData(ComfortStatus.DISABLEFOR);
                    ComfortUtility.getInstance().setAlarm(DetailActivity.this, ComfortUtility.timeCZsilent[2], filo, "", true);
                    SettingPreference.getInstance().saveCZPreferenceNotDisturb(DetailActivity.this, filo,"2",""+System.currentTimeMillis(),""+ComfortUtility.timeCZsilent[2]);
                    if(alertDialog!=null){
                        alertDialog.dismiss();
                    }
                }
            });
        } else {
            TextView cz_chooseenable = (TextView) dialogView.findViewById(R.id.cz_chooseenable);
            // Re-enable only sets ACTIVATE; no setAlarm call is made on this path.
            cz_chooseenable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateCZData(ComfortStatus.ACTIVATE);
                    if(alertDialog!=null){
                        alertDialog.dismiss();
                    }
                }
            });
        }
        TextView cz_choosedisablealways = (TextView) dialogView.findViewById(R.id.cz_choosedisablealways);
        // Disable-always first calls setAlarm with zero and false when a timed pause is running,
        // then stores DISACTIVATED.
        cz_choosedisablealways.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(filo.getComfortActivated() == ComfortStatus.DISABLEFOR){
                    ComfortUtility.getInstance().setAlarm(DetailActivity.this, 0, filo, "", false);
                }
                updateCZData(ComfortStatus.DISACTIVATED);
                if(alertDialog!=null){
                    alertDialog.dismiss();
                }
            }
        });
        Button dismiss = (Button) dialogView.findViewById(R.id.cz_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(alertDialog!=null){
                    alertDialog.dismiss();
                }
            }
        });
        // create() runs after all listeners are attached; they read alertDialog only when clicked,
        // by which time this assignment has happened.
        alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Chooses what the floating button does from the status. The first press ever while
     * DISACTIVATED shows the tutorial, turns the zone on and records the press so later presses
     * skip the tutorial. Afterwards ACTIVATE opens the pause dialog, DISACTIVATED turns the zone
     * on directly and DISABLEFOR opens the reactivate dialog.
     */
    private void chooseDialog(Filo filo) {
        if (!SettingPreference.getInstance().getCZButtonPressed(DetailActivity.this) && filo.getComfortActivated() == ComfortStatus.DISACTIVATED) {
            // create tutorial button CZ
            controlDialog= ControlDialog.getInstance();
            controlDialog.createTutorialCZ(getSupportFragmentManager());
            updateCZData(ComfortStatus.ACTIVATE);
            SettingPreference.getInstance().saveCZButtonPressed(DetailActivity.this);
        } else if (filo.getComfortActivated() == ComfortStatus.ACTIVATE) {
            createDialogCZAlert(R.layout.cz_alert_disablefor);

            // dialog DISABLEFOR/DISABLEALWAYS
        } else if (filo.getComfortActivated() == ComfortStatus.DISACTIVATED) {
            updateCZData(ComfortStatus.ACTIVATE);
        } else if(filo.getComfortActivated() == ComfortStatus.DISABLEFOR){
            createDialogCZAlert(R.layout.cz_alert_riactivate);
        }
    }

    /**
     * Applies a status in a fixed order: model, repository, icon. It acts on the field filo, not
     * on any parameter.
     */
    private void updateCZData(int czStatus){
        filo.setComfortActivated(czStatus);
        Repository.getInstance(DetailActivity.this).updateComfortValue(filo);
        setCZIcon(filo);
    }

    /**
     * Opens the dialog recorded in dialog2open: 1 and 2 create a new ControlDialog and call
     * createCZdialog with true and false, 3 reuses the disable-for alert, and any other value does
     * nothing.
     */
    private void czDialog(boolean isnotification){
        switch (dialog2open){
            case 1:
                FragmentManager fm = getSupportFragmentManager();
                ControlDialog czDialog = new ControlDialog();
                czDialog.createCZdialog(fm, true, filo);
                break;
            case 2:
                fm = getSupportFragmentManager();
                czDialog = new ControlDialog();
                czDialog.createCZdialog(fm, false, filo);
                break;
            case 3:
                createDialogCZAlert(R.layout.cz_alert_disablefor);
                break;
            default:
                break;
        }
    }

    /**
     * Styles the floating button by the raw status value: 1 gives a light blue tint with the
     * enabled icon, 0 white with the disabled icon, 2 white with the temporary-disable icon; other
     * values leave it unchanged. It needs czFabButton, which is only found when
     * FiloConfig.isComfortOn is set.
     */
    private void setCZIcon(Filo filo) {
        Log.i("cz", filo.getComfortActivated() + "");
        switch (filo.getComfortActivated()) {
            case 1:

                czFabButton.invalidate();
                czFabButton.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                czFabButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(DetailActivity.this, R.color.light_blue_cz_text)));
                czFabButton.setImageResource(R.drawable.cz_enable_fab);
                break;
            case 0:
                czFabButton.invalidate();
                czFabButton.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                czFabButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(DetailActivity.this, R.color.white)));
                czFabButton.setImageResource(R.drawable.cz_disable);
                break;
            case 2:
                czFabButton.invalidate();
                czFabButton.setBackgroundTintMode(PorterDuff.Mode.SRC_ATOP);
                czFabButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(DetailActivity.this, R.color.white)));
                czFabButton.setImageResource(R.drawable.cz_disable_temp);
                break;
            default:
                break;
        }
    }

    /**
     * With more than one device, back returns to ListActivity carrying the control flags and
     * finishes this screen. Otherwise it first closes an open drawer from the activity_main layout
     * and only then falls back to the default back behavior. Both paths log a metric.
     */
    @Override
    public void onBackPressed() {
        if (list_size > 1) {
            Intent intent = new Intent(DetailActivity.this, ListActivity.class);
            intent.putExtra("CONTROL_BT", controlBTSended);
            intent.putExtra("CONTROL_GENERAL", generalControlSended);
            startActivity(intent);
            finish();
            metrics.logSimpleEvent(getString(R.string.wizdetailclose));
        } else {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();

            }
            metrics.logSimpleEvent(getString(R.string.wizdetailMenu));
        }
    }

    /**
     * The toolbar back control does the same as onBackPressed does with several devices.
     */
    public void createBack() {
        detail_back = (RelativeLayout) findViewById(R.id.detail_back);
        detail_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetailActivity.this, ListActivity.class);
                intent.putExtra("CONTROL_BT", controlBTSended);
                intent.putExtra("CONTROL_GENERAL", generalControlSended);
                startActivity(intent);
                finish();
                metrics.logSimpleEvent(getString(R.string.wizdetailclose));
            }
        });
    }

    /**
     * filo must be set; both the custom title view and the toolbar title show the device name.
     */
    public void createToolbar() {
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(filo.getName());
        mToolBar.setTitle(filo.getName());
        mToolBar.setTitleTextColor(Color.GRAY);
    }


    /**
     * With a MenuDrawer (one device) every item goes to it. Otherwise action_settings opens
     * DetailSettings with filo and the control flags, using a custom transition, and finishes this
     * screen, while any other item shows the tutorial tips.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (menuDrawer != null) {
            return menuDrawer.onOptionsItemSelected(item);
        }

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(DetailActivity.this, DetailSettings.class);
            intent.putExtra("FILO", filo);
            intent.putExtra("CONTROL_BT", controlBTSended);
            intent.putExtra("CONTROL_GENERAL", generalControlSended);
            startActivity(intent);
            overridePendingTransition(R.anim.pull_in_up, R.anim.push_out_down);
            finish();
            metrics.logSimpleEvent(getString(R.string.wizdetailsetting));
        } else {
            if(menuDrawer == null) {
                Log.i("TIPS_DETAIL", "onCreateOptionsMenu");
                boolean isFilo = filo.getType().equals(FiloType.FILO);
                metrics.logSimpleEvent(getString(R.string.detail_tips));
                ControlDialog controlDialog = ControlDialog.getInstance();
                controlDialog.createTutorialTips(getSupportFragmentManager(), isFilo);
            }
        }

        return true;
    }

    /**
     * Delegates to MenuDrawer when present; otherwise inflates menu_main and returns true on both
     * remaining paths so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menuDrawer != null) {
            return menuDrawer.onCreateOptionsMenu(menu, true);
        }

        Log.i("TIPS_DETAIL", "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        int id = menu.getItem(0).getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return true;
    }


        /**
         * Assigned in getDensityDisplay and then overwritten with its return value in mapUp, which
         * uses it to turn dp values into pixels.
         */
        float density;

    /**
     * Returns the display density scale, e.g. 2.0 on a 320 dpi screen. The density field is set
     * from an empty DisplayMetrics, not from this value.
     */
    public float getDensityDisplay() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.i("DISPLAY", metrics.toString() + " HEIGHT " + getWindowManager().getDefaultDisplay().getHeight());
        DisplayMetrics dm = new DisplayMetrics();
        density = dm.density;
        Log.i("TRANSLATE", density+" "+metrics.densityDpi+" "+metrics.density);
        return metrics.density;

    }

    /**
     * Stores the map, hands the centre-on-marker button to MapHelper and draws filo with true as
     * uploadMap's second argument; later redraws through updateMap pass false.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        ImageButton centreonmarker_button = (ImageButton) findViewById(R.id.centreonmarker);
        mMap = googleMap;

        mapHelp = MapHelper.getInstance(this);
        mapHelp.addComponent2Map(centreonmarker_button);

        mapHelp.uploadMap(mMap, true, filo);
        mapHelp.enableCentreOnMarker();
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

            }
        });

    }

    /**
     * Used by onResume so bluetooth_receiver hears adapter state changes.
     */
    private IntentFilter bluetoothStateChangeFilter(){
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        return intentFilter;
    }

    /**
     * Custom broadcast action for comfort-zone status changes, received by czAlarmReceiver.
     */
    private IntentFilter czStateChangeFilter() {
        IntentFilter czFilter = new IntentFilter();
        czFilter.addAction("com.galdera.changestatuscz");
        return czFilter;
    }

    /**
     * Foreground means a running process named "com.galdera.filo" with IMPORTANCE_FOREGROUND. A
     * null process list counts as background.
     */
    private boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;

        // One matching process is enough; the loop returns at the first one found.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals("com.galdera.filo"))
                return true;

        return false;
    }

    /**
     * ControlDialog instance used for the check dialogs; it is fetched again with getInstance()
     * before each use.
     */
    ControlDialog controlDialog;

    @Override
    public void onResume() {

        // The title is refreshed from the filo held before the repository reload further down.
        resumeAppBar();

        LocationServiceHighAccuracy.getInstance(this);

        CheckControlOn checkControlOn = new CheckControlOn(this);

        // Dialogs appear only when Bluetooth, location, notifications or Google Play services is
        // not ready. Location, notification or Play-services problems get the general dialog,
        // which takes priority; if only Bluetooth is off, its dialog shows unless either flag is
        // set. Example: only Bluetooth off and both flags false runs the second branch and sets
        // controlBTSended. A NullPointerException from a dialog is swallowed and leaves its flag
        // false.
        if (!(checkControlOn.checkBTOn() && checkControlOn.checkPositionOn() && checkControlOn.checkNotificationOn() && CheckGooglePlayServiceOn.googleServicesIsOk(this) == ConnectionResult.SUCCESS)) {

            controlDialog = ControlDialog.getInstance();
            if (!checkControlOn.checkPositionOn() || !checkControlOn.checkNotificationOn() || CheckGooglePlayServiceOn.googleServicesIsOk(this) != ConnectionResult.SUCCESS) {

                if (!generalControlSended) {
                    FragmentManager fm = getSupportFragmentManager();
                    try {
                        controlDialog.createGeneralControlDialog(fm);
                        generalControlSended = true;
                    } catch (NullPointerException e) {
                    }
                }

            } else if (!generalControlSended && !controlBTSended) {
                FragmentManager fm = getSupportFragmentManager();
                try {
                    controlDialog.createBluetoothControlDialog(fm);
                    controlBTSended = true;
                } catch (NullPointerException e) {
                }
            }

        }

        // set bluetooth receiver listener
        bluetooth_receiver.setListener(new BluetoothChangeCallback() {
            // Turning Bluetooth on dismisses the Bluetooth dialog if one is open.
            @Override
            public void bluetoothOnAction() {
                controlDialog = ControlDialog.getInstance();
                Log.i("BT", "ON - CONTROLO DIALOG");
                if (controlDialog != null) {
                    controlDialog.dismissBluetoothControlDialog();
                }
            }

            // Turning Bluetooth off shows the Bluetooth dialog again only while a process with the
            // hard-coded name is in the foreground; this path does not touch controlBTSended.
            @Override
            public void bluetoothOffAction() {
                Log.i("BT", "OFF - CONTROLO DIALOG");
                if(isAppOnForeground(DetailActivity.this)) {
                    controlDialog = ControlDialog.getInstance();
                    Log.i("BT", "APP_IN_FOREGROUND");
                    if (controlDialog != null) {
                        FragmentManager fm = getSupportFragmentManager();
                        controlDialog.createBluetoothControlDialog(fm);
                    }
                }else
                    Log.i("BT", "APP_IN_BACKGROUND");
            }
        });
        // Registered here and unregistered in onPause, so Bluetooth broadcasts only reach this
        // screen while it is resumed.
        registerReceiver(bluetooth_receiver, bluetoothStateChangeFilter());
        if(FiloConfig.isComfortOn) {
            // Only a broadcast for the shown device's address is applied: its status is copied
            // into this screen's filo and the icon is drawn from the broadcast object.
            czAlarmReceiver.setListener(new CZChangeStatusCallback() {
                @Override
                public void turnOnCZ(Filo filo) {
                    Log.i("CZ","SONO NEL DETAIL "+filo.toString());
                    if (filo.getAddress().equals(DetailActivity.this.filo.getAddress())) {
                        DetailActivity.this.filo.setComfortActivated(filo.getComfortActivated());
                        setCZIcon(filo);
                    }
                }
            });
            registerReceiver(czAlarmReceiver, czStateChangeFilter());
        }
        // Reloads filo by address, dropping the old object so changes stored elsewhere are shown;
        // it must precede the redraws below.
        filo = Repository.getInstance(this).getFilo(filo.getAddress());
        // When comeback in detailActivity, we read data written in memory ad update the fragment and the card
        mapHelp.updateInfoLocation(filo, press_address, last_seen_address, last_seen_time, lastseen_clock);
        updateMap(filo);


        // Passing false here; last_state stops a redraw when the state has not changed since the
        // last update.
        updateConnected(filo.getState_connection(), false);

        if(FiloConfig.isComfortOn && filo_not)
            czDialog(true);

        // super.onResume comes last, after the receivers and views have been set up.
        super.onResume();
    }

    /**
     * Refreshes the device name on whichever app bar exists: mToolBar on the several-device
     * layout, MenuDrawer on the one-device layout. Any exception is logged under PROBLEM and
     * ignored.
     */
    private void resumeAppBar() {
        try {
            if (mToolBar != null) {
                mToolBar.setTitle(filo.getName());
                mToolBar.setTitleTextColor(Color.GRAY);
                toolbarTitle.setText(filo.getName());
                // Adds 80 pixels of end padding to the centred title view.
                toolbarTitle.setPaddingRelative(0, 0, 80, 0);
                setSupportActionBar(mToolBar);

            }
            if(menuDrawer != null){
                menuDrawer.resumeToolbar(filo);
            }
        } catch (Exception e) {
            Log.i("PROBLEM", "Toolbar");
        }
    }

    public void performMapAction() {
    }

    /**
     * Set once a map snapshot has arrived, whether or not blurring it succeeded.
     */
    boolean snapshotDone = false;

    /**
     * Captures the map asynchronously; in the callback the unblurred bitmap is kept in bitmapMap
     * and a blurred copy is built from it. A null snapshot is skipped and exceptions inside the
     * callback are swallowed.
     */
    public void snapShot(GoogleMap map) {

        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
            Bitmap mapSnapshot;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                try {

                    mapSnapshot = snapshot;
                    if (mapSnapshot != null) {
                        bitmapMap = mapSnapshot;
                        mapSnapshot = blur(mapSnapshot);
                        Drawable drawable = null;
                        if (mapSnapshot != null) {
                            drawable = new BitmapDrawable(getResources(), mapSnapshot);
                        }
                        snapshotDone = true;

                    }
                } catch (Exception ex) {
                    ex.getMessage();
                }


            }
        });

    }

    /**
     * Returns a blurred copy at BITMAP_SCALE of the input size, or null. If scaling runs out of
     * memory, null is returned; if only the RenderScript allocations fail, the scaled but
     * unblurred copy is returned. Any other exception is logged and yields null.
     */
    public Bitmap blur(Bitmap sentBitmap) {
        if (sentBitmap == null)
            return null;
        try {
            // Rounding makes very small inputs collapse: a side of 2 pixels gives 0.4, rounded to
            // 0, and createScaledBitmap then throws, so the outer catch returns null; a side of 3
            // gives 0.6, rounded to 1.
            int width = Math.round(sentBitmap.getWidth() * BITMAP_SCALE);
            int height = Math.round(sentBitmap.getHeight() * BITMAP_SCALE);


            Bitmap inputBitmap = null;
            Bitmap outputBitmap = null;

            try {
                inputBitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false);
                outputBitmap = Bitmap.createBitmap(inputBitmap);
            } catch (OutOfMemoryError o) {
                Log.i("CREATE_BITMAP ", o.toString());
            }
            if (inputBitmap != null) {
                RenderScript rs = RenderScript.create(this);
                // U8_4 is four 8-bit channels per pixel, the element type the blur intrinsic is
                // created for here.
                ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                Allocation tmpIn = null;
                Allocation tmpOut = null;
                try {
                    tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
                    tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
                } catch (OutOfMemoryError o) {
                    Log.print("ALLOCATION " + o.toString());
                }
                if (tmpIn != null && tmpOut != null) {
                    theIntrinsic.setRadius(BLUR_RADIUS);
                    theIntrinsic.setInput(tmpIn);
                    theIntrinsic.forEach(tmpOut);
                    // Copies the blurred pixels back into outputBitmap, which is what the method
                    // returns.
                    tmpOut.copyTo(outputBitmap);
                }
            }
            return outputBitmap;
        } catch (Exception e) {
            Log.print(e.toString());
            return null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    boolean focused = false;

    /**
     * Toggles immersive mode depending on whether the support action bar is showing; the bar
     * itself is shown or hidden by mOnSystemUiVisibilityChangeListener when the flags change.
     */
    public void onTap(View view) {
        if (getSupportActionBar().isShowing()) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    /**
     * SYSTEM_UI_FLAG_IMMERSIVE, not the sticky variant, means an edge swipe brings the bars back
     * and clears these flags, which the listener sees as the fullscreen bit dropping.
     */
    private void hideSystemUI() {
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        // Hide the nav bar and status bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
        );

    }

    /**
     * Keeps the layout flags so the content does not jump, but drops the hide flags so the bars
     * return.
     */
    private void showSystemUI() {
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Handle on the ring swing animation; it is stopped before the ring, connected, disconnected
     * or connecting look is applied.
     */
    private AdapterAnimation.YoYoString rope;

    // Shows or hides the action bar according to the system UI visibility

    private View.OnSystemUiVisibilityChangeListener mOnSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // A cleared fullscreen bit means the bars are visible, so the action bar follows; when
            // set, the bar hides and the toolbar plays the slide-up animation. A
            // NullPointerException there, such as from a null mToolBar on the drawer layout, is
            // swallowed.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                getSupportActionBar().show();
            } else {
                try {
                    getSupportActionBar().hide();
                    mToolBar.startAnimation(mSlideUp);
                } catch (NullPointerException e) {
                }
            }
        }
    };

    /**
     * Called from updateWrite after the device confirms a ring change. Stopping restores the idle
     * green ring, stops and hides the ripple and may show rate and upsell prompts by
     * ProjectConfiguration flags; starting shows the active ring, a 1500 ms swing and the ripple,
     * and saves the start time through saveFiloSound.
     */
    void animateRing(boolean doStop) {

        RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.content);

        if (rope != null && rope.isRunning())
            rope.stop(true);

        // Managing Ring Icon Feautures
        if (doStop) {

            ring_icon.setIconAndColorBg(this,R.color.green_corner, R.drawable.detail_icon_ring_off);
            icon_category.setColorIcon(this, R.color.white, R.color.green_corner, R.color.green_corner);

            rippleBackground.stopRippleAnimation();
            rippleBackground.setVisibility(View.INVISIBLE);

            if(ProjectConfiguration.isRateAppOn) {
                AlertManager alertManagerRate = new AlertManager(this);

                // showRate receives whether Bluetooth, location, notifications, Play services and
                // getFiloOK are all fine.
                alertManagerRate.showRate(checkIsAllOK());
            }
            if(ProjectConfiguration.isUpsellOn){
                AlertManager alertManagerUpsell = new AlertManager(this);

                // showSite receives the site check, which needs internet and getFiloOK2, and the
                // combined check, which also needs getFiloOK.
                alertManagerUpsell.showSite(checkIsAllOKSite(), checkIsAllOKBoth());

            }

        } else {

            ring_icon.setIconAndColorBg(this, R.color.lightblue_filo_ring, R.drawable.detail_icon_ring_on);


            icon_category.setColorIcon(this, R.color.lightblue_filo_ring, R.color.white, R.color.transparent);

            ring_icon.setClickable(true);
            rope =
                    AdapterAnimation.with(Techniques.Swing)
                            .duration(1500)
                            .playOn(ring_icon);
            rippleBackground.startRippleAnimation();
            rippleBackground.setVisibility(View.VISIBLE);
            SettingPreference.getInstance().saveFiloSound(this, true, System.currentTimeMillis());
        }
    }

    /**
     * Pressed look only: true gives the pressed green, false the normal green; the ring icon stays
     * the off drawable either way.
     */
    void ringbuttonPressed(boolean background_on) {

        if (background_on) {
            ring_icon.setFocusable(true);
            ring_icon.setPressed(true);
            ring_icon.setIconAndColorBg(this, R.color.green_pressed, R.drawable.detail_icon_ring_off);

        } else {
            ring_icon.setFocusable(false);
            ring_icon.setPressed(false);
            ring_icon.setIconAndColorBg(this, R.color.green_corner, R.drawable.detail_icon_ring_off);


        }

    }

    /**
     * Set to true once mapUp has moved and scaled the views.
     */
    boolean goup = false;

    /**
     * Redraws the connection look only when state_connection differs from last_state, so a
     * repeated state is ignored. INITIALIZED shows the connected ring, DISCONNECTED the grey
     * disabled ring and red last-seen time, and any other value the spinning corner. Each branch
     * records the state and redraws the map.
     */
    public void updateConnected(final int state_connection, boolean connectional) {
        if (this.last_state != state_connection) {
            if (state_connection == ConnectionState.INITIALIZED) {
                // connecting(false) stops the spinner but also paints the connecting colors, so
                // connected() must come after it to leave the green look.
                connecting(false);

                connected();
                disconnect_map_animation(false, connectional);

                last_state = state_connection;
                updateMap(filo);
            } else if (state_connection == ConnectionState.DISCONNECTED) {
                connecting(false);

                disconnect();
                disconnect_map_animation(true, connectional);
                last_state = state_connection;
                updateMap(filo);
            } else {
                // any other state means the device is connecting
                connecting(true);
                last_state = state_connection;
                updateMap(filo);
            }
            //update cz icon
            if(FiloConfig.isComfortOn)
                setCZIcon(filo);
        }
    }

    /**
     * Starts at -1 so the first updateConnected call, made from onCreate, redraws as long as no
     * connection state equals -1.
     */
    int last_state = -1;
    boolean finishedAsynkTask = true;

    /**
     * @return false if one is missing, true is all activated
     */

    private boolean checkIsAllOK() {
        CheckControlOn checkControlOn = new CheckControlOn(DetailActivity.this);

        long datenow = System.currentTimeMillis();
        Log.i("DAY NOW", datenow+"");

        // The conditions short-circuit in order, so later checks are skipped once one fails;
        // datenow is only logged.
        if (checkControlOn.checkBTOn()
                && checkControlOn.checkPositionOn()
                && checkControlOn.checkNotificationOn()
                && CheckGooglePlayServiceOn.googleServicesIsOk(this) == ConnectionResult.SUCCESS
                && SettingPreference.getInstance().getFiloOK(this)) {
            //this means no disabled, so all are enabled!
            Log.i("ALLOK", "TRUE");
            return true;
        } else {
            Log.i("ALLOK", "FALSE");
            return false;
        }


    }
    /**
     * The checkIsAllOK conditions plus internet access and getFiloOK2; true only when every one
     * holds.
     */
    private boolean checkIsAllOKBoth() {
        CheckControlOn checkControlOn = new CheckControlOn(DetailActivity.this);

        long datenow = System.currentTimeMillis();
        Log.i("DAY NOW", datenow+"");

        if (checkControlOn.checkBTOn()
                && checkControlOn.checkPositionOn()
                && checkControlOn.checkNotificationOn()
                && checkControlOn.isConnectingToInternet(getApplicationContext())
                && CheckGooglePlayServiceOn.googleServicesIsOk(this) == ConnectionResult.SUCCESS
                && SettingPreference.getInstance().getFiloOK2(this)
                && SettingPreference.getInstance().getFiloOK(this)) {
            //this means no disabled, so all are enabled!
            Log.i("ALLOK", "TRUE checkIsAllOkBoth");
            return true;
        } else {
            return false;
        }


    }
    /**
     * Same as checkIsAllOKBoth without the getFiloOK condition.
     */
    private boolean checkIsAllOKSite() {
        CheckControlOn checkControlOn = new CheckControlOn(DetailActivity.this);

        long datenow = System.currentTimeMillis();
        Log.i("DAY NOW", datenow+"");

        if (checkControlOn.checkBTOn()
                && checkControlOn.checkPositionOn()
                && checkControlOn.checkNotificationOn()
                && checkControlOn.isConnectingToInternet(getApplicationContext())
                && CheckGooglePlayServiceOn.googleServicesIsOk(this) == ConnectionResult.SUCCESS
                && SettingPreference.getInstance().getFiloOK2(this)) {
            //this means no disabled, so all are enabled!
            Log.i("ALLOK", "TRUE getFiloOk2");
            return true;
        } else {
            return false;
        }


    }

    /**
     * Moves the map tab and blurred image up and shrinks the icon area to 28 percent. Example with
     * density 2.0 and layout 1000: start_tab_location is 432, so both views get translationY -568.
     * The last-seen views shift by half the tab height minus 8 dp, and the icon area goes to -16
     * dp plus a third of how far press_address moved.
     */
    private void mapUp(int layout, int statusBarHeight) {

        // Refreshes the density field that turns the dp constants below into pixels.
        density = getDensityDisplay();

        // original values
        float elem=press_address.getY();
        Log.i("DELTA", "" + elem);
        float start_tab_location = 216 * density;
        float start_icon_map = location_tab.getHeight() / 2;
        float last_seen_y = -8 * density;
        float end_block_main_icon= -16 * density;
        Log.i("POSITION_ELEMENT", "height " + (-layout) + " screenHeight " + statusBarHeight
                + " loc_tab " + location_tab.getHeight() * 6 / 5 + " tab " + location_tab.getHeight() + " " + press_address.getY());
        //In this function we manage the allignment of map layout.

        image_blur.setTranslationY(-(layout - start_tab_location));
        // Both views share the same offset so the blurred image stays behind the tab.
        location_tab.setTranslationY(-(layout - start_tab_location));


        Log.i("LOCTAB", "" + (-layout + 192));
        Log.i("DISPLAY", layout + " " + location_tab.getHeight());

        last_seen_address.setTranslationY(last_seen_y+ start_icon_map);
        press_address.setTranslationY(last_seen_y + start_icon_map );
        last_seen_time_layout.setTranslationY(last_seen_y + start_icon_map);

        last_seen_address.setVisibility(View.VISIBLE);
        press_address.setVisibility(View.VISIBLE);
        last_seen_time_layout.setVisibility(View.VISIBLE);
        // elem was read before the shift, and getY includes translationY, so DeltaY is how far
        // press_address moved.
        final float DeltaY=elem-press_address.getY();


        Log.i("DELTAY", "" + DeltaY);
        icon_area_layout.setY(end_block_main_icon + DeltaY/3);
        Log.i("DELTAY/3", "" + DeltaY/3);
        // 0.28 scales both axes about the view's pivot, which defaults to its centre.
        icon_area_layout.setScaleX(0.28f);
        icon_area_layout.setScaleY(0.28f);
        Log.i("DIMENSION", "image_blur_y " + (-layout + location_tab.getHeight()*6/5) + " last_seen_y " + (statusBarHeight * -8 + location_tab.getHeight()/2) +"  icon_area_y " + (DeltaY/3));
        icon_area_layout.setVisibility(View.VISIBLE);

        goup = true;

    }


    /**
     * Idle connected look: the swing stops, ring and category turn green, the ripple stops and the
     * ring becomes clickable again.
     */
    private void connected() {

        RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.content);

        if (rope != null && rope.isRunning())
            rope.stop(true);

        ring_icon.setIconAndColorBg(this, R.color.green_corner, R.drawable.detail_icon_ring_off);

        icon_category.setColorIcon(this, R.color.white, R.color.green_corner, R.color.green_corner);

        rippleBackground.stopRippleAnimation();
        ring_icon.setClickable(true);

    }


    /**
     * Hides the connecting corner, greys the ring and category and makes the ring unclickable so
     * no ring command can be sent. The ripple is only stopped here when the swing animation was
     * still running.
     */
    void disconnect() {
        findViewById(R.id.icon_corner).setVisibility(View.INVISIBLE);
        RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.content);

        if (rope != null && rope.isRunning()) {
            rope.stop(true);
            rippleBackground.stopRippleAnimation();
        }
        ring_icon.setIconAndColorBg(this, R.color.grayDisc_c0c0c0, R.drawable.detail_icon_ring_disable);
        icon_category.setColorIcon(this, R.color.white, R.color.grayDisc_c0c0c0, R.color.grayDisc_c0c0c0);
        ring_icon.setClickable(false);

    }

    /**
     * Only recolors the last-seen time and swaps the clock icon: red with the disconnected icon
     * when disconnection is true, grey with the normal clock otherwise.
     */
    void disconnect_map_animation(boolean disconnection, boolean connectional) {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenHeightdp = dm.heightPixels / dm.densityDpi;

        int screenHeight = dm.heightPixels;
        float densityy = dm.ydpi;

        if (disconnection) {
            // Set the ImageViews in the map according to its connection state
            last_seen_time.setTextColor(ContextCompat.getColor(this, R.color.red));

            lastseen_clock.clearColorFilter();
            lastseen_clock.setImageResource(R.drawable.detail_icon_last_seen_disc);

        } else {
            last_seen_time.setTextColor(ContextCompat.getColor(this, R.color.gray878787));

            lastseen_clock.clearColorFilter();
            lastseen_clock.setImageResource(R.drawable.detail_icon_clock);

        }
    }


    /**
     * Always paints the connecting colors first; callers wanting another look apply it afterwards.
     * With start true it stops the swing and ripple, shows the corner image, spins it without end
     * and disables ring taps; with false it hides the corner image.
     */
    public void connecting(boolean start) {
        ring_icon.setIconAndColorBg(this, R.color.green_connecting, R.drawable.detail_icon_ring_off);
        icon_category.setColorIcon(this, R.color.white, R.color.green_connecting, R.color.transparent);

        final ImageView img_corner = (ImageView) findViewById(R.id.icon_corner);
        if (start) {
            RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.content);
            if (rope != null && rope.isRunning()) {


                rope.stop(true);
                rippleBackground.stopRippleAnimation();

            }
            img_corner.setVisibility(View.VISIBLE);
            // Setting the infinite loop
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    img_corner.animate()
                            .rotationBy(360)
                            .withEndAction(this)
                            .setDuration(2000)
                            .setInterpolator(new LinearInterpolator())
                            .start();
                }
            };
            // Starts the first turn with r as the end action; r passes itself as the end action
            // too, so each 360-degree turn of 2000 ms queues the next until the view's animator is
            // cancelled, which skips end actions.
            img_corner.animate()
                    .rotationBy(360)
                    .withEndAction(r)
                    .setDuration(2000)
                    .setInterpolator(new LinearInterpolator())
                    .start();

            ring_icon.setClickable(false);

        } else {
            if (img_corner.getAnimation() != null)
                img_corner.getAnimation().reset();
            img_corner.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Passes false as uploadMap's second argument, unlike the first draw in onMapReady.
     */
    private void updateMap(Filo filo) {

        mapHelp.uploadMap(mMap, false, filo);
    }

    /**
     * Opens the URL through an ACTION_VIEW intent handled by whatever app claims it.
     */
    public void openWebURL(String inURL) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));

        startActivity(browse);
    }

    // service
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Wraps the binder as ManagerBTInterface and registers connectionListener for both state
        // and write callbacks; since ConnectionListener holds mUpdateConnectingHandler, events
        // arrive as Messages in UpdateConnectingHandler. A RemoteException is printed and leaves
        // the callbacks unregistered.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {

            managerBTImpl = ManagerBTInterface.Stub.asInterface(iBinder);
            try {
                managerBTImpl.registerCallback(connectionListener);
                managerBTImpl.registerWriteCallback(connectionListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Also called directly from onStop with a null name; it unregisters both callbacks and
        // clears managerBTImpl, so onStop's null check keeps it from running twice.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i("FILOMNG unregister", "pre");
            try {
                managerBTImpl.unregisterCallback(connectionListener);
                managerBTImpl.unregisterWriteCallback(connectionListener);
                Log.i("FILOMNG unregister", "post");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            managerBTImpl = null;
        }
    };

    /**
     * Binds with BIND_AUTO_CREATE, paired with the unbind in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, MyService.class);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Binding happens in onStart and unbinding here, so the callbacks are registered only
        // while the activity is visible: unbinding calls no onServiceDisconnected, so they are
        // handed back here first.
        if (managerBTImpl != null)
            mServiceConnection.onServiceDisconnected(null);
        unbindService(mServiceConnection);
        // After unbinding, startService without an action keeps MyService running as a started
        // service.
        Intent intent = new Intent(this, MyService.class);
        startService(intent);

        if(metrics != null) {
            metrics.endTimedEvent(this.getString(R.string.wizdetailviewtime));
        }
    }

    /**
     * Unregisters the receivers registered in onResume, under the same isComfortOn condition, and
     * resets both control flags so the check dialogs may show again on the next resume.
     */
    @Override
    protected void onPause() {
        // disattivo il receiver
        unregisterReceiver(bluetooth_receiver);

        if(FiloConfig.isComfortOn) {
            unregisterReceiver(czAlarmReceiver);
        }
        generalControlSended = false;
        controlBTSended = false;
        super.onPause();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Runs service events on the thread that built the activity. Bundle keys: FILO (a FiloBT,
     * required), EVENT_WRITE with WRITE_SUCCESS and FILO_RINGING for ring commands, and UPDATE
     * with LOCATION for positions. It reads the outer activity's fields directly and uses the weak
     * reference only as a guard before calling its methods.
     */
    private class UpdateConnectingHandler extends Handler {

        private WeakReference<DetailActivity> mActivityRef;

        public UpdateConnectingHandler(DetailActivity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // activity becomes null once the weakly held activity has been collected; the calls
            // below are skipped then.
            DetailActivity activity = mActivityRef.get();
            boolean write = msg.getData().getBoolean("EVENT_WRITE");

            String typeUpdate = msg.getData().getString("UPDATE");
            FiloLocation filoLocation = null;
            // LOCATION is read only when an UPDATE string is present; otherwise the message is a
            // state or write event.
            if (typeUpdate != null) {
                Log.i("EVENT_UPDATE", typeUpdate);
                filoLocation = msg.getData().getParcelable("LOCATION");
            }
            FiloBT filoBT = msg.getData().getParcelable("FILO");




            // Equals the compare address
            if (filoBT.getAddress().equals(filo.getAddress())) {

                // Events for other devices were dropped by the address check above. Write results
                // go to updateWrite; everything else updates filo in place.
                if (write) {
                    boolean success = msg.getData().getBoolean("WRITE_SUCCESS");
                    boolean ringing = msg.getData().getBoolean("FILO_RINGING");
                    if (filoBT != null && activity != null) {
                        activity.updateWrite(filo, success, ringing);
                    }
                } else {

                    // Update status
                    filo.setState_connection(filoBT.getState_connection());
                    // Location fields are copied into filo before redrawing; a location event
                    // redraws the map and last-seen text, while a state-only event goes through
                    // updateConnected.
                    if (filoLocation != null) {
                        filo.setLatitude(filoLocation.getLatitude());
                        filo.setLongitude(filoLocation.getLongitude());
                        filo.setLastTimePosition(filoLocation.getTime());
                        filo.setAccuracy(filoLocation.getAccuracy());
                    }
                    if (filo != null && activity != null) {
                        if (filoLocation != null) {
                            activity.updateMap(filo);
                            mapHelp.updateInfoLocation(filo,press_address,
                                    last_seen_address, last_seen_time,lastseen_clock);
                            Log.i("FILO", "LOCATION " + (filoLocation != null) + " " + filo.getLatitude() + " " + filo.getLongitude() + " " + filo.getAccuracy());
                        } else {
                            activity.updateConnected(filo.getState_connection(), false);
                            Log.i("FILO", filo.getAddress() + " " + filo.getState_connection() + " " + filo.getRssi());
                        }
                    }
                }
            }

        }
    }

    /**
     * Only a successful write changes filo_ringing: ringing false stops the ring animation and
     * ringing true starts it. A failed write is only logged and the display is left as it was.
     */
    private void updateWrite(Filo filo, boolean success, boolean ringing) {
        if (success) {
            filo_ringing = ringing;
            if (!ringing) {
                //lo fai smettere
                animateRing(true);
            } else {
                animateRing(false);
            }
        } else {
            Log.i("FILO_RING_ERROR", filo.toString());
        }
    }


}
