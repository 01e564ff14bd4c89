package com.teltatec.pingonemfa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds PushNotificationModel through its Parcel constructor. newArray returns an array filled with
 * nulls.
 */
public final class ParcelableModelCreator implements Parcelable.Creator<PushNotificationModel> {

    @Override
    public PushNotificationModel createFromParcel(Parcel source) {
        return new PushNotificationModel(source);
    }

    @Override
    public PushNotificationModel[] newArray(int size) {
        return new PushNotificationModel[size];
    }
}
