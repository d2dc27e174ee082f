/*
 * Holds a latitude, longitude, accuracy and time, written to a Parcel as two doubles, a float and
 * a long. The Parcel constructor delegates to readFromParcel, so new instances and refilled ones
 * share one read order, and CREATOR builds new ones through that constructor.
 */
package com.galdera.filo.library.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Last known position of a tag as it crosses the service binder; the field order written in
 * writeToParcel must match both the Parcel constructor and readFromParcel.
 */
public class FiloLocation implements Parcelable {

    /**
     * All fields stay zero until set, so an instance that was never filled reads as latitude 0,
     * longitude 0.
     */
    double latitude;
    double longitude;
    float accuracy;
    long time;

    public FiloLocation() {
    }

    protected FiloLocation(Parcel in) {
        // Keeping the reads in one method means a change to writeToParcel needs only
        // readFromParcel to match.
        readFromParcel(in);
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

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(accuracy);
        dest.writeLong(time);
    }

    public void readFromParcel(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        accuracy = in.readFloat();
        time = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<FiloLocation> CREATOR = new Parcelable.Creator<FiloLocation>() {
        public FiloLocation createFromParcel(Parcel in) {
            return new FiloLocation(in);
        }

        public FiloLocation[] newArray(int size) {
            return new FiloLocation[size];
        }
    };
}
