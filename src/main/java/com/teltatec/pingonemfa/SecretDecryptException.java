package com.teltatec.pingonemfa;

/**
 * Failed decrypting secret using private key
 */
public final class SecretDecryptException extends Exception {
    /**
     * Replaces any Base64, key or RSA failure; the cause is dropped.
     */
    public SecretDecryptException() {
        super();
    }
}
