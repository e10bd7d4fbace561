/*
 * Describes one image for viewing and flattens it into a Parcel so it can pass between Android
 * components. The fields are a thumbnail URI, a local URI, a remote URI, an attachment id, a
 * drawable resource, a file name, a size and an original flag.
 */
package cn.soldalix.groups.logic.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 查看图片
 */
public class ViewImage implements Parcelable {
    private String thumbLocalUri;
    private String localUri;
    private String remoteUri;
    private long attachmentId;
    private int drawableResId;
    private String fileName;
    private long size;
    /**
     * This flag is a String, not a boolean, and is parceled as text. Compare it as a string.
     */
    private String hasOriginal;

    public ViewImage() {
    }

    /**
     * Reads in the order that writeToParcel writes: three strings, a long, an int, a string, a
     * long, then a string. Any added or reordered field must be mirrored here.
     */
    public ViewImage(Parcel in) {
        thumbLocalUri = in.readString();
        localUri = in.readString();
        remoteUri = in.readString();
        attachmentId = in.readLong();
        drawableResId = in.readInt();
        fileName = in.readString();
        size = in.readLong();
        hasOriginal = in.readString();
    }

    public static final Creator<ViewImage> CREATOR = new Creator<ViewImage>() {
        @Override
        public ViewImage createFromParcel(Parcel in) {
            return new ViewImage(in);
        }

        @Override
        public ViewImage[] newArray(int size) {
            return new ViewImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this order in step with the Parcel constructor, or the fields come back shifted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(thumbLocalUri);
        dest.writeString(localUri);
        dest.writeString(remoteUri);
        dest.writeLong(attachmentId);
        dest.writeInt(drawableResId);
        dest.writeString(fileName);
        dest.writeLong(size);
        dest.writeString(hasOriginal);
    }
}
