package com.teltatec.pingonemfa;

public final class ReasonRequestBody {
    @o9.c_2("nonce")
    private String nonce;
    @o9.c_2("reason")
    private String reason;
    @o9.c_2("reason_type")
    private String reasonType;
    @o9.c_2("timestamp")
    private final long timestamp;

    /**
     * timestamp is set in epoch milliseconds when the body is built, not when toJsonString runs.
     */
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

    public String toJsonString() {
        return new n9.d_2().r(this);
    }
}
