/*
 * Holds one Bluetooth device's data as a mutable bean that can be written to and rebuilt from an
 * Android Parcel. The data covers address, connection state, signal strength, battery level,
 * firmware, serial number, type, owner and a comfort flag. Writing and both reading paths use one
 * fixed field order. The Parcel constructor, readFromParcel and writeToParcel must therefore
 * change together, because a mismatch shifts every later value into the wrong field. CREATOR
 * rebuilds instances through the protected constructor.
 */
package com.galdera.filo.library.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FiloBT implements Parcelable {

    String address;
    int state_connection;
    int rssi;
    /**
     * Starts at -1 rather than 0, so an instance made with the no-argument constructor reports -1
     * until setBattery_level is called, while the other int fields start at 0.
     */
    int battery_level = -1;
    String firmware_version;
    String serial_number;
    String type;
    String owner;
    int comfortActivated;

    public FiloBT() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Parcel values carry no names, so
     * swapping two reads of the same kind would, for example, put the rssi value into
     * state_connection without any error.
     */
    protected FiloBT(Parcel in) {
        address = in.readString();
        state_connection = in.readInt();
        rssi = in.readInt();
        battery_level = in.readInt();
        firmware_version = in.readString();
        serial_number = in.readString();
        type = in.readString();
        owner = in.readString();
        comfortActivated = in.readInt();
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getComfortActivated() {
        return comfortActivated;
    }

    public void setComfortActivated(int comfortActivated) {
        this.comfortActivated = comfortActivated;
    }

    public int getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    /**
     * This order is the Parcel layout: address, state_connection, rssi, battery_level,
     * firmware_version, serial_number, type, owner, comfortActivated. A null string is written as
     * Parcel's null marker and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(state_connection);
        dest.writeInt(rssi);
        dest.writeInt(battery_level);
        dest.writeString(firmware_version);
        dest.writeString(serial_number);
        dest.writeString(type);
        dest.writeString(owner);
        dest.writeInt(comfortActivated);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Used by the Android framework to rebuild FiloBT objects, and arrays of them, when reading a
     * Parcel.
     */
    public static final Parcelable.Creator<FiloBT> CREATOR = new Parcelable.Creator<FiloBT>() {
        public FiloBT createFromParcel(Parcel in) {
            return new FiloBT(in);
        }

        public FiloBT[] newArray(int size) {
            return new FiloBT[size];
        }
    };

    /**
     * Refills an existing instance in place, in the same order as the Parcel constructor,
     * overwriting every field including the -1 battery_level default.
     */
    public void readFromParcel(Parcel in) {
        address = in.readString();
        state_connection = in.readInt();
        rssi = in.readInt();
        battery_level = in.readInt();
        firmware_version = in.readString();
        serial_number = in.readString();
        type = in.readString();
        owner = in.readString();
        comfortActivated = in.readInt();
    }

    @Override
    public String toString() {
        return "FiloBT{" +
                "address='" + address + '\'' +
                ", state_connection=" + state_connection +
                ", rssi=" + rssi +
                ", battery_level=" + battery_level +
                ", firmware_version='" + firmware_version + '\'' +
                ", serial_number='" + serial_number + '\'' +
                ", type='" + type + '\'' +
                ", owner='" + owner + '\'' +
                ", comfortActivated=" + comfortActivated +
                '}';
    }
}
