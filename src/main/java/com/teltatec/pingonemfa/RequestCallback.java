/*
 * Receives a DevicePosture and a Nonce together in one handleResult call.
 */
package com.teltatec.pingonemfa;

public interface RequestCallback {
    void handleResult(DevicePosture devicePosture, Nonce nonce);
}
