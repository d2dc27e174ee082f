/*
 * Starts a coroutine that opens a normal, non-pairing GATT connection to the given FiloBT, with
 * the same setup and error handling as canConnect but without touching filo2Pairing. Timeouts are
 * toasted, logged and rethrown, other cancellations are logged and rethrown, and any other
 * exception is logged and swallowed. The @Synchronized lock covers only the launch call.
 */
package com.galdera.filo.library.ble

import com.galdera.filo.library.ble.ble_connection.GattConnection
import com.galdera.filo.library.ble.ble_connection.deviceFor
import com.galdera.filo.library.ble.ble_utilities.toast
import com.galdera.filo.library.model.FiloBT
import com.galdera.filo.library.receiver.error
import com.galdera.filo.library.receiver.logConnectionChanges
import com.galdera.filo.library.receiver.ring

import java.util.concurrent.CancellationException

import kotlinx.coroutines.experimental.TimeoutCancellationException
import kotlinx.coroutines.experimental.launch

@Synchronized
fun connect(f: FiloBT) {
    launch {
        val device = f.address.deviceFor()
        timber.log.Timber.e("GATT SONO QUI")
        val gatt = GattConnection(device)

        try {
            gatt.apply {
                // This flag is the only setup difference from canConnect, which sets it to true.
                pairing = false
                error()
                logConnectionChanges()
                ring()
            }
            gatt.connect()
        }
        catch (e: TimeoutCancellationException) {
            // Must stay before the CancellationException branch, since a timeout is also a
            // CancellationException.
            val message = "Connection timed out after 20000 milliseconds!"
            toast(message)
            timber.log.Timber.e(message)
            throw(e)
        } catch (e: CancellationException) {
            timber.log.Timber.e("Cancellation Exception 20000 milliseconds!")
            throw(e)

        } catch (e: Exception) {
            // Any other failure is only logged, so execution continues to the closing log line.
            timber.log.Timber.e(e)
        }

        timber.log.Timber.e("GATT SONO ALLA FINE ${gatt.callback != null}")
    }
}
