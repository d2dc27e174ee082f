/*
 * On each run, asks the entry stored for this device in devicesConnected to read the remote RSSI;
 * if the device has no entry, nothing happens.
 */
package com.galdera.filo.library.ble

import android.bluetooth.BluetoothDevice

import com.galdera.filo.library.ble.FiloManager.devicesConnected

import java.util.TimerTask

class FiloManagerReadRssiTask(private val btdevice: BluetoothDevice) : TimerTask() {

    override fun run() {

        devicesConnected[btdevice]?.readRemoteRssi()

    }
}
