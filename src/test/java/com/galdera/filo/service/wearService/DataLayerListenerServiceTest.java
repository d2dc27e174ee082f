/*
 * Feeds messages to DataLayerListenerService as the watch would, and inspects the replies in
 * Wearable.MessageApi's sent list, which each test clears before acting. A "/wear" request gets
 * the stored tags back as JSON on "/filolist". "/ring" and "/stop" start MyService, which
 * runStartedService then runs, and the tests read the value written to the tag's characteristic
 * held by FiloManager. The second test checks that updateState sends a repeated state to a
 * connected node as a single "/database" message.
 */
package com.galdera.filo.service.wearService;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.galdera.filo.Owner;
import com.galdera.filo.host.PhoneRunner;
import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState;
import com.galdera.filo.repository.Repository;
import com.galdera.filo.service.MyService;
import com.galdera.filo.service.constantValue.ComfortStatus;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeClient;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: the watch gets the tag list and rings or stops a tag; state changes are sent to it. */
@RunWith(PhoneRunner.class)
public class DataLayerListenerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Log of outgoing watch messages; the tests read its newest entries after clearing it.
     */
    private final List<MessageEvent> sent = Wearable.MessageApi.getSentMessages();

    @Test
    public void watchGetsTheTagListAndRingsAndStopsTheTag() throws Exception {
        String address = "AA:BB:CC:DD:26:01";
        Owner.tag(address, Owner.signIn(), ConnectionState.INITIALIZED, ComfortStatus.ACTIVATE);
        // Play services, the watch's link, is on the phone.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // Cleared so that messages sent while the tag was stored are not counted.
        sent.clear();

        DataLayerListenerService listener = Robolectric.buildService(DataLayerListenerService.class).create().get();
        listener.onMessageReceived(new MessageEvent("watch", "/wear", new byte[0]));
        // The reply is addressed back to the node the request came from.
        MessageEvent reply = sent.get(sent.size() - 1);
        assertEquals("/filolist", reply.getPath());
        assertEquals("watch", reply.getSourceNodeId());
        // The payload is a JSON object whose "filo" array has one entry per stored tag.
        JSONArray tags = new JSONObject(new String(reply.getData())).getJSONArray("filo");
        assertEquals(1, tags.length());
        assertEquals(address, tags.getJSONObject(0).getString("address"));

        // The tag is connected: the manager holds its link and its Alert Level characteristic.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        BluetoothGattCharacteristic alertLevel = new BluetoothGattCharacteristic(UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Registers a GATT link for the device and the characteristic under the tag's address in
        // FiloManager's maps, so the ring and stop writes have a link and a target.
        FiloManager.INSTANCE.getDevicesConnected().put(device, device.connectGatt(app, false, new BluetoothGattCallback() {
        }));
        FiloManager.INSTANCE.getSound().put(address, alertLevel);
        // The tag's address travels as the message payload bytes.
        listener.onMessageReceived(new MessageEvent("watch", "/ring", address.getBytes()));
        runStartedService();
        // Ringing writes 2 to the characteristic and stopping writes 0.
        assertArrayEquals(new byte[]{2}, alertLevel.getValue());
        listener.onMessageReceived(new MessageEvent("watch", "/stop", address.getBytes()));
        runStartedService();
        assertArrayEquals(new byte[]{0}, alertLevel.getValue());
        // A tag the phone does not have: the service drops the message and goes on.
        listener.onMessageReceived(new MessageEvent("watch", "/ring", "AA:BB:CC:DD:26:99".getBytes()));
        runStartedService();
        assertArrayEquals(new byte[]{0}, alertLevel.getValue());
    }

    @Test
    public void aStateChangeIsSentToTheWatchOnce() throws Exception {
        String address = "AA:BB:CC:DD:26:02";
        Owner.tag(address, Owner.signIn(), ConnectionState.INITIALIZED, ComfortStatus.ACTIVATE);
        // Earlier tests in this process found no watch, which the repository remembers for the life of the process.
        ReflectionHelpers.setField(Repository.getInstance(app), "noWearable", false);
        // Marks a node as connected so the update has a recipient; the finally block removes it so
        // later tests see no watch.
        NodeClient.CONNECTED.add(new Node("watch"));
        Robolectric.buildService(MyService.class).create();
        sent.clear();
        try {
            FiloManager.INSTANCE.updateState(address, ConnectionState.DISCONNECTED);
            // The same state is applied twice; the single message asserted below shows the repeat
            // is not sent again.
            FiloManager.INSTANCE.updateState(address, ConnectionState.DISCONNECTED);
            // Runs the sends posted to the main looper before the log is checked.
            shadowOf(app.getMainLooper()).idle();
        } finally {
            NodeClient.CONNECTED.clear();
        }
        assertEquals(1, sent.size());
        assertEquals("/database", sent.get(0).getPath());
        assertEquals("watch", sent.get(0).getSourceNodeId());
        JSONObject tag = new JSONObject(new String(sent.get(0).getData())).getJSONArray("filo").getJSONObject(0);
        assertEquals(address, tag.getString("address"));
        // The entry's state_connection field carries the new state.
        assertEquals(ConnectionState.DISCONNECTED, tag.getInt("state_connection"));
    }

    /** Runs MyService on the intent the listener started it with, as the system does. */
    private void runStartedService() {
        // Robolectric records started services without running them, so the intent is checked to
        // target MyService and then run by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
    }
}
