/*
 * Callback pair that tells a listener Bluetooth was turned off or on.
 */
package com.galdera.filo.library;

public interface BluetoothChangeCallback {
    void bluetoothOffAction();
    void bluetoothOnAction();
}
