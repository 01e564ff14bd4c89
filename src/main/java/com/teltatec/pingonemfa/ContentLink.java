/*
 * Holds a link's URL and content type, filled by Gson from the "href" and "content-type" keys, and
 * moves it between Android components as a Parcelable rebuilt through UrlInfoCreator.
 */
package com.teltatec.pingonemfa;

import android.os.Parcel;
import android.os.Parcelable;

public final class ContentLink implements Parcelable {

    @com.google.gson.annotations.SerializedName("content-type")
    private String contentType;

    @com.google.gson.annotations.SerializedName("href")
    private String url;

    /**
     * Reads url and then contentType, the same order writeToParcel writes them; if either side
     * changed order the two values would swap.
     */
    public ContentLink(Parcel in) {
        this.url = in.readString();
        this.contentType = in.readString();
    }

    public ContentLink(String url, String contentType) {
        this.url = url;
        this.contentType = contentType;
    }

    public static final Creator<ContentLink> CREATOR = new UrlInfoCreator();

    public String getContentType() { return contentType; }

    public String getUrl() { return url; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(url);
        parcel.writeString(contentType);
    }

}
