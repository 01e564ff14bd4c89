package com.teltatec.pingidsdkv2

import android.content.Context
import com.teltatec.pingidsdkv2.types.PairingInfo
import com.teltatec.pingonemfa.OperationListener
import com.teltatec.pingonemfa.TrustState

/**
 * Runs through ensureTrustThen and pairs the device once trust is in place. Every outcome clears
 * the pairing flag before the caller hears of it.
 */
class PairingFlow(val context: Context, val pairingKey: String, val callback: PingOne.PingOneSDKCallback) : OperationListener {
    override fun onSuccess(coordinator: SdkFlowCoordinator) {
        coordinator.pair(context, pairingKey, object : PingOne.PingOneSDKPairingCallback {
            override fun onComplete(error: PingOneSDKError?) = finish(null, error)
            override fun onComplete(pairing: PairingInfo?, error: PingOneSDKError?) = finish(pairing, error)
        })
    }

    override fun onError(error: PingOneSDKError) = finish(null, error)

    override fun getName(): String = "pair"

    private fun finish(pairing: PairingInfo?, error: PingOneSDKError?) {
        TrustState.isPairingInProgress = false
        // Pairing callbacks get the two-argument form, other callbacks the one-argument form.
        if (callback is PingOne.PingOneSDKPairingCallback) {
            callback.onComplete(pairing, error)
        } else {
            callback.onComplete(error)
        }
    }
}
