/*
 * Makes one reconnection attempt for a Bluetooth device waiting in FiloManager.devicesConnecting,
 * as long as the shared retry budget in FiloManager.tempts is not used up. Each call spends one
 * attempt and cancels the previous attempt job. It then launches a new job on the UI dispatcher.
 * That job picks a device, raises that device's own attempt count and arms a response timer. It
 * then opens a GattConnection and connects.
 */
package com.galdera.filo.library.ble

import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.library.ble.ble_connection.GattConnection
import com.galdera.filo.library.ble.ble_connection.deviceFor
import com.galdera.filo.library.ble.ble_utilities.toast
import com.galdera.filo.library.receiver.error
import com.galdera.filo.library.receiver.logConnectionChanges
import com.galdera.filo.library.receiver.ring
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.TimeoutCancellationException
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import timber.log.Timber
import java.util.concurrent.CancellationException

internal suspend fun CoroutineScope.reconnection(number: Int){
    Log.i("FILO-MANAGER", " tentativ " + FiloManager.tempts)
    // When tempts is 0 the call does nothing: no attempt is spent, no job is cancelled and none is
    // launched.
    if (FiloManager.tempts != 0) {
        Timber.e("Sono nel reconnection")
        try {
            Log.i("FILO-MANAGER", "DEV CONNECTING " + FiloManager.devicesConnecting.toString())
        } catch (e: Exception) {}
        FiloManager.tempts--
        FiloManager.operationAttempt?.cancel()
        FiloManager.operationAttempt = launch(UI) {
            if (FiloManager.devicesConnecting.isNotEmpty()) {
                // dev2 holds the address used by the previous attempt so a repeat of the same
                // device can be detected below.
                val dev2 = FiloManager.device2connected
                val appo = FiloManager.devicesConnecting[number]
                FiloManager.device2connected = FiloManager.devicesConnecting[number].address
                // Same device as the previous attempt: move it to the end of the queue and take the next one
                if (dev2.equals(FiloManager.device2connected, false) && FiloManager.devicesConnecting.size > 1) {
                    Timber.d("TENT DI CONNETTERE LO STESSO " + FiloManager.device2connected + " " + dev2)
                    FiloManager.removeByList(FiloManager.devicesConnecting, appo)
                    FiloManager.addToList(FiloManager.devicesConnecting, appo)
                    // The entry at index number is read again after the remove and re-add. For
                    // example, with queue [A, B], number 0 and A tried last time, this yields B.
                    FiloManager.device2connected = FiloManager.devicesConnecting[number].address
                    Timber.d("TENT DI CONNETTERE IL SUCCESSIVO " + FiloManager.device2connected + " " + dev2)
                }
                if (FiloManager.device2connected != null) {
                    // A device with no entry counts as 0 attempts, so its first attempt is stored
                    // as 1 and its second as 2.
                    val tentativ = if (FiloManager.device2tempt.containsKey(FiloManager.device2connected!!)) FiloManager.device2tempt[FiloManager.device2connected!!]!! else 0
                    val attempt = tentativ + 1
                    FiloManager.device2tempt[FiloManager.device2connected!!] = attempt
                    val task = ReconnectionTimeoutTask()
                    // The timeout task is scheduled before connect() and kept in
                    // clientTimerRespSched, so the timer runs separately from however long the
                    // connection takes.
                    FiloManager.clientTimerResp.schedule(task, FiloManager.timeoutResponse)
                    FiloManager.clientTimerRespSched = task
                    Timber.d("Client LISTA tempts DI RICONNESSIONE " + FiloManager.device2connected + " " + attempt)
                    val dev = deviceFor(FiloManager.device2connected!!)
                    val time = FiloManager.timeoutResponse
                    Timber.e("GATT SONO QUI")
                    val connection = GattConnection(dev)
                    try {
                        // The callbacks and ring setup run on the connection before connect(),
                        // with pairing switched off for this attempt.
                        connection.apply {
                            pairing = false
                            error()
                            logConnectionChanges()
                            ring()
                            connect()
                        }
                    } catch (cancellationException: TimeoutCancellationException) {
                        val message = "Connection timed out after $time milliseconds!"
                        toast(message)
                        Timber.e(message)
                        throw  cancellationException
                    } catch (cancellationException: CancellationException) {
                        Timber.e("Cancellation Exception $time milliseconds!")
                        throw  cancellationException
                    } catch (exception: Exception) {
                        Timber.e(exception)
                    }

                    Timber.e("GATT SONO ALLA FINE " + (connection.callback != null))
                }
            }
        }
    }
}
