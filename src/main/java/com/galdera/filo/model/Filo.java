/*
 * Holds one tracked device's stored record on top of the Bluetooth fields inherited from FiloBT:
 * name, category, last known place with coordinates, accuracy and time, plus do-not-disturb, sync,
 * owner and deletion values. Instances move between Android components as Parcelables.
 * writeToParcel writes the parent's fields first and then these twelve in a fixed order, and both
 * the Parcel constructor and readFromParcel read them back in exactly that order. The public
 * status and device fields are not parceled, so a copy rebuilt from a Parcel has them as 0 and
 * null.
 */
package com.galdera.filo.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.galdera.filo.ProjectConfiguration;
import com.galdera.filo.library.model.FiloBT;

import org.jetbrains.annotations.Nullable;

public class Filo extends FiloBT implements Parcelable {
    String name;
    int category;
    String position;
    double latitude;
    double longitude;
    double accuracy;
    long lastTimePosition;
    int notDisturb;
    long activateTime;
    long syn;
    String userId;
    public int status;
    public BluetoothDevice device;
    /**
     * A value of exactly 1 is what Repository treats as deleted when it builds its Bluetooth
     * device lists.
     */
    int deleted;

    public Filo() {
    }

    /**
     * Sets only device; every other field keeps its Java default, so getName falls back to the
     * configured device name until a name is set.
     */
    public Filo(@Nullable  BluetoothDevice device, int rssi) {
        this.device = device;
    }

    public long getLastTimePosition() {
        return lastTimePosition;
    }

    public void setLastTimePosition(long lastTimePosition) {
        this.lastTimePosition = lastTimePosition;
    }

    //Constructor for sending Parcel
    public Filo(Parcel in) {
        // Must run first because writeToParcel writes the FiloBT fields before this class's. Any
        // field added here needs the same position in writeToParcel, this constructor and
        // readFromParcel, or every later value is read into the wrong field.
        super(in);
        name = in.readString();
        category = in.readInt();
        position = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readDouble();
        lastTimePosition = in.readLong();
        notDisturb = in.readInt();
        activateTime = in.readLong();
        syn = in.readLong();
        userId = in.readString();
        deleted = in.readInt();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    //Getters and setters
    public String getName() {
        // A null name is replaced by ProjectConfiguration.deviceName and kept in the field, so
        // later calls and toString see that value; an empty string is returned unchanged.
        if (name == null) name = ProjectConfiguration.deviceName;
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's data goes first and the twelve fields follow in the order the readers
        // expect.
        super.writeToParcel(dest, flags);

        dest.writeString(name);
        dest.writeInt(category);
        dest.writeString(position);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(accuracy);
        dest.writeLong(lastTimePosition);
        dest.writeInt(notDisturb);
        dest.writeLong(activateTime);
        dest.writeLong(syn);
        dest.writeString(userId);
        dest.writeInt(deleted);
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor,
     * so it consumes the same sequence.
     */
    public static final Parcelable.Creator<Filo> CREATOR = new Parcelable.Creator<Filo>() {
        public Filo createFromParcel(Parcel in) {
            return new Filo(in);
        }

        public Filo[] newArray(int size) {
            return new Filo[size];
        }
    };

    @Override
    public void readFromParcel(Parcel source) {
        // Refills an existing instance in place and reads the same sequence as the Parcel
        // constructor, so the two must change together.
        super.readFromParcel(source);
        name = source.readString();
        category = source.readInt();
        position = source.readString();
        latitude = source.readDouble();
        longitude = source.readDouble();
        accuracy = source.readDouble();
        lastTimePosition = source.readLong();
        notDisturb = source.readInt();
        activateTime = source.readLong();
        syn = source.readLong();
        userId = source.readString();
        deleted = source.readInt();
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public int getNotDisturb() {
        return notDisturb;
    }

    public void setNotDisturb(int notDisturb) {
        this.notDisturb = notDisturb;
    }

    @Override
    public String toString() {
        // Prints the name field directly, so it shows null where getName would return the default;
        // device and status are not included.
        return "Filo{" +
                "name='" + name + '\'' +
                ", category=" + category +
                ", position='" + position + '\'' +
                ", lastTimePosition=" + lastTimePosition +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", accuracy=" + accuracy +
                ", notDisturb=" + notDisturb +
                ", activateTime=" + activateTime +
                ", syn=" + syn +
                ", userId=" + userId +
                ", deleted=" + deleted +

                '}';
    }

    public long getActivateTime() {
        return activateTime;
    }

    public long getSyn() {
        return syn;
    }

    public void setActivateTime(long activateTime) {
        this.activateTime = activateTime;
    }

    public void setSyn(long syn) {
        this.syn = syn;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
}
