/*
 * Sends a one-time code to the /checkOtp service as a testOtp request, flagged to update the
 * database on success.
 */
package com.teltatec.pingonemfa

import android.content.Context

class OtpCheckRequest(context: Context, val otp: String) : BaseRequest(context) {

    override val requestType = "testOtp"

    override val servicePostfix: String get() {
        return "/checkOtp"
    }

    override val isDatabaseUpdatedOnSuccess: Boolean get() {
        return true
    }
}
