package com.galdera.filo.library.receiver

import android.bluetooth.BluetoothGattCharacteristic

/**
 * The Alert Level characteristic that rings the tag at address.
 */
data class FiloRingCharacteristic(val characteristic: BluetoothGattCharacteristic, val address: String)
