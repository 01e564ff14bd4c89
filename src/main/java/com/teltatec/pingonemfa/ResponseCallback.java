/*
 * Receives a request task's outcome: the body on success, a status and body on error, or the
 * thrown exception.
 */
package com.teltatec.pingonemfa;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface ResponseCallback {

    void onSuccess(String responseDecryptedBody) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    void onError(int errorCode, String body);

    void onException(Throwable throwable);

    /**
     * Does nothing by default, so only callers that handle the pending status need to override it.
     */
    default void onPending(String body) {
    }

}
