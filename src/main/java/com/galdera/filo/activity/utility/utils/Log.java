/*
 * Wraps android.util.Log and System.out so that every call writes output only while the shared
 * enable flag is true.
 */
package com.galdera.filo.activity.utility.utils;

import com.galdera.filo.FiloConfig;

public class Log {
    /**
     * The flag is public and mutable, and it is read on every call, so changing it takes effect
     * immediately; it starts from FiloConfig.logOn.
     */
    public static boolean enable = FiloConfig.logOn;

    public static void i(String tag, String text) {
        if(enable)
            android.util.Log.i(tag, text);
    }

    public static void e(String tag, String text) {
        if(enable)
            android.util.Log.e(tag, text);
    }

    public static void v(String tag, String text) {
        if(enable)
            android.util.Log.v(tag, text);
    }

    public static void d(String tag, String text) {
        if(enable)
            android.util.Log.d(tag, text);
    }

    public static void w(String tag, String text) {
        if(enable)
            android.util.Log.w(tag, text);
    }

    /**
     * Writes to standard output instead of logcat, gated by the same flag.
     */
    public static void print(String text) {
        if(enable)
            System.out.println(text);
    }
}
