package com.galdera.filo.library.ble.ble_utilities

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import splitties.init.appCtx

/**
 * Shows a short toast; posted to the main thread, as the callers run on background coroutines.
 */
fun toast(text: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(appCtx, text, Toast.LENGTH_SHORT).show() }
}
