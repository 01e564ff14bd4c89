/*
 * No constructor or setter assigns the fields, so each getter returns null unless the object is
 * filled from parsed response data.
 */
package com.teltatec.pingidsdkv2.communication.models;

import com.teltatec.pingidsdkv2.types.EnumAuthenticatorResponse;

/**
 * One authenticator of a paired device, read from the finalize-pairing response.
 */
public final class AuthenticatorModel {
    private EnumAuthenticatorResponse.AuthenticatorType type;
    private EnumAuthenticatorResponse.AuthenticatorStatus status;
    private String errorMessage;

    public EnumAuthenticatorResponse.AuthenticatorType getType() {
        return type;
    }

    public EnumAuthenticatorResponse.AuthenticatorStatus getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // String concatenation prints a null field as "null", so a partly filled model can still
        // be logged.
        return "AuthenticatorModel(type=" + type + ", status=" + status + ", errorMessage=" + errorMessage + ")";
    }
}
