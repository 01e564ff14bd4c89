package com.teltatec.pingonemfa

import android.content.Context

class OtpCheckRequest(context: Context, val otp: String) : BaseRequest(context) {

    override val requestType = "testOtp"

    override fun getServicePostfix(): String {
        return "/checkOtp"
    }

    /**
     * A successful check updates the database, unlike the push token test.
     */
    override fun isDatabaseUpdatedOnSuccess(): Boolean {
        return true
    }
}
