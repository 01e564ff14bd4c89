/*
 * Wraps one push's JSON. The constructor parses it into a PushNotificationModel with Gson, the
 * getters read from that model, and approve or deny hand the model and a UserAction to a new
 * MobileConfirmationHandler. Only the raw JSON goes into a parcel, and reading it back runs the
 * constructor again, so both fields are rebuilt from the same text.
 */
package com.teltatec.pingidsdkv2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.teltatec.pingidsdkv2.communication.models.UserAction;
import com.teltatec.pingonemfa.MobileConfirmationHandler;
import com.teltatec.pingonemfa.PushNotificationModel;

/**
 * A push from PingOne, read from the JSON it carries. Approving or denying it answers the
 * authentication request it stands for. Travels in intents and bundles as that JSON.
 */
public final class NotificationObject implements Parcelable {
    private final String json;
    private final PushNotificationModel pushData;

    public NotificationObject(String json) {
        this.json = json;
        // Parsing happens once, here; malformed JSON makes Gson throw from the constructor.
        this.pushData = new Gson().fromJson(json, PushNotificationModel.class);
    }

    public String getPushType() {
        return pushData.getPushType();
    }

    /**
     * A test push (sent by testRemoteNotification) is of the DRY type.
     */
    public boolean isTest() {
        // The comparison ignores case, so "DRY" and "dry" both count, and a null push type gives
        // false.
        return "dry".equalsIgnoreCase(getPushType());
    }

    public void approve(Context context, PingOne.PingOneSDKCallback callback) {
        approve(context, null, null, callback);
    }

    public void approve(Context context, String method, String numberMatching, PingOne.PingOneSDKCallback callback) {
        new MobileConfirmationHandler().sendAuthRequest(context, UserAction.APPROVE, method,
                numberMatching == null ? null : Integer.valueOf(numberMatching), pushData, callback);
    }

    public void deny(Context context, PingOne.PingOneSDKCallback callback) {
        new MobileConfirmationHandler().sendAuthRequest(context, UserAction.DENY, null, null, pushData, callback);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
    }

    public static final Creator<NotificationObject> CREATOR = new Creator<NotificationObject>() {
        @Override
        public NotificationObject createFromParcel(Parcel source) {
            return new NotificationObject(source.readString());
        }

        @Override
        public NotificationObject[] newArray(int size) {
            return new NotificationObject[size];
        }
    };
}
