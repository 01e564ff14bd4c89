package com.teltatec.pingonemfa;

/**
 * Pairing response.
 */
public final class PairingResponse {
    /**
     * Pairing key status
     */
    @com.google.gson.annotations.SerializedName("status")
    private String status;

    /**
     * Pairing key value
     */
    @com.google.gson.annotations.SerializedName("pairingKey")
    private String pairingKey;

    /**
     * Error info
     */
    @com.google.gson.annotations.SerializedName("error")
    private ServerErrorResponse errorModel;

    /**
     * Pairing status
     *
     * @return the pairing status
     */
    public String getStatus() {
        // None of the three fields has a setter, so each getter returns null until populated.
        return status;
    }

    /**
     * Pairing key
     *
     * @return the pairing key
     */
    public String getPairingKey() {
        return pairingKey;
    }

    /**
     * Error info
     *
     * @return the error info
     */
    public ServerErrorResponse getErrorModel() {
        // Error info is held alongside status and pairingKey in the same response.
        return errorModel;
    }
}
