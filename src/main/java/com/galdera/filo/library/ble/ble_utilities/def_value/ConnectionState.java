/*
 * Int codes for connection states, from 0 for disconnected to 4 for long-term reconnecting; the
 * fields are not final.
 */
package com.galdera.filo.library.ble.ble_utilities.def_value;

public class ConnectionState {
    public static int DISCONNECTED = 0;
    public static int CONNECTED = 1;
    public static int INITIALIZED = 2;
    public static int CONNECTING = 3;
    public static int RECONNECTING_LONG_TERM = 4;
}
