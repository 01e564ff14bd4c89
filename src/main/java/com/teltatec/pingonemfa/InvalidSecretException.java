/*
 * Message-less checked exception for a decrypted secret that cannot produce TOTP codes.
 */
package com.teltatec.pingonemfa;

/**
 * Invalid unencrypted secret
 */
public final class InvalidSecretException extends Exception {
    public InvalidSecretException() {
        super();
    }
}
