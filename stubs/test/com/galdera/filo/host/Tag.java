package com.galdera.filo.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.galdera.filo.library.ble.FiloManager;
import com.galdera.filo.library.ble.ble_utilities.def_value.BleUUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth tag (a device), on Robolectric's Bluetooth shadows. It advertises as
 * FILO-TAG with the Immediate Alert service 0x1802, connects, exposes Immediate Alert, Battery,
 * Device Information and the key service, answers reads with its values, keeps what the phone
 * writes to its Alert Level, can press its button (a write to the phone's GATT server) and can go
 * out of range. Its key starts unclaimed (all zero bytes). As over a real radio, the phone works on
 * its own copies of the characteristics, and each GATT event reaches the app later on the main
 * looper (never inside the call that caused it) and only while that GATT client is open.
 */
public class Tag {
    public static final UUID KEY_SERVICE = UUID.fromString("f1666f2a-6352-4321-9f5e-1441d92bbfd1");
    public static final UUID ALERT_LEVEL = UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic alertLevel = characteristic(ALERT_LEVEL, new byte[] {0});
    public final BluetoothGattCharacteristic key = characteristic(BleUUID.Characteristic.WRITEKEY, new byte[4]);
    private final ArrayList<BluetoothGattService> services = new ArrayList<>();
    private final ScanResult advertisement;
    private final int rssi;

    public Tag(String address, int battery, String serial, String firmware, int rssi) {
        this.rssi = rssi;
        BluetoothAdapter adapter = adapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName("FILO-TAG");
        service(BleUUID.Service.IMMEDIATE_ALERT, alertLevel);
        service(BleUUID.Service.BATTERY_SERVICE, characteristic(BleUUID.Characteristic.BATTERY_LEVEL, new byte[] {(byte) battery}));
        service(BleUUID.Service.SERIAL_NUMBER_SERVICE,
                characteristic(BleUUID.Characteristic.SERIAL_NUMBER_STRING, serial.getBytes(StandardCharsets.UTF_8)),
                characteristic(BleUUID.Characteristic.SOFTWARE_REVISION_STRING_FILOTAG, firmware.getBytes(StandardCharsets.UTF_8)));
        service(KEY_SERVICE, key);
        shadowDevice.setGattConnectionInterceptor(this::connected);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(advertising()), rssi, System.nanoTime());
    }

    /** Comes into range: scans started from now find it, and so do the ones running. */
    public void advertise() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter().getBluetoothLeScanner());
        scanner.addScanResult(advertisement);
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Leaves range: it stops advertising and every link to it drops as a lost link does. */
    public void goOutOfRange() {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(gatt -> { });
        shadowDevice.simulateGattConnectionChange(BluetoothGatt.GATT_CONNECTION_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
    }

    /** The tag's button: it writes to the phone's GATT server. */
    public void pressButton() {
        BluetoothGattServer server = FiloManager.INSTANCE.getServer();
        ShadowBluetoothGattServer shadowServer = Shadow.extract(server);
        BluetoothGattCharacteristic characteristic = server.getServices().isEmpty()
                ? characteristic(ALERT_LEVEL, new byte[] {2})
                : server.getServices().get(0).getCharacteristics().get(0);
        shadowServer.notifyOnCharacteristicWriteRequest(device, 1, characteristic, false, false, 0, new byte[] {2});
        ShadowLooper.idleMainLooper();
    }

    /** What the phone last wrote to the Alert Level: 2 rings, 0 is silent. */
    public int alertLevel() {
        return alertLevel.getValue()[0];
    }

    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        Map<BluetoothGattCharacteristic, BluetoothGattCharacteristic> own = new IdentityHashMap<>();
        for (BluetoothGattService service : services) {
            BluetoothGattService copy = new BluetoothGattService(service.getUuid(), service.getType());
            for (BluetoothGattCharacteristic mine : service.getCharacteristics()) {
                BluetoothGattCharacteristic phones = characteristic(mine.getUuid(), mine.getValue().clone());
                copy.addCharacteristic(phones);
                own.put(phones, mine);
            }
            shadowGatt.addDiscoverableService(copy);
        }
        shadowGatt.setRssi(rssi);
        shadowGatt.setGattCallback(new Radio(shadowGatt, shadowGatt.getGattCallback(), own));
        ShadowLooper.getShadowMainLooper().post(() -> shadowGatt.notifyConnection(device.getAddress()), 0);
    }

    /** Carries the events of the kinds a tag link has to the app's callback, later and in order. */
    private static class Radio extends BluetoothGattCallback {
        private final ShadowBluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final Map<BluetoothGattCharacteristic, BluetoothGattCharacteristic> own;

        Radio(ShadowBluetoothGatt gatt, BluetoothGattCallback app, Map<BluetoothGattCharacteristic, BluetoothGattCharacteristic> own) {
            this.gatt = gatt;
            this.app = app;
            this.own = own;
        }

        private void later(Runnable event) {
            ShadowLooper.getShadowMainLooper().post(() -> { if (!gatt.isClosed()) event.run(); }, 0);
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { later(() -> app.onConnectionStateChange(g, status, state)); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { later(() -> app.onServicesDiscovered(g, status)); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { later(() -> app.onReadRemoteRssi(g, rssi, status)); }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            c.setValue(own.get(c).getValue().clone());
            later(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            own.get(c).setValue(c.getValue().clone());
            later(() -> app.onCharacteristicWrite(g, c, status));
        }
    }

    private void service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) service.addCharacteristic(characteristic);
        services.add(service);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        return characteristic;
    }

    /** Flags, the 16-bit service 0x1802 and the name, as the tag advertises them. */
    private static byte[] advertising() {
        byte[] name = "FILO-TAG".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(3); out.write(0x03); out.write(0x02); out.write(0x18);
        out.write(name.length + 1); out.write(0x09); out.write(name, 0, name.length);
        return out.toByteArray();
    }

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static org.robolectric.shadows.ShadowBluetoothAdapter shadowOf(BluetoothAdapter adapter) {
        return Shadow.extract(adapter);
    }
}
