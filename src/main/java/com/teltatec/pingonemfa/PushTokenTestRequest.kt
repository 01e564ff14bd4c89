package com.teltatec.pingonemfa

import android.content.Context

class PushTokenTestRequest(context: Context, region: Region) :
    RegionRequest(context, region) {

    override val requestType = "testPushToken"

    override fun getServicePostfix(): String {
        return "/testPushToken"
    }

    /**
     * A test request leaves the database unchanged on success.
     */
    override fun isDatabaseUpdatedOnSuccess(): Boolean {
        return false
    }

    /**
     * Must be assigned before it is read; reading it first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pushToken: String
}
