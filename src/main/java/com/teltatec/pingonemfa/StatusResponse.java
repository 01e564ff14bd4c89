package com.teltatec.pingonemfa;

/**
 * Status response
 */
public final class StatusResponse {
    /**
     * Has no setter; getStatus returns null until it is populated.
     */
    @com.google.gson.annotations.SerializedName("status")
    private String status;

    /**
     * status
     * @return the status
     */
    public String getStatus() {
        return status;
    }
}
