/*
 * Sets FiloManager's tempts from the number of disconnected devices and then runs cycle(). In test
 * mode each device counts four times, in the foreground twice and in the background once, so three
 * disconnected devices in the foreground give 6. With no disconnected devices, tempts becomes 0.
 */
package com.galdera.filo.library.ble

import com.galdera.filo.FiloApp
import com.galdera.filo.FiloConfig
import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.library.ble.FiloManager.cycle
import com.galdera.filo.library.ble.FiloManager.devicesDisconnected
import com.galdera.filo.library.ble.FiloManager.tempts

import java.util.TimerTask

class FiloManagerCycle2reconnectTimerTask : TimerTask() {

    override fun run() {

        timber.log.Timber.e("Sono nel run")

        Log.i("FILO-MANAGER", "Sono nel RUN" + devicesDisconnected.toString())
        if (FiloConfig.totestconnection) {
            tempts = devicesDisconnected.size * 4
        } else {
            val filoApplication: FiloApp = FiloApp.getApplication()

            if (!filoApplication.isInBackground) {
                tempts = devicesDisconnected.size * 2
            } else {
                tempts = devicesDisconnected.size
            }
        }
        // Called only after tempts is set, so cycle() sees the new value.
        cycle()

    }
}
