package com.teltatec.pingonemfa;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The data of an authentication push: its type, the code of the region that sent it, and the
 * link the user's answer is posted to.
 */
public final class PushNotificationModel implements Parcelable {
    @SerializedName("pushType")
    private String pushType;

    @SerializedName("region")
    private String region;

    @SerializedName("links")
    private PushLink pingOneLinksModel;

    /**
     * Reads in the order writeToParcel writes.
     */
    public PushNotificationModel(Parcel in) {
        this.pushType = in.readString();
        this.region = in.readString();
        this.pingOneLinksModel = (PushLink) in.readValue(PushLink.class.getClassLoader());
    }

    public static final Parcelable.Creator<PushNotificationModel> CREATOR = new ParcelableModelCreator();

    public String getPushType() {
        return pushType;
    }

    public String getRegion() {
        return region;
    }

    public PushLink getPingOneLinksModel() {
        return pingOneLinksModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pushType);
        dest.writeString(region);
        dest.writeValue(pingOneLinksModel);
    }
}
