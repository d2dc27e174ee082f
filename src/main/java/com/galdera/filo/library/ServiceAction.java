/*
 * Public string constants whose dotted values name commands: ringing and stopping it, start, stop,
 * scanning, status, reading battery, firmware, serial number and signal strength, stopping signal
 * reads, disconnecting, and scanning for or connecting a tag.
 */
package com.galdera.filo.library;

public class ServiceAction {
    /**
     * Each value is built with new String, so it is a separate object from the same literal and
     * contents must be compared with equals, not ==. None of the fields are final, so they can be
     * reassigned.
     */
    public static String RINGING = new String("com.galdera.filo.example.example.RINGING");
    public static String STOP_RINGING = new String("com.galdera.filo.example.example.STOP_RINGING");
    public static String START = new String("com.galdera.filo.example.example.START");
    public static String STOP = new String("com.galdera.filo.example.example.STOP");
    public static String SCAN = new String("com.galdera.filo.example.example.SCAN");
    public static String GETSTATUS = new String("com.galdera.filo.example.example.GET_STATUS");
    public static String READ_BATTERY = new String("com.galdera.filo.example.example.READ_BATTERY");
    public static String READ_FW = new String("com.galdera.filo.example.example.READ_FW");
    public static String READ_SN = new String("com.galdera.filo.example.example.READ_SN");
    public static String READ_RSSI = new String("com.galdera.filo.example.example.READ_RSSI");
    public static String STOP_RSSI = new String("com.galdera.filo.example.example.STOP_RSSI");
    public static String DISCONNECT = new String("com.galdera.filo.example.example.DISCONNECT");
    public static String SCAN_FILOTAG = new String("com.galdera.filo.SCAN_FILOTAG");
    public static String CONNECT_FILOTAG = new String("com.galdera.filo.CONNECT_FILOTAG");
}
