/*
 * A BaseRequest that posts to the /migrate path with request type device_registration. The three
 * setters fill the payload before it is sent, and a successful answer does not update the local
 * database.
 */
package com.teltatec.pingonemfa;

import android.content.Context;

/**
 * Payload of the migration JWT: the old device id and the device's new public key.
 */
public final class DeviceRegistrationRequest extends BaseRequest {
    private String deviceId;
    private String publicKey;
    private String publicKeyAlg;

    public DeviceRegistrationRequest(Context context) {
        super(context);
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setPublicKeyAlg(String publicKeyAlg) {
        this.publicKeyAlg = publicKeyAlg;
    }

    @Override
    public String getRequestType() {
        return "device_registration";
    }

    @Override
    public String getServicePostfix() {
        return "/migrate";
    }

    @Override
    public boolean isDatabaseUpdatedOnSuccess() {
        // MigrationRequest uses the same path but returns true here.
        return false;
    }
}
