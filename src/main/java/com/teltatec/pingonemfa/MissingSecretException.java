package com.teltatec.pingonemfa;

/**
 * Secret is missing in preferences
 */
public final class MissingSecretException extends Exception {
    /**
     * Thrown by TotpSecretStore.currentTimeWindow when the stored secret is blank.
     */
    public MissingSecretException() {
        super();
    }
}
