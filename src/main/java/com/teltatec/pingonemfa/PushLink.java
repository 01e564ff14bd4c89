/*
 * Holds the ContentLink that Gson reads from the JSON key "push.check" and carries it across
 * Android Parcels. CREATOR rebuilds it through PushLinkCreator.
 */
package com.teltatec.pingonemfa;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public final class PushLink implements Parcelable {
    @SerializedName("push.check")
    private ContentLink linkModel;

    public PushLink(ContentLink linkModel) {
        this.linkModel = linkModel;
    }

    /**
     * Must read exactly what writeToParcel writes: one value, loaded with ContentLink's class
     * loader.
     */
    public PushLink(Parcel in) {
        this.linkModel = (ContentLink) in.readValue(ContentLink.class.getClassLoader());
    }

    public static final Parcelable.Creator<PushLink> CREATOR = new PushLinkCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.linkModel);
    }

    public ContentLink getLinkModel() {
        return linkModel;
    }
}
