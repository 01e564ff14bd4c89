/*
 * Contract for a named listener that is told of either failure, with an SDK error, or success,
 * with a flow coordinator.
 */
package com.teltatec.pingonemfa;

import com.teltatec.pingidsdkv2.PingOneSDKError;
import com.teltatec.pingidsdkv2.SdkFlowCoordinator;

public interface OperationListener {

    void onError(final PingOneSDKError error);
    void onSuccess(final SdkFlowCoordinator coordinator);
    String getName();
}
