/*
 * Rebuilds a PushLink from a Parcel through PushLink's Parcel constructor. newArray returns an
 * array of nulls.
 */
package com.teltatec.pingonemfa;

import android.os.Parcel;
import android.os.Parcelable;

public final class PushLinkCreator implements Parcelable.Creator<PushLink> {
    @Override
    public PushLink createFromParcel(Parcel source) {
        return new PushLink(source);
    }

    @Override
    public PushLink[] newArray(int size) {
        return new PushLink[size];
    }
}
