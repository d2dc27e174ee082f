/*
 * Drives system entry points through Robolectric shadows: Bluetooth state broadcasts, the boot
 * broadcast, the RestoreService job and broadcast, an alarm with its notification, and the app
 * coming to the foreground. Each test then checks which services were started or stopped and what
 * the repository holds. bluetooth() and send() idle the main looper after each event so that
 * receivers and posted work run before the assertions. startedService() takes the next started
 * service from the shadow's queue, so successive calls check starts in order. FiloManager.INSTANCE
 * is shared by all tests, which is why tests reset its fields and @After cancels its reconnect
 * timer.
 */
package com.galdera.filo.library.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.galdera.filo.Owner;
import com.galdera.filo.activity.HomeActivity;
import com.galdera.filo.geolocation.LocationService;
import com.galdera.filo.helper.LifeCycleListener;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.library.ManagerBTImpl;
import com.galdera.filo.library.ServiceAction;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyForegroundService;
import com.galdera.filo.service.MyService;
import com.galdera.filo.service.constantValue.ComfortStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 23: the system's broadcasts, job and alarm keep the Bluetooth service running and the tags reconnected. */
@RunWith(PhoneRunner.class)
public class KeepAliveTest {

    /**
     * Used only by the Bluetooth-on test, which expects the service to pick this stored tag for
     * connecting.
     */
    private static final String ADDRESS = "AA:BB:CC:DD:23:01";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The broadcasts below do not change the adapter, so each test also enables or disables it to
     * match the state it announces.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** The reconnection timers run on threads of their own: stopped, they cannot fire in a later test. */
    @After
    public void stopReconnecting() {
        // Without this, a timer left from one test could fire while a later test runs and change
        // the shared manager.
        FiloManager.INSTANCE.getReconnectTimer().cancel();
    }

    @Test
    public void bluetoothOnStartsTheServiceThatReconnectsStoredTags() {
        // The tag is stored DISCONNECTED for the signed-in user, which makes it a reconnection
        // candidate.
        Owner.tag(ADDRESS, Owner.signIn(), ConnectionState.DISCONNECTED, ComfortStatus.ACTIVATE);
        // Leftover singleton state from earlier tests would decide which device is picked, so the
        // manager is reset first.
        FiloManager.INSTANCE.setAlreadyStarted(false);
        FiloManager.INSTANCE.getDevicesDisconnected().clear();
        FiloManager.INSTANCE.getDevicesConnecting().clear();
        FiloManager.INSTANCE.setDevice2connected(null);
        adapter.enable();
        bluetooth(BluetoothAdapter.STATE_ON);

        // The broadcast's start intent, already checked to be START, is reused to create and run
        // the foreground service.
        Intent start = startedService(MyForegroundService.class);
        MyForegroundService service = Robolectric.buildService(MyForegroundService.class, start).create().startCommand(0, 1).get();
        // Lets the work the service posted run before its effects are checked.
        shadowOf(app.getMainLooper()).idle();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(ADDRESS, FiloManager.INSTANCE.getDevice2connected());
        // Stops the client timer the start created, so it does not outlive this test.
        FiloManager.INSTANCE.getClientTimerRespSched().cancel();
    }

    @Test
    public void bluetoothOffWithNoScreenNotifiesAMinuteLaterAndItsActionTurnsItOn() throws Exception {
        // A signed-in user with no stored tags.
        Owner.signIn();
        adapter.disable();
        bluetooth(BluetoothAdapter.STATE_OFF);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = alarms.getNextScheduledAlarm();
        // The reminder alarm is set 60000 ms, one minute, ahead of the current elapsed-realtime
        // clock.
        assertEquals(60000, reminder.triggerAtTime - SystemClock.elapsedRealtime());
        // Firing the alarm raises the notification read below.
        send(reminder.operation);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Bluetooth-off notification uses id 17.
        Notification off = shadowOf(manager).getNotification(17);
        // Its first action must turn the adapter on and remove the notification.
        send(off.actions[0].actionIntent);
        assertTrue(adapter.isEnabled());
        assertNull(shadowOf(manager).getNotification(17));
    }

    /** The manager has the tags (a screen's service after a pairing) but was never started, in a new process. */
    @Test
    public void bluetoothOffBeforeAnyStartMarksTheConnectedTagDisconnected() {
        Owner.tag("AA:BB:CC:DD:23:03", Owner.signIn(), ConnectionState.INITIALIZED, ComfortStatus.DISACTIVATED);
        // Built as a bound screen would build it, without any START intent.
        new ManagerBTImpl(app);
        // Clears FiloManager's static adapter, as it would be in a freshly started process.
        ReflectionHelpers.setStaticField(FiloManager.class, "adapter", null);
        adapter.disable();
        bluetooth(BluetoothAdapter.STATE_OFF);
        // The tag stored INITIALIZED must now be stored DISCONNECTED.
        assertEquals(ConnectionState.DISCONNECTED, Repository.getInstance(app).getFilo("AA:BB:CC:DD:23:03").getState_connection());
    }

    @Test
    public void bluetoothOffStoresConnectedTagsDisconnected() {
        Owner.tag("AA:BB:CC:DD:23:03", Owner.signIn(), ConnectionState.INITIALIZED, ComfortStatus.ACTIVATE);
        // The broadcast starts a new process: the manager has loaded no tags yet.
        FiloManager.INSTANCE.setFilo_list(null);
        adapter.disable();
        bluetooth(BluetoothAdapter.STATE_OFF);
        // The tag is read back from the repository, since the manager had no list to update.
        assertEquals(ConnectionState.DISCONNECTED, Repository.getInstance(app).getFilo("AA:BB:CC:DD:23:03").getState_connection());
    }

    @Test
    public void restoreJobIsScheduledOnlyWithStoredTags() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        String uid = Owner.signIn();
        // Clears any jobs already pending, so only the onCreate calls below can add one.
        scheduler.cancelAll();
        app.onCreate();
        // With no stored tags, starting the app schedules no job.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());

        Owner.tag("AA:BB:CC:DD:23:02", uid, ConnectionState.DISCONNECTED, ComfortStatus.ACTIVATE);
        app.onCreate();
        // Job id 2 must run RestoreService, repeat, and survive a reboot.
        JobInfo job = scheduler.getPendingJob(2);
        assertEquals(RestoreService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertTrue(job.isPersisted());
    }

    @Test
    public void bootJobAndAlarmStartTheForegroundServiceAndTheAlarmStopsWithBluetoothOff() {
        adapter.enable();
        // The boot broadcast must start MyForegroundService with START.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();
        startedService(MyForegroundService.class);

        // The job parameters are a bare shadow instance; the job is expected to start the service
        // regardless.
        Robolectric.buildService(RestoreService.class).create().get().onStartJob(Shadow.newInstanceOf(JobParameters.class));
        startedService(MyForegroundService.class);

        // The broadcast is limited to this package, so only the app's own receiver handles it.
        app.sendBroadcast(new Intent("RestoreService").setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();
        startedService(MyForegroundService.class);

        adapter.disable();
        // With the adapter off, the same broadcast must stop MyService rather than start anything.
        app.sendBroadcast(new Intent("RestoreService").setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void comingToTheForegroundStillStopsTheForegroundServiceOnceLocationServiceRuns() {
        // LifeCycleListener is made once a process; this test process outlives many app starts, so the app starts
        // afresh here, as on a phone.
        ReflectionHelpers.setStaticField(LifeCycleListener.class, "instance", null);
        // Starts the app afresh now that the LifeCycleListener singleton is cleared.
        app.onCreate();
        Robolectric.buildService(LocationService.class).create();
        // Bringing HomeActivity up puts the app in the foreground, which must stop the foreground
        // service even though LocationService is running.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(MyForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private void bluetooth(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Idling runs the receivers the broadcast reached before the test asserts anything.
        shadowOf(app.getMainLooper()).idle();
    }

    private Intent startedService(Class<?> service) {
        // Takes the next recorded start off the queue, so a start that was not expected fails the
        // assertions.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        assertEquals(ServiceAction.START, started.getAction());
        return started;
    }

    private void send(PendingIntent pending) throws PendingIntent.CanceledException {
        // The pending intent's target runs on the main looper, so it is idled before any check.
        pending.send();
        shadowOf(app.getMainLooper()).idle();
    }
}
