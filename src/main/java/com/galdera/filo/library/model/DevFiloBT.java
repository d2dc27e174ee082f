package com.galdera.filo.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base BLE device model shared by concrete subclasses; the field order written in writeToParcel
 * must match both the Parcel constructor and readFromParcel exactly, since Parcel values are read
 * back by position, not by name.
 */
public abstract class DevFiloBT implements Parcelable {

    String address;
    int state_connection;
    int rssi;
    /**
     * Starts at -1 so a level that was never reported can be told apart from a real reading of 0.
     */
    int battery_level = -1;
    String firmware_version;
    String serial_number;

    public DevFiloBT() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; adding a field means updating all
     * three methods together.
     */
    protected DevFiloBT(Parcel in) {
        address = in.readString();
        state_connection = in.readInt();
        rssi = in.readInt();
        battery_level = in.readInt();
        firmware_version = in.readString();
        serial_number = in.readString();
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getState_connection() {
        return state_connection;
    }

    public void setState_connection(int state_connection) {
        this.state_connection = state_connection;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public String getSerial_number() {
        return serial_number;
    }

    public void setSerial_number(String serial_number) {
        this.serial_number = serial_number;
    }

    public int getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(state_connection);
        dest.writeInt(rssi);
        dest.writeInt(battery_level);
        dest.writeString(firmware_version);
        dest.writeString(serial_number);
    }

    /**
     * Refills an existing instance in place, using the same field order as the Parcel constructor.
     */
    public void readFromParcel(Parcel in) {
        address = in.readString();
        state_connection = in.readInt();
        rssi = in.readInt();
        battery_level = in.readInt();
        firmware_version = in.readString();
        serial_number = in.readString();
    }

    @Override
    public String toString() {
        return "DevFiloBT{" +
                "address='" + address + '\'' +
                ", state_connection=" + state_connection +
                ", rssi=" + rssi +
                ", battery_level=" + battery_level +
                ", firmware_version='" + firmware_version + '\'' +
                ", serial_number='" + serial_number + '\'' +
                '}';
    }
}
