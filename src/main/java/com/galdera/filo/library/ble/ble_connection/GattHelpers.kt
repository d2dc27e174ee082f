package com.galdera.filo.library.ble.ble_connection

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Context
import com.galdera.filo.library.ble.ble_utilities.toast
import com.galdera.filo.library.receiver.error
import com.galdera.filo.library.receiver.logConnectionChanges
import com.galdera.filo.library.receiver.ring
import java.util.concurrent.CancellationException
import kotlinx.coroutines.experimental.TimeoutCancellationException
import splitties.init.appCtx
import timber.log.Timber

/**
 * deviceFor
 *
 * Recupera l'oggetto BluetoothDevice a partire dal MAC Address del dispositivo Bluetooth Low Energy
 */
fun deviceFor(macAddress: String): BluetoothDevice = (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(macAddress)


/**
 * useBasic
 *
 * Apre la connessione al dispositivo Bluetooth Low Energy utilizzando i parametri di connessione di base
 * La connessione di base non richiede il Pairing
 */
private suspend fun BluetoothDevice.useBasic(connectionTimeoutInMillis: Long = 30_000, block: (GattConnection, List<BluetoothGattService>) -> Unit) {
    Timber.e("GATT SONO QUI")
    // The connection object is built and configured before connect(), so the error, logging and
    // ring handlers are in place for the first events.
    val connection = GattConnection(this).apply {
        try {
            pairing = false
            error()
            logConnectionChanges()
            ring()
            connect()
        } catch (e: TimeoutCancellationException) {
            val error = "Connection timed out after $connectionTimeoutInMillis milliseconds!"
            toast(error)
            Timber.e(error)
            throw e
        }catch (e: CancellationException) {
            val error = "Cancellation Exception $connectionTimeoutInMillis milliseconds!"
            Timber.e(error)
            throw e
        }catch (e: Exception) {
            Timber.e(e)
        }
    }
    // Neither connectionTimeoutInMillis nor block is used here beyond the log messages.
    Timber.e("GATT SONO ALLA FINE "+(connection.callback!=null))

}
/**
 * useBasicPairing
 *
 * Apre la connessione al dispositivo Bluetooth Low Energy utilizzando i parametri di connessione di base
 * Il Pairing viene impostato dal parametro pairing
 */
private suspend fun BluetoothDevice.useBasicPairing(connectionTimeoutInMillis: Long = 30_000, pairing: Boolean,block: (GattConnection, List<BluetoothGattService>) -> Unit) {
    Timber.e("GATT SONO QUI")
    val connection = GattConnection(this).apply {

        try {
            // Unlike useBasic, the pairing flag comes from the caller instead of always being
            // false.
            this.pairing = pairing
            error()
            logConnectionChanges()
            ring()
            connect()
        } catch (e: TimeoutCancellationException) {
            val error = "Connection timed out after $connectionTimeoutInMillis milliseconds!"
            toast(error)
            Timber.e(error)
            throw e
        }catch (e: CancellationException) {
            val error = "Cancellation Exception $connectionTimeoutInMillis milliseconds!"
            Timber.e(error)
            throw e
        }catch (e: Exception) {
            Timber.e(e)
        }
    }
    Timber.e("GATT SONO ALLA FINE "+(connection.callback!=null))

}
