package com.galdera.filo.library.ble.ble_connection

import android.bluetooth.BluetoothGattCharacteristic

/**
 * Is triggered when the remote peripheral sends a notification as a result of
 * [BluetoothGatt.setCharacteristicNotification]
 */
internal class GattConnectionCallbackOnCharacteristicChanged1(private val callback: GattConnectionCallback,
                                                              private val characteristic: BluetoothGattCharacteristic) {
    /**
     * Suspends until the channel accepts the characteristic, so a full channel holds back this
     * notification.
     */
    suspend operator fun invoke() {
        callback.connection.characteristicChangedChannel.send(this.characteristic)
    }
}

internal suspend fun characteristicChangedAction(callback: GattConnectionCallback, characteristic: BluetoothGattCharacteristic) =
        GattConnectionCallbackOnCharacteristicChanged1(callback, characteristic)()
