/*
 * On each run it logs its deltatime and calls cycle2reconnect_bis(); deltatime is used for nothing
 * else.
 */
package com.galdera.filo.library.ble

import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.library.ble.FiloManager.cycle2reconnect_bis

import java.util.TimerTask

class FiloManagerCycleAgainTask(private val deltatime: Long) : TimerTask() {

    override fun run() {

        Log.i("CICLO di nuovo", "deltatime " + deltatime)
        cycle2reconnect_bis()

    }
}
