package com.galdera.filo.library.ble.ble_utilities.def_value;

import java.util.UUID;

/**
 * GATT services and characteristics of the tags: the standard 16-bit ones on the Bluetooth base
 * UUID, and the tag's own key characteristic.
 */
public class BleUUID {
    public static class Service {
        public static final UUID IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
        public static final UUID LINK_LOSS = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");
        public static final UUID TX_POWER = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
        public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
        /** Device Information service; it holds the serial number and the revision strings. */
        public static final UUID SERIAL_NUMBER_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    public static class Characteristic {
        public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
        public static final UUID SERIAL_NUMBER_STRING = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
        public static final UUID SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
        /** FILO-TAG reports its firmware in the Firmware Revision String. */
        public static final UUID SOFTWARE_REVISION_STRING_FILOTAG = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
        public static final UUID WRITEKEY = UUID.fromString("5a7b2e11-57d9-4b0b-83b8-855402e69494");
    }
}
