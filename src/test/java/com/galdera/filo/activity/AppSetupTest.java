/*
 * Drives the AppSetup wizard under Robolectric and checks when each of its four step buttons turns
 * done and when Continue becomes enabled. Each test changes phone state through Robolectric
 * shadows: the Bluetooth adapter, the location providers, the notification manager and the package
 * manager. It then tells the screen about the change the way the platform would: an activity
 * result, a permission result, a return from a settings page, or a system broadcast. The first
 * test walks the steps in order from the chooser screen. The second starts with everything ready,
 * then loses and regains steps. The third covers policy access that is already granted and a
 * denied location permission.
 */
package com.galdera.filo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.galdera.filo.R;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.service.MyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the setup wizard's four steps, and Continue into the pairing screen. */
@RunWith(PhoneRunner.class)
public class AppSetupTest {
    /**
     * Set before each test and used by every helper, because each shadow is reached through this
     * application's system services or package manager.
     */
    private Application app;

    /**
     * Runs before each test so every test starts with Bluetooth off, both location providers off
     * and notifications disabled; a test that needs a ready phone turns each of these back on
     * itself, before or after building the screen.
     */
    @Before
    public void phoneWithNothingReady() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        location(false);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
    }

    /**
     * Switches the GPS and network providers together; setting only one would leave the other at
     * whatever the previous call or test step left it.
     */
    private void location(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    /**
     * Registers a package named for Google Play services, with an ApplicationInfo carrying the
     * same package name, in the shadow package manager; after the next resume the tests expect the
     * Play services step to be done.
     */
    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * A step counts as done only when its button is INVISIBLE; GONE or VISIBLE both count as not
     * done.
     */
    private static boolean done(Activity activity, int button) {
        return activity.findViewById(button).getVisibility() == View.INVISIBLE;
    }

    /**
     * The tests expect this to stay false after each of the first three steps and turn true only
     * once the fourth is done.
     */
    private static boolean continueOn(Activity activity) {
        return activity.findViewById(R.id.button_continue).isEnabled();
    }

    /** Back from a settings page the user was sent to. */
    private static void back(ActivityController<AppSetup> controller) {
        // Runs the full lifecycle an activity goes through when the user comes back from another
        // app's page. Anything the screen checks on returning to the foreground then runs again,
        // and idling the main looper runs whatever that work posted.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void stepsTurnDoneAsThePhoneGetsReadyAndContinueOpensPairing() {
        // The intent the chooser started is reused to build the wizard, so any extras the chooser
        // put on it reach AppSetup as they would on a real launch.
        ChooseFiloOrFiloTag chooser = Robolectric.buildActivity(ChooseFiloOrFiloTag.class).setup().get();
        chooser.findViewById(R.id.add_filo).performClick();
        Intent wizard = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AppSetup.class.getName(), wizard.getComponent().getClassName());
        assertTrue(chooser.isFinishing());

        ActivityController<AppSetup> controller = Robolectric.buildActivity(AppSetup.class, wizard).setup();
        AppSetup setup = controller.get();
        ShadowActivity shadow = shadowOf(setup);
        // None of the steps is done yet because the @Before method turned everything off.
        int[] steps = {R.id.active_bluetooth, R.id.active_position, R.id.active_notification, R.id.active_googleservices};
        for (int step : steps) assertFalse(done(setup, step));
        assertFalse(continueOn(setup));

        // Bluetooth: the system's enable request, then its result.
        setup.findViewById(R.id.active_bluetooth).performClick();
        // The Bluetooth button does not enable the adapter itself; it starts the system's enable
        // request for a result. The test therefore switches the adapter on before delivering
        // RESULT_OK, as the user's acceptance would.
        ShadowActivity.IntentForResult enable = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadow.receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertTrue(done(setup, R.id.active_bluetooth));
        assertFalse(continueOn(setup));

        // Location: the permission first, then the provider from the location settings.
        setup.findViewById(R.id.active_position).performClick();
        // Robolectric shows no permission dialog, so the test grants both location permissions on
        // the shadow application and then calls the result callback by hand with the request code
        // the screen used.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setup.onRequestPermissionsResult(AppSetup.REQUEST_PERMISSION_POSITION,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        // The permission is granted but both providers are still off, so the step is not done. A
        // second click then opens the location source settings for a result instead of asking for
        // the permission again.
        assertFalse(done(setup, R.id.active_position));
        setup.findViewById(R.id.active_position).performClick();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        location(true);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertTrue(done(setup, R.id.active_position));
        assertFalse(continueOn(setup));

        // Notifications: turned on in the settings page the button opens.
        setup.findViewById(R.id.active_notification).performClick();
        // The button opens the policy access settings page, but the test only enables
        // notifications before coming back, so the step is expected to turn done on notifications
        // being enabled alone.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadow.getNextStartedActivityForResult().intent.getAction());
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        back(controller);
        assertTrue(done(setup, R.id.active_notification));
        assertFalse(continueOn(setup));

        // Play services: installed from the store.
        installPlayServices();
        back(controller);
        assertTrue(done(setup, R.id.active_googleservices));
        assertTrue(continueOn(setup));

        setup.findViewById(R.id.button_continue).performClick();
        // The started service and the started activity are read from separate queues, so the test
        // checks both but not their order. The add_filo choice led here, so the screen opened is
        // ConnectFilo.
        Intent service = shadow.getNextStartedService();
        assertEquals(MyService.class.getName(), service.getComponent().getClassName());
        assertEquals(ServiceAction.START, service.getAction());
        assertEquals(ConnectFilo.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aStepLostTakesContinueBackAndTheTagChoiceOpensTheTagScreen() {
        // Everything the @Before method turned off is turned back on before the screen is built,
        // so the wizard starts with Continue enabled. The CHOOSED extra set to filotag stands in
        // for the chooser's tag choice.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        location(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);
        installPlayServices();
        AppSetup setup = Robolectric.buildActivity(AppSetup.class,
                new Intent(app, AppSetup.class).putExtra("CHOOSED", "filotag")).setup().get();
        assertTrue(continueOn(setup));

        // Bluetooth goes off and on again, as the system reports it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(done(setup, R.id.active_bluetooth));
        assertFalse(continueOn(setup));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        assertTrue(continueOn(setup));

        // Location switched off: the provider change reaches the screen.
        location(false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(done(setup, R.id.active_position));
        assertFalse(continueOn(setup));
        location(true);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(continueOn(setup));

        setup.findViewById(R.id.button_continue).performClick();
        // With CHOOSED set to filotag, Continue opens ConnectFiloTagActivity rather than
        // ConnectFilo.
        assertEquals(ConnectFiloTagActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void policyAccessGrantedOpensNoSettingsAndADeniedLocationIsNotAskedAgain() {
        // With notification policy access already granted, clicking the notification step starts
        // no activity for result, which the null from the shadow shows.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AppSetup setup = Robolectric.buildActivity(AppSetup.class,
                new Intent(app, AppSetup.class).putExtra("CHOOSED", "filo")).setup().get();
        ShadowActivity shadow = shadowOf(setup);
        setup.findViewById(R.id.active_notification).performClick();
        assertNull(shadow.getNextStartedActivityForResult());

        setup.findViewById(R.id.active_position).performClick();
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        setup.onRequestPermissionsResult(AppSetup.REQUEST_PERMISSION_POSITION,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        // assertSame compares object identity, so it proves a denied result raised no new
        // permission request; the step also stays not done.
        assertSame(asked, shadow.getLastRequestedPermission());
        assertFalse(done(setup, R.id.active_position));
    }
}
