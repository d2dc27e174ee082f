/*
 * Schedules a comfort-zone alert for one device after FiloManager.czdelay milliseconds. It logs a
 * "ready" analytics event and records the scheduling time in filo2czoffset. When the delay ends, a
 * strong notification goes out if the device is still disconnected. If a strong one was sent
 * within czsilentinterval, at most one soft notification is sent instead. The shared maps
 * filo2timeStrongNot and filo2SoftNotification carry this state from one call to the next.
 */
package com.galdera.filo.library.ble

import android.os.Handler
import com.galdera.filo.AppMetrics
import com.galdera.filo.R
import com.galdera.filo.activity.utility.utils.ComfortUtility
import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.model.Filo
import kotlinx.coroutines.experimental.CoroutineScope

internal suspend fun CoroutineScope.scheduleComfortZoneNotification(filo:Filo) {
    var analytics = AppMetrics.getInstance(FiloManager.application_context)
    val comfortZoneObject = HashMap<String, String>()
    comfortZoneObject.put("macAddress", filo.address)
    comfortZoneObject.put("delay", "" + FiloManager.czdelay)
    analytics.logComplexEvent(FiloManager.application_context.getString(R.string.cz_notificationisReady), comfortZoneObject)
    FiloManager.filo2czoffset.put(filo.address, System.currentTimeMillis())
    // Handler() with no arguments uses the calling thread's Looper, so the delayed block runs on
    // that thread.
    Handler().postDelayed({

        // Stays false when the device is only seen inside the silent interval
        var found = false
        // The device counts as gone only if its address is still in devicesDisconnected when the
        // delay ends. If it is absent, found also stays false.
        for (device in FiloManager.devicesDisconnected) {
            if (filo.address == device.address) {
                if (FiloManager.filo2timeStrongNot.containsKey(filo.address)) {
                    // Example: with czsilentinterval 60000 and a strong alert at time 0, a check
                    // at 30000 gives at most one soft alert. A check at 70000 clears both maps and
                    // sends a fresh strong alert, restarting the interval.
                    if ((System.currentTimeMillis() - FiloManager.filo2timeStrongNot[filo.address]!!) < FiloManager.czsilentinterval!!) {

                        // The soft flag lets only one soft notification go out per silent
                        // interval.
                        if (!FiloManager.filo2SoftNotification.containsKey(filo.address)) {

                            ComfortUtility.getInstance().sendSoftNotification(FiloManager.application_context, filo, FiloManager.czdelay)

                            FiloManager.filo2SoftNotification.put(filo.address, true)
                            Log.i("2 NOT", filo.address + " " + FiloManager.filo2SoftNotification.toString())
                            Log.i("2 NOT", filo.address + " " + FiloManager.filo2timeStrongNot.toString())
                        }
                    } else {

                        // Removing the soft flag here lets the next silent interval send its own
                        // soft notification.
                        FiloManager.filo2timeStrongNot.remove(filo.address)
                        FiloManager.filo2SoftNotification.remove(filo.address)
                        Log.i("2 NOT già inviata", filo.address + " " + FiloManager.filo2SoftNotification.toString())
                        ComfortUtility.getInstance().sendStrongNotification(FiloManager.application_context, filo, FiloManager.czdelay)
                        FiloManager.filo2timeStrongNot.put(filo.address, System.currentTimeMillis())
                        Log.i("1 NOT", filo.address + " " + FiloManager.filo2timeStrongNot.toString())
                        found = true
                    }
                } else {

                    // When no strong alert was ever recorded for this device, the first one goes
                    // out at once and starts its silent interval.
                    ComfortUtility.getInstance().sendStrongNotification(FiloManager.application_context, filo, FiloManager.czdelay)

                    FiloManager.filo2timeStrongNot.put(filo.address, System.currentTimeMillis())
                    Log.i("1 NOT", filo.address + " " + FiloManager.filo2timeStrongNot.toString())
                    found = true
                }
            }
        }
        // found is false either when the device is no longer disconnected or when only a soft
        // notification was possible. In both cases the offset entry is dropped and an "aborted"
        // event is logged with offset "N.D.".
        if (!found) {

            if (FiloManager.filo2czoffset.containsKey(filo.address))
                if (System.currentTimeMillis() > FiloManager.filo2czoffset[filo.address]!!)
                    FiloManager.filo2czoffset.remove(filo.address)


            val analytics = AppMetrics.getInstance(FiloManager.application_context)
            val comfortZoneObject = HashMap<String, String>()
            comfortZoneObject.put("macAddress", filo.address)
            comfortZoneObject.put("delay", "" + FiloManager.czdelay)
            comfortZoneObject.put("offset", "N.D.")
            analytics.logComplexEvent(FiloManager.application_context.getString(R.string.cz_notificationaborted), comfortZoneObject)
        }
    }, FiloManager.czdelay)
}
