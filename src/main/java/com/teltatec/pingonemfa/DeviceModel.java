package com.teltatec.pingonemfa;

import com.teltatec.pingidsdkv2.communication.models.AuthenticatorModel;

import java.util.ArrayList;

/**
 * Every field is private with no setter or constructor here, so each getter returns null for any
 * field that was never populated.
 */
public final class DeviceModel extends BaseResponse {
    /**
     * Authenticator data
     */
    private ArrayList<AuthenticatorModel> authenticators;

    private String id;

    /**
     * Installed application data
     */
    private InstalledApplicationModel installedApplication;

    /**
     * Mobile device data
     */
    private MobileModelData mobileDevice;

    /**
     * regional jwt data
     */
    private String regionJwt;

    /**
     * jti
     */
    private String regionJwtJti;

    /**
     * server public key
     */
    private String serverPublicKey;

    /**
     * Unlike the other fields, it has no doc comment; getStatus returns it unchanged.
     */
    private String status;

    /**
     * OTP data for the device; getTotp returns null unless this is populated.
     */
    private OTPModel totp;

    /**
     * Gets the defined authenticators.
     *
     * @return Any AuthenticatorModel objects available, {@code null} otherwise
     */
    public final ArrayList<AuthenticatorModel> getAuthenticators() { return authenticators; }

    /**
     * Gets the id.
     *
     * @return The id.
     */
    public final String getId() {
        return id;
    }

    /**
     * Gets installed application data {@link InstalledApplicationModel}
     *
     * @return App details model if available.
     */
    public final InstalledApplicationModel getInstalledApplication() { return installedApplication; }

    /**
     * Gets mobile device data {@link MobileModelData}
     *
     * @return mobile device details if available.
     */
    public final MobileModelData getMobileDevice() { return mobileDevice; }

    /**
     * Gets regional jwt.
     *
     * @return regional jwt.
     */
    public final String getRegionJwt() { return regionJwt; }

    /**
     * Gets jti (jwt id) from regional jwt.
     *
     * @return jti (jwt id) from regional JWT.
     */
    public final String getRegionJwtJti() { return regionJwtJti; }

    /**
     * Gets server public key.
     *
     * @return the server public key.
     */
    public final String getServerPublicKey() { return serverPublicKey; }

    /**
     * Gets status
     *
     * @return Status of the device.
     */
    public final String getStatus() { return status; }

    /**
     * Gets TOTP data {@link OTPModel}
     *
     * @return OTP data for OTP authentication.
     */
    public final OTPModel getTotp() {
        return totp;
    }
}
