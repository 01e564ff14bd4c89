package com.teltatec.pingonemfa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ParcelableModel through its Parcel constructor. newArray returns an array filled with
 * nulls.
 */
public final class ParcelableModelCreator implements Parcelable.Creator<ParcelableModel> {

    @Override
    public ParcelableModel createFromParcel(Parcel source) {
        return new ParcelableModel(source);
    }

    @Override
    public ParcelableModel[] newArray(int size) {
        return new ParcelableModel[size];
    }
}
