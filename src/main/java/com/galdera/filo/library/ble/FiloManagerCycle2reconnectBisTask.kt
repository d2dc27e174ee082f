package com.galdera.filo.library.ble

import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.library.ble.FiloManager.cycle2reconnect_bis

import java.util.TimerTask

import kotlin.jvm.internal.Ref

/**
 * The Ref is shared with the scheduler, so the logged value is its current contents at run time,
 * not the value passed in.
 */
class FiloManagerCycle2reconnectBisTask(private val deltatime: Ref.LongRef) : TimerTask() {

    override fun run() {

        Log.i("CICLO di nuovo", "deltatime " + deltatime.element)
        cycle2reconnect_bis()

    }
}
