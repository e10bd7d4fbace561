/*
 * Value object for one timer entry. It holds opening and closing times as separate hour and minute
 * ints, a repeatWeek list of integers, the entry's index, a switch id and a timeType, and can be
 * passed between Android components as a Parcelable. Equality looks only at the index, so two
 * entries with different times but the same index count as the same timer.
 */
package com.dallarex.axablesdk.beans;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TimingGroup implements Parcelable {

    private int closeTimeHour;
    private int closeTimeMinutes;
    private int openTimeHour;
    private int openTimeMinutes;
    private List<Integer> repeatWeek;
    private int timingGroupIndex;
    private int switchId;
    private int timeType;

    public TimingGroup() {}

    /**
     * Arguments go opening time then closing time, and timeType comes before switchId, the reverse
     * of their order in the parcel.
     */
    public TimingGroup(int openTimeHour, int openTimeMinutes,
                       int closeTimeHour, int closeTimeMinutes,
                       List<Integer> repeatWeek,
                       int timingGroupIndex, int timeType, int switchId) {
        this.openTimeHour = openTimeHour;
        this.openTimeMinutes = openTimeMinutes;
        this.closeTimeHour = closeTimeHour;
        this.closeTimeMinutes = closeTimeMinutes;
        // Stores the caller's list itself, so later changes the caller makes to that list show
        // through getRepeatWeek.
        this.repeatWeek = repeatWeek;
        this.timingGroupIndex = timingGroupIndex;
        this.timeType = timeType;
        this.switchId = switchId;
    }

    /**
     * Reads must follow writeToParcel exactly: open hour, open minutes, close hour, close minutes,
     * the list, index, switchId, timeType. Swapping any two ints silently mixes up fields.
     */
    protected TimingGroup(Parcel in) {
        this.openTimeHour = in.readInt();
        this.openTimeMinutes = in.readInt();
        this.closeTimeHour = in.readInt();
        this.closeTimeMinutes = in.readInt();
        // readList fills a fresh ArrayList, so an unparcelled entry always has a non-null
        // repeatWeek.
        repeatWeek = new ArrayList<>();
        in.readList(repeatWeek, Integer.class.getClassLoader());
        this.timingGroupIndex = in.readInt();
        this.switchId = in.readInt();
        this.timeType = in.readInt();
    }

    public int getOpenTimeHour() {
        return openTimeHour;
    }

    public void setOpenTimeHour(int openTimeHour) {
        this.openTimeHour = openTimeHour;
    }

    public int getOpenTimeMinutes() {
        return openTimeMinutes;
    }

    public void setOpenTimeMinutes(int openTimeMinutes) {
        this.openTimeMinutes = openTimeMinutes;
    }

    public int getCloseTimeHour() {
        return closeTimeHour;
    }

    public void setCloseTimeHour(int closeTimeHour) {
        this.closeTimeHour = closeTimeHour;
    }

    public int getCloseTimeMinutes() {
        return closeTimeMinutes;
    }

    public void setCloseTimeMinutes(int closeTimeMinutes) {
        this.closeTimeMinutes = closeTimeMinutes;
    }

    public List<Integer> getRepeatWeek() {
        return repeatWeek;
    }

    public void setRepeatWeek(List<Integer> repeatWeek) {
        this.repeatWeek = repeatWeek;
    }

    public int getTimingGroupIndex() {
        return timingGroupIndex;
    }

    public void setTimingGroupIndex(int timingGroupIndex) {
        this.timingGroupIndex = timingGroupIndex;
    }

    public int getSwitchId() {
        return switchId;
    }

    public void setSwitchId(int switchId) {
        this.switchId = switchId;
    }

    /**
     * Matches only objects of exactly this class, so a subclass instance never equals a
     * TimingGroup. Example: index 3 at 08:00-09:00 equals index 3 at 20:00-21:00, so
     * List.contains, indexOf and remove match timers by index alone.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        Class type = obj.getClass();
        if (TimingGroup.class == type) {
            TimingGroup timing = (TimingGroup) obj;
            return (this.timingGroupIndex == timing.timingGroupIndex);
        }
        return false;
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    @Override
    public String toString() {
        return "TimingGroup{" +
                "openTimeHour=" + openTimeHour +
                ", openTimeMinutes=" + openTimeMinutes +
                ", closeTimeHour=" + closeTimeHour +
                ", closeTimeMinutes=" + closeTimeMinutes +
                ", repeatWeek=" + repeatWeek +
                ", timingGroupIndex=" + timingGroupIndex +
                ", switchId=" + switchId +
                ", timeType=" + timeType +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.openTimeHour);
        dest.writeInt(this.openTimeMinutes);
        dest.writeInt(this.closeTimeHour);
        dest.writeInt(this.closeTimeMinutes);
        dest.writeList(this.repeatWeek);
        // switchId is written before timeType here, matching the Parcel constructor's reads rather
        // than the public constructor's argument order.
        dest.writeInt(this.timingGroupIndex);
        dest.writeInt(this.switchId);
        dest.writeInt(this.timeType);
    }

    /**
     * Android requires this static field by name to recreate entries from a Parcel; newArray only
     * allocates an array of nulls.
     */
    public static final Creator<TimingGroup> CREATOR = new Creator<TimingGroup>() {


        @Override
        public TimingGroup createFromParcel(Parcel source) {
            return new TimingGroup(source);
        }

        @Override
        public TimingGroup[] newArray(int size) {
            return new TimingGroup[size];
        }
    };
}
