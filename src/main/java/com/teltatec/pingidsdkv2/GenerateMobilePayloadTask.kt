package com.teltatec.pingidsdkv2

import android.content.Context
import com.teltatec.pingonemfa.OperationListener

/**
 * Runs through ensureTrustThen and generates the mobile payload once trust is in place.
 */
class GenerateMobilePayloadTask(val context: Context, val callback: PingOne.PingOneGenerateMobilePayloadCallback) : OperationListener {
    override fun onSuccess(coordinator: SdkFlowCoordinator) {
        callback.onComplete(coordinator.generateMobilePayload(context), null)
    }

    override fun onError(error: PingOneSDKError) {
        callback.onComplete(null, error)
    }

    override fun getName(): String = "generateMobilePayload"
}
