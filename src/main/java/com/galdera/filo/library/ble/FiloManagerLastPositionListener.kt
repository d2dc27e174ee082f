/*
 * Passes each location update for one tag to FiloManager, which puts that position on the view,
 * and then logs whether the update came in the background.
 */
package com.galdera.filo.library.ble

import android.location.Location
import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.geolocation.ChangeLocationListener
import com.galdera.filo.library.model.FiloBT

internal class FiloManagerLastPositionListener(private val filoBT: FiloBT) : ChangeLocationListener {
    override fun updatePosition(location: Location, background: Boolean) {
        FiloManager.updatePositionOnView(filoBT, location)
        Log.i("EVENT_UPDATE", background.toString() + "BKG Aggiorno il repository con la nuova posizione")
    }
}
