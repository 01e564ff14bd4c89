/*
 * Holds a duration and a start timestamp, read from JSON through Gson keys and passed between
 * Android components as a Parcelable. Both values are boxed, so either may be null.
 */
package com.teltatec.pingonemfa;

import android.os.Parcel;
import android.os.Parcelable;

public final class DurationModel implements Parcelable {
    /**
     * Duration
     */
    @com.google.gson.annotations.SerializedName("duration")
    private Integer duration;

    /**
     * Start time stamp.
     */
    @com.google.gson.annotations.SerializedName("startedAt")
    private Long startedAt;

    /**
     * Gets the duration.
     *
     * @return the duration
     */
    public Integer getDuration() { return duration; }

    /**
     * Gets the start time stamp.
     *
     * @return the start time stamp
     */
    public Long getStartedAt() { return startedAt; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps nulls along with a type tag, and the Parcel constructor must read these
        // two values back in exactly this order.
        dest.writeValue(duration);
        dest.writeValue(startedAt);
    }

    public DurationModel(Parcel parcel) {
        duration = (Integer) parcel.readValue(Integer.class.getClassLoader());
        startedAt = (Long) parcel.readValue(Long.class.getClassLoader());
    }

    public DurationModel(Integer duration, Long startedAt) {
        this.duration = duration;
        this.startedAt = startedAt;
    }

    /**
     * The Android framework uses this to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DurationModel> CREATOR = new DurationModelCreator();
}
