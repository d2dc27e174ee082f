/*
 * Handles GATT server events for FiloManager. A characteristic write is answered if a response is
 * asked for, announced to the companion app by a broadcast that carries the writer's address, and
 * then passed to sendNotification. onServiceAdded sets the shared serverResponse flag, which
 * FiloManagerInitializeBleNewServerTask later reads and clears. Connection state changes are only
 * logged.
 */
package com.galdera.filo.library.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.Intent

import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.library.ble.FiloManager.application_context
import com.galdera.filo.library.ble.FiloManager.sendNotification
import com.galdera.filo.library.ble.FiloManager.serverResponse

import timber.log.Timber

class FiloManagerGattServerCallback : BluetoothGattServerCallback() {

    override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
        // The written value is never stored; a write that asks for a response gets one.
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
        if (responseNeeded)
            // The reply echoes the request's own offset and value with GATT_SUCCESS; if
            // FiloManager.server is null, no reply is sent.
            FiloManager.server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        Log.e("NOTIFICA", "SCRITTOOO " + device.toString())

        // the broadcast is addressed to the other app of the pair, not to this one
        val i = Intent("writeServerCallback")
        // Only the writer's address travels in the intent, under the "DEVICE" extra.
        i.putExtra("DEVICE", device.address)
        if ("com.galdera.filo" == application_context.packageName) {
            i.`package` = "com.cellularline.eureka"
        } else {
            i.`package` = "com.galdera.filo"
        }
        application_context.sendBroadcast(i)

        // Runs after the broadcast, once for every write request, whether or not a response was
        // asked for.
        sendNotification(device.address)

    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService?) {
        Timber.i("$service status gatt server callback ${status} ADDATO")
        // Set whatever the status is, so a failed service add still counts as the server
        // responding.
        serverResponse = true
        super.onServiceAdded(status, service)
    }

    override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
        super.onConnectionStateChange(device, status, newState)
        Timber.e("status gatt SERVER callback $device status $status new state $newState")
        device?.let { Timber.i("${device.address} status gatt server callback $status new state $newState") }
        // Neither branch changes any state; both only log.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            device?.let { Timber.i("${device.address} status gatt server callback $status new state $newState") }
        } else {
            Timber.i("cancello la connessione ${device!!.address}")
        }
    }
}
