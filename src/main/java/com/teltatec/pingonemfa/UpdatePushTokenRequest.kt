package com.teltatec.pingonemfa

import android.content.Context

/**
 * Representation of the update push token request
 */
class UpdatePushTokenRequest(context: Context, private val pushToken: String, private val notificationProvider: String) : BaseRequest(context) {

    override fun getRequestType(): String {
        return "update_push_token"
    }

    override fun getServicePostfix(): String {
        return "/updatePushToken"
    }

    /**
     * Returning true asks the base request to update the database once the call succeeds.
     */
    override fun isDatabaseUpdatedOnSuccess(): Boolean {
        return true
    }

}
