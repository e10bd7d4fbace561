/*
 * Plain value object for one switch on a device, identified by the device MAC string and a switch
 * id. It carries two boolean flags, switchState and autoInduction, and can be passed between
 * Android components as a Parcelable.
 */
package com.dallarex.axablesdk.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class SwitchModel implements Parcelable {


    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel,
     * delegating to the Parcel constructor.
     */
    public static final Creator<SwitchModel> CREATOR = new Creator<SwitchModel>() {

        @Override
        public SwitchModel createFromParcel(Parcel source) {
            return new SwitchModel(source);
        }
        
        @Override
        public SwitchModel[] newArray(int size) {
            return new SwitchModel[size];
        }
    };

    private int switchId;
    private boolean switchState;
    private boolean autoInduction;
    private String deviceMac;

    public SwitchModel() {}

    public SwitchModel(String deviceMac, int switchId, boolean switchState, boolean autoInduction) {
        this.deviceMac = deviceMac;
        this.switchId = switchId;
        this.switchState = switchState;
        this.autoInduction = autoInduction;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them: MAC, id, then the two flags.
     * Changing one order without the other shifts every later value.
     */
    protected SwitchModel(Parcel in) {
        this.deviceMac = in.readString();
        this.switchId = in.readInt();
        // Flags travel as single bytes, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        this.switchState = in.readByte() != 0;
        this.autoInduction = in.readByte() != 0;
    }


    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getSwitchId() {
        return switchId;
    }

    public void setSwitchId(int switchId) {
        this.switchId = switchId;
    }

    public boolean isSwitchState() {
        return switchState;
    }

    public void setSwitchState(boolean switchState) {
        this.switchState = switchState;
    }

    public boolean isAutoInduction() {
        return autoInduction;
    }

    public void setAutoInduction(boolean autoInduction) {
        this.autoInduction = autoInduction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null MAC is written, and read back, as null by writeString and readString.
        dest.writeString(this.deviceMac);
        dest.writeInt(this.switchId);
        dest.writeByte(this.switchState ? (byte) 1 : (byte) 0);
        dest.writeByte(this.autoInduction ? (byte) 1 : (byte) 0);
    }

    @Override
    public String toString() {
        return "SwitchModel{" +
                "deviceMac='" + deviceMac + '\'' +
                ", switchId=" + switchId +
                ", switchState=" + switchState +
                ", autoInduction=" + autoInduction +
                '}';
    }

}
