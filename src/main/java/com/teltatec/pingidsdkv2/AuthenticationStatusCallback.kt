/*
 * Turns the server's answer to an authentication status update into exactly one call of the
 * caller's callback: the sent status on success, or an error tagged with the region.
 */
package com.teltatec.pingidsdkv2

import com.teltatec.pingonemfa.InternalErrorCode
import com.teltatec.pingonemfa.PingOneErrors
import com.teltatec.pingonemfa.Region
import com.teltatec.pingonemfa.ResponseCallback

/**
 * Reports the answer to an authentication status update: the status that was sent, or the error.
 */
internal class AuthenticationStatusCallback(
    private val callback: PingOne.PingOneAuthenticationStatusCallback,
    private val responseStatus: String,
    private val region: Region
) : ResponseCallback {
    override fun onSuccess(response: String?) {
        // The response body is ignored; the status reported back is the one that was sent.
        callback.onComplete(responseStatus, null)
    }

    override fun onError(errorCode: Int, response: String) {
        // Server error replies are mapped under the claim-authentication-code internal code, and
        // the callback gets no status.
        callback.onComplete(
            null,
            PingOneErrors.fromServerResponse(errorCode, InternalErrorCode.ERROR_SERVER_ERROR_CLAIM_AUTHENTICATION_CODE, response, region)
        )
    }

    override fun onException(throwable: Throwable) {
        callback.onComplete(null, PingOneErrors.fromThrowableForRegion(throwable, region))
    }
}
