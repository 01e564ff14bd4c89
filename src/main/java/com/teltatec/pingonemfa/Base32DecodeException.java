package com.teltatec.pingonemfa;

/**
 * Text that is not valid Base32
 */
public final class Base32DecodeException extends Exception {
    /**
     * Thrown by Base32.decode with a message naming the offending character.
     */
    public Base32DecodeException(final String message) {
        super(message);
    }
}
