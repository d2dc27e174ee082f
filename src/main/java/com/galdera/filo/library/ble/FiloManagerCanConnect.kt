/*
 * Starts a coroutine that opens a GATT connection to the given FiloBT in pairing mode and records
 * it as FiloManager's filo2Pairing. A GattConnection is built from the device's address, and
 * error, logConnectionChanges and ring are run on it before connect(). @Synchronized holds the
 * lock only while launch is called, so the coroutine body itself runs unguarded.
 */
package com.galdera.filo.library.ble

import com.galdera.filo.library.ble.FiloManager.filo2Pairing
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
fun canConnect(f: FiloBT) {
    launch {

        timber.log.Timber.e("CanConnect")

        // Stored before connecting and never cleared here, so it stays set even if the connection
        // fails.
        filo2Pairing = f
        val device = f.address.deviceFor()
        timber.log.Timber.e("GATT SONO QUI")
        val gatt = GattConnection(device)


        try {
            gatt.apply {
                pairing = true
                error()
                logConnectionChanges()
                ring()
            }
            // Runs after the setup in the apply block, so that setup is already done when
            // connecting starts.
            gatt.connect()
        }
        catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this branch must stay
            // ahead of the next one or timeouts would skip the toast.
            val message = "Connection timed out after 20000 milliseconds!"
            toast(message)
            timber.log.Timber.e(message)
            throw(e)
        } catch (e: CancellationException) {
            timber.log.Timber.e("Cancellation Exception 20000 milliseconds!")
            // Rethrowing keeps cancellation propagating to the coroutine instead of being
            // swallowed.
            throw(e)

        } catch (e: Exception) {
            timber.log.Timber.e(e)
        }

        // Reached only when connect() returns or fails with a non-cancellation exception.
        timber.log.Timber.e("GATT SONO ALLA FINE ${gatt.callback != null}")
    }
}
