/*
 * JSON request body carrying a nonce, a reason, a reason type and its creation time in epoch
 * milliseconds; the setters fill the other values before toJsonString serializes it.
 */
package com.teltatec.pingonemfa;

public final class ReasonRequestBody {
    @com.google.gson.annotations.SerializedName("nonce")
    private String nonce;
    @com.google.gson.annotations.SerializedName("reason")
    private String reason;
    @com.google.gson.annotations.SerializedName("reason_type")
    private String reasonType;
    @com.google.gson.annotations.SerializedName("timestamp")
    private final long timestamp;

    public ReasonRequestBody() {
        timestamp = System.currentTimeMillis();
    }

    public void setNonce(final String nonce) {
        this.nonce = nonce;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

    public void setReasonType(final String reasonType) {
        this.reasonType = reasonType;
    }

    /**
     * A default Gson omits fields that are still null, so an unset nonce or reason is left out.
     */
    public String toJsonString() {
        return new com.google.gson.Gson().toJson(this);
    }
}
