// Stands in for Google Play services' WearableListenerService: the watch is a device that isn't here; a plain
// Service whose onMessageReceived gets each MessageEvent handed to it.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
