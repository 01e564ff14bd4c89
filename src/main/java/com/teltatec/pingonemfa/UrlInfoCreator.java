/*
 * Parcelable.Creator for ContentLink. createFromParcel rebuilds a ContentLink through its Parcel
 * constructor, and newArray allocates a typed array of the requested size.
 */
package com.teltatec.pingonemfa;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public final class UrlInfoCreator implements Parcelable.Creator {

    @NonNull
    @Override
    public ContentLink[] newArray(int size) {
        return new ContentLink[size];
    }

    @NonNull
    @Override
    public ContentLink createFromParcel(Parcel source) {
        return new ContentLink(source);
    }


}
