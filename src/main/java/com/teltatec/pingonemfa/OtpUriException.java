package com.teltatec.pingonemfa;

/**
 * An otpauth URI that cannot be turned into codes
 */
public final class OtpUriException extends Exception {
    /**
     * Thrown by OtpUri and TotpGenerator for any invalid part of the URI.
     */
    public OtpUriException() {
        super();
    }
}
