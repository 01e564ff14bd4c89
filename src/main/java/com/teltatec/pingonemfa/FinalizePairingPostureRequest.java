/*
 * A finalize-pairing request that also holds a device posture model and a random string that is
 * set after construction.
 */
package com.teltatec.pingonemfa;

import android.content.Context;

public final class FinalizePairingPostureRequest extends FinalizePairingRequest {

    private final PingOnePostureModel devicePosture;
    /**
     * Package-private and null until setRandom is called.
     */
    String random;

    /**
     * The pairing id and passcode go to FinalizePairingRequest; only the posture model is kept here.
     */
    public FinalizePairingPostureRequest(final Context context,
                                         final Region region,
                                         final String pairingId,
                                         final String otp,
                                         final PingOnePostureModel postureModel) {
        super(context, region, pairingId, otp);
        devicePosture = postureModel;
    }

    public void setRandom(final String random) {
        this.random = random;
    }


    /**
     * Stores the given jti as the request id through the parent's setJti.
     */
    public void setRequestId(final String jti) {
        super.setJti(jti);
    }
}
