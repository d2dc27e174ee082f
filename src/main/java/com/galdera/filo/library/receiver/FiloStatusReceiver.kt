/*
 * Extension functions on GattConnection start coroutines on the UI dispatcher. Each coroutine
 * subscribes to one of the connection's channels and reads it until it closes, cancelling the
 * subscription in a finally block. logConnectionChanges records state events in shared fields and
 * FiloManager.filo_list, and only after that channel ends does it store ring characteristics in
 * FiloManager.sound. ring does only that second step, and error only logs.
 */
package com.galdera.filo.library.receiver

import android.bluetooth.BluetoothGatt
import com.galdera.filo.activity.login.helper.UserUtility
import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.library.ble.FiloManager
import com.galdera.filo.library.ble.ble_connection.GattConnection
import com.galdera.filo.library.ble.ble_utilities.def_value.ConnectionState
import com.galdera.filo.library.callback.ConnectionCallback
import com.galdera.filo.library.model.FiloBT
import com.galdera.filo.service.constantValue.FiloType
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import timber.log.Timber

/**
 * Holds the user key read while handling the previous state event, so it is null for the first
 * event and that tag gets a null owner.
 */
internal var _key: String ?= null

/**
 * Counts state events across every subscription; it is only logged and never reset here.
 */
internal var num:Int = 0

internal var statusCallback: ConnectionCallback? = null

internal fun GattConnection.logConnectionChanges() {
    async(UI) {
        val events = stateChangeChannel.openSubscription()
        try {

            // The loop suspends between events and ends only when the channel closes, so the ring
            // subscription below is not opened until then.
            for (event in events) {
                event.toString()

                Log.i("pROVA pROVA", event.first.device.address + " " + event.first.status)
                num++
                val filoBT = FiloBT()
                filoBT.address=event.first.device.address

                event.first.device.address

                Timber.e("pROVA pROVA"+num)
                // Whether a repeated address is skipped depends on how FiloBT defines equality.
                if(!FiloManager.filo_list!!.contains(filoBT)){
                    FiloManager.filo_list!!.add(filoBT)
                }

                Timber.e("pROVA Siuze"+FiloManager.devicesDisconnected.size)

            val filoTag = FiloBT()
            filoTag.address =event.first.device.address
            filoTag.owner= _key

            filoTag.type = FiloType.FILOTAG

            // la chiave utente viene letta dopo l'uso, vale per l'evento successivo
            _key = UserUtility(FiloManager.application_context).getKey()

                Log.e("FiloStatus", "pROVA i disconnessie" + FiloManager.devicesDisconnected)

                Log.e("FiloStatus", "pROVA i inconnessione" + FiloManager.devicesConnecting)

            if (event.first.status != BluetoothGatt.GATT_FAILURE) {

                // status = 2 in connessione
                if(event.first.status == 2){
                    // Whether statusCallback is set only changes logging; the state is CONNECTING
                    // either way.
                    if(FiloManager.statusCallback!=null){
                        filoTag.state_connection = ConnectionState.CONNECTING
                    }else{
                        filoTag.state_connection = ConnectionState.CONNECTING
                        Log.i("PAIRING", "NULLO")
                    }
                }

                if(event.first.status != 2){
                    Log.i("FILOSTATUS", "STATUS DIVERSO DA 2")
                }
            }
        }

        } finally {
            // Runs even when the coroutine is cancelled or an event throws, so the subscription is
            // always released.
            events.cancel()
        }

        val ringcharacteristic=ringcharacteristic.openSubscription()
        try {
            for (ring in ringcharacteristic) {
                Timber.e("ringcharacteristic" + ring.address)

                ring.toString()

                Timber.e("metto l'alert level")

                // Keyed by device address, so a later event for the same device replaces the
                // stored characteristic.
                FiloManager.sound.put(ring.address, ring.characteristic)
            }


        }finally {
            ringcharacteristic.cancel()
        }

    }
}

internal fun GattConnection.ring() {
    async(UI) {
        val events = ringcharacteristic.openSubscription()
            try {
                for (ring in events) {
                    Timber.e("ringcharacteristic" + ring.address)

                    ring.toString()


                    Timber.e("metto l'alert level!!!!!")

                    FiloManager.sound.put(ring.address, ring.characteristic)

                }


                } finally {
                    events.cancel()
                }

        }

}

internal fun GattConnection.error() {
    async(UI) {
        val events = errorChannel.openSubscription()

            try {
                // Each status is only logged, and the loop drains errorChannel until it closes.
                for (status in events) {
                    Timber.e("Arrivato 257")
                }
            } finally {
            events.cancel()
        }
        }
    }
