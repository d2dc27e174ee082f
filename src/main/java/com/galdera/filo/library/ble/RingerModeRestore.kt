/*
 * Restores the notification stream volume and then the ringer mode that were saved when a Runnable
 * was built. Any failure is only logged to Crashlytics.
 */
package com.galdera.filo.library.ble

import android.content.Context
import android.media.AudioManager
import com.crashlytics.android.Crashlytics

internal class RingerModeRestore(private val volume: Int, private val oldtRingerMode:Int):Runnable {
    override fun run() {
        try {
            val audio = FiloManager.application_context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume, AudioManager.FLAG_ALLOW_RINGER_MODES)
            // The ringer mode is set last because setStreamVolume with FLAG_ALLOW_RINGER_MODES may
            // change it.
            audio.setRingerMode(oldtRingerMode)
        } catch (e: Exception) {
            Crashlytics.log("ServerNotification => AudioStreamException: Riporto il volume al vecchio ringerMode")
        }
    }
}
