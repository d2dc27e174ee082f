package com.galdera.filo.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galdera.filo.helper.NotificationHelper;
import com.galdera.filo.repository.FirebaseRepository;

/**
 * MyService as a foreground service, for starts from the background on Android O and later,
 * which must call startForeground.
 */
public class MyForegroundService extends MyService {
    private static final int FOREGROUND_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // createForegroundNotification returns null below O, where no foreground start is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(FOREGROUND_ID, new NotificationHelper(this).createForegroundNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes Bluetooth problem reports to the Firebase log.
     */
    public static class FirebaseLog {
        private static final FirebaseLog INSTANCE = new FirebaseLog();

        public static FirebaseLog getInstance(Context context) {
            return INSTANCE;
        }

        public void writeLog(String key, String value) {
            FirebaseRepository.getInstance().logOnFirebase(key + " " + value);
        }
    }
}
