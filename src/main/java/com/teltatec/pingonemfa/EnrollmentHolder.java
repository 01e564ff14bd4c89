/*
 * Gson wrapper that exposes the PairingResponse found under the JSON key "p1.enrollment".
 */
package com.teltatec.pingonemfa;

public final class EnrollmentHolder {

    @com.google.gson.annotations.SerializedName("p1.enrollment")
    private PairingResponse pingOneEnrollment;

    public PairingResponse getPingOneEnrollment() { return pingOneEnrollment; }

}
