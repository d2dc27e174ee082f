/*
 * Starts FiloManager's Bluetooth work: it sets the two alarm sound URIs and the czdelay and
 * czsilentinterval values from stored settings, gives the unset ones defaults, marks a remote
 * device for each tag in filo_list as disconnected, then starts the reconnect cycle.
 */
package com.galdera.filo.library.ble

import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.Uri
import com.galdera.filo.R
import com.galdera.filo.activity.utility.utils.SettingPreference
import splitties.init.appCtx

internal class FiloManagerStart(private val c: Context?) {
    suspend operator fun invoke() {
        with(FiloManager) {
            alarmOutOfrange = Uri.parse("android.resource://" + application_context.packageName + "/" + R.raw.chiave_importante)
            alarmLookingFor = Uri.parse("android.resource://" + application_context.packageName + "/" + R.raw.alarm_pirate)
            czdelay = SettingPreference.getInstance().getCZFirebaseParamsDelay(application_context)
            czsilentinterval = SettingPreference.getInstance().getCZFirebaseParamsSilentInterval(application_context)

            if (c != null) {
                application_context = c
            }
            adapter = (appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                    .adapter
            initializeBleNewServer()
            // -1000 marks a parameter that has not been configured
            if (czdelay == -1000L) {
                czdelay = twentysecs
            }
            // A null czsilentinterval is left as it is; only the -1000 marker is replaced with
            // fivemins.
            if (czsilentinterval != null) {
                if (czsilentinterval == -1000L) {
                    czsilentinterval = fivemins
                }
            }

            // filo_list must be set before this call, or the !! throws a NullPointerException.
            for (bt in filo_list!!) {
                val remoteDevice = adapter.getRemoteDevice(bt.address)

                devicesDisconnected.add(remoteDevice)
            }

            cycle2reconnect_bis()
        }
    }
}
