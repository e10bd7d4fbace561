/*
 * Holds a recorded audio clip's local URI and duration, and lets it travel between Android
 * components by Java serialization or by Parcel.
 */
package cn.soldalix.groups.logic.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Audio implements Serializable, Parcelable {

    /**
     * 本地录音文件的URI
     */
    private String localUri;

    /**
     * Stored and parceled as a long. This class does not fix the unit, so callers must agree on
     * it.
     */
    private long duration;

    public Audio() {
    }

    public Audio(Parcel in) {
        readFromParcel(in);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }

    /**
     * Reads in the same order that writeToParcel writes: string, then long. Both methods must
     * change together, or later fields are read from the wrong bytes. It is protected so a
     * subclass can extend it.
     */
    protected void readFromParcel(Parcel in) {
        localUri = in.readString();
        duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localUri);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls this to rebuild an Audio from a Parcel. It goes through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {

        @Override
        public Audio createFromParcel(Parcel source) {

            return new Audio(source);
        }

        @Override
        public Audio[] newArray(int size) {

            return new Audio[size];
        }

    };

}
