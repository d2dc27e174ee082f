/*
 * Mutable static flags and values shared across the app, which any class can change at runtime.
 * FiloApp.onCreate reads logOn once to decide whether to plant a Timber debug tree, so changing it
 * later has no effect on that tree.
 */
package com.galdera.filo;

public class FiloConfig {
    // general flags
    public static boolean logOn = false;
    public static boolean logOnFirebase = false;

    public static boolean totestconnection = false;

    public static boolean isComfortOn = true;
    public static boolean connectFiloTag = true;
    public static boolean dynamicLinkEnable = false;

    /**
     * CloudFunctions
     * default value: false
     */
    public static boolean testCloudFunction = false;

    //true: attivo Lambda function  false: no
    public static boolean lambda_enable = false;

    public static boolean firebasesin = false;

    public static String filoName = "FILO-TAG";

    public static long delayKey = 5000;

    public static boolean noDelay = false;

}
