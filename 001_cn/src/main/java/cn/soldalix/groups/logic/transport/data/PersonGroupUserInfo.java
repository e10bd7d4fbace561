/*
 * Parcelable holder for a user's id, name, avatar and type, creatable only through CREATOR because
 * both constructors are private. writeToParcel and readFromParcel handle the four strings in the
 * same order, and that order must stay matched.
 */
package cn.soldalix.groups.logic.transport.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PersonGroupUserInfo implements Parcelable {
    private String userId;
    private String userName;
    private String userAvatar;
    private String userType;

    /**
     * Each object rebuilt from a parcel stores itself here, so this holds the most recently
     * unparcelled instance, or null before any.
     */
    private static PersonGroupUserInfo mInstance = null;

    private PersonGroupUserInfo(){}

    private PersonGroupUserInfo(Parcel in) {
        readFromParcel(in);
        mInstance = this;
    }



    public static final Creator<PersonGroupUserInfo> CREATOR = new Creator<PersonGroupUserInfo>() {
        public PersonGroupUserInfo createFromParcel(Parcel in) {
            return new PersonGroupUserInfo(in);
        }

        public PersonGroupUserInfo[] newArray(int size) {
            return new PersonGroupUserInfo[size];
        }
    };

    protected void readFromParcel(Parcel in) {
        userId = in.readString();
        userName = in.readString();
        userAvatar = in.readString();
        userType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(userId);
        dest.writeString(userName);
        dest.writeString(userAvatar);
        dest.writeString(userType);
    }
}
