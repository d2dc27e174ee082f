/*
 * One-shot check on whether the GATT server answered. If serverResponse was set, it only logs;
 * otherwise it reports the problem to FirebaseLog when Log.enable is on, or sets a Crashlytics key
 * when it is off. In both cases it clears the flag and cancels the timer it was given.
 */
package com.galdera.filo.library.ble

import com.crashlytics.android.Crashlytics
import com.galdera.filo.R
import com.galdera.filo.activity.utility.utils.Log
import com.galdera.filo.library.ble.FiloManager.application_context
import com.galdera.filo.library.ble.FiloManager.serverResponse
import com.galdera.filo.service.MyForegroundService

import java.util.Timer
import java.util.TimerTask

class FiloManagerInitializeBleNewServerTask(private val serverTimerResp: Timer) : TimerTask() {

    override fun run() {
        if (serverResponse) {
            Log.i("test_server", "risponde")
            // Cleared so the next check needs a fresh onServiceAdded to pass.
            serverResponse = false

        } else {
            Log.i("test_server", "NON RISPONDE")
            serverResponse = false

            if (Log.enable) {
                MyForegroundService.FirebaseLog.getInstance(application_context).writeLog(application_context.getString(R.string.app_name) + "_BT_PROBLEM", "Il server non risponde")
            } else {
                Crashlytics.setString("BTSERVER_PROBLEM", "Il server non risponde")
            }
        }

        // Cancelling the whole Timer stops this task and any other task scheduled on it, so the
        // check runs once.
        serverTimerResp.cancel()

    }
}
