package com.galdera.filo;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Display settings the app applies to every screen.
 */
public class FiloConfiguration {

    /**
     * Keeps the text at 100% whatever font size the user picked in the system settings, so the
     * layouts look the same on every phone.
     */
    public static void checkFontAndZoomSettings(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1f) {
            configuration.fontScale = 1f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
