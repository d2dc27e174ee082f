/*
 * Checks whether the GATT client has answered, using the shared clientResponse flag. If the flag
 * is set, it is only cleared. If not, all devices are disconnected and the problem is reported to
 * FirebaseLog or to Crashlytics, depending on Log.enable. Unlike the server check, it never
 * cancels its timer.
 */
package com.galdera.filo.library.ble

import com.crashlytics.android.Crashlytics
import com.galdera.filo.R
import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.library.ble.FiloManager.application_context
import com.galdera.filo.library.ble.FiloManager.clientResponse
import com.galdera.filo.library.ble.FiloManager.device2connected
import com.galdera.filo.library.ble.FiloManager.disconnectAll
import com.galdera.filo.service.MyForegroundService

import java.util.TimerTask

class FiloManagerReconnectionTask : TimerTask() {

    override fun run() {
        if (clientResponse) {
            Log.i("test_client", "risponde")
            // Cleared each run, so on a repeating schedule the client must set it again before the
            // next run.
            clientResponse = false

        } else {
            Log.i("test_client", "NON RISPONDE")
            clientResponse = false
            // Disconnecting happens before reporting, so a failure while logging cannot skip it.
            disconnectAll()

            if (Log.enable) {
                // device2connected is appended when it is non-null, otherwise the message ends
                // after the fixed text.
                MyForegroundService.FirebaseLog.getInstance(application_context).writeLog(application_context.getString(R.string.app_name) + "_BT_PROBLEM", "Il client non risponde " + (if (device2connected != null) device2connected else ""))
            } else {
                try {
                    Crashlytics.setString("BT_PROBLEM", "Il client non risponde " + (if (device2connected != null) device2connected else ""))
                } catch (e: Exception) {
                    // Only the Crashlytics call is guarded; a failure there is recorded as a
                    // logged exception instead of escaping run().
                    Crashlytics.logException(e)
                }
            }
        }
    }
}
