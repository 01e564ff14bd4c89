/*
 * Rebuilds DurationModel instances through its Parcel constructor and allocates typed arrays of a
 * given size.
 */
package com.teltatec.pingonemfa;

import android.os.Parcel;
import android.os.Parcelable;

public final class DurationModelCreator implements Parcelable.Creator {

    @Override
    public DurationModel[] newArray(int size) {
        return new DurationModel[size];
    }

    @Override
    public DurationModel createFromParcel(Parcel parcel) {
        return new DurationModel(parcel);
    }
}
