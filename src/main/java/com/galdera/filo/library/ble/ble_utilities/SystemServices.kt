/*
 * Returns the system BluetoothManager, fetched from the application context on every read.
 */
package com.galdera.filo.library.ble.ble_utilities

import android.bluetooth.BluetoothManager
import android.content.Context
import splitties.init.appCtx

val bluetoothManager get() = appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
