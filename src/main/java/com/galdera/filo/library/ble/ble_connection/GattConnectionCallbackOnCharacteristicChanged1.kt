package com.galdera.filo.library.ble.ble_connection

import android.bluetooth.BluetoothGattCharacteristic

/**
 * Is triggered when the remote peripheral sends a notification as a result of
 * [BluetoothGatt.setCharacteristicNotification]
 */
internal class GattConnectionCallbackOnCharacteristicChanged1(private val callback: GattConnectionCallback1,
                                                              private val characteristic: BluetoothGattCharacteristic) {
    /**
     * Suspends until the channel accepts the characteristic, so a full channel holds back this
     * notification.
     */
    suspend operator fun invoke() {
        callback.gattConnection.characteristicChangedChannel.send(this.characteristic)
    }
}
