/*
 * Response to finalizing a pairing: authenticators, an id, a status and a posture expiration time,
 * with setters for every field except id.
 */
package com.teltatec.pingonemfa;

import com.teltatec.pingidsdkv2.communication.models.AuthenticatorModel;

import java.util.ArrayList;

public final class FinalizePairingResponse extends BaseResponse {

    /**
     * Null until it is deserialized or set; no empty list is created by default.
     */
    private ArrayList<AuthenticatorModel> authenticators;

    public ArrayList<AuthenticatorModel> getAuthenticators() {
        return this.authenticators;
    }

    private String id;

    public String getId() {
        return this.id;
    }

    public void setPostureExpirationTime(final Long postureExpirationTime) {
        this.postureExpirationTime = postureExpirationTime;
    }

    public Long getPostureExpirationTime() {
        return this.postureExpirationTime;
    }

    /**
     * A boxed Long, so null means no expiration was received, and callers must check it before
     * unboxing.
     */
    private Long postureExpirationTime;

    private String status;
    public String getStatus() {
        return this.status;
    }

    public void setAuthenticators(final ArrayList<AuthenticatorModel> authenticators) {
        this.authenticators = authenticators;
    }

    public void setStatus(final String status) {
        this.status = status;
    }
}
