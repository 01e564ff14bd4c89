/*
 * Turns the per-region results of a push-token update into one call to the app's callback: null on
 * success, or the error array otherwise, with a log line on failure.
 */
package com.teltatec.pingonemfa

import com.teltatec.pingidsdkv2.PingOne
import com.teltatec.pingidsdkv2.PingOneSDKError

/**
 * Callback to handle responses and errors for UpdatePushToken flow
 */
internal class UpdatePushTokenCallbackAdapter(
    private val callback: PingOne.PingOneSetDeviceTokenCallback,
    private val loggerHolder: LoggerHolder
) : AuthCallbackAdapter() {
    override fun onResult(responses: ArrayList<Pair<Region, String>>, errors: Array<PingOneSDKError>) {
        // Both conditions are needed: with no responses and no errors, the callback still receives
        // the empty errors array rather than null.
        if (errors.isEmpty() && responses.isNotEmpty()) {
            callback.onComplete(null)
        } else {
            val errorMessage = "Failed to update push token"
            loggerHolder.logger.value.error("flow=[UPDATE_PUSH_TOKEN] message=\"$errorMessage\"")
            callback.onComplete(errors)
        }
    }
}
