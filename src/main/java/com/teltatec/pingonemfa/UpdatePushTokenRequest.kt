/*
 * Describes the push-token update for the request base class by supplying its type name
 * "update_push_token", its URL suffix "/updatePushToken", and true for isDatabaseUpdatedOnSuccess.
 */
package com.teltatec.pingonemfa

import android.content.Context

/**
 * Representation of the update push token request
 */
class UpdatePushTokenRequest(context: Context, private val pushToken: String, private val notificationProvider: String) : BaseRequest(context) {

    override val requestType: String get() {
        return "update_push_token"
    }

    override val servicePostfix: String get() {
        return "/updatePushToken"
    }

    override val isDatabaseUpdatedOnSuccess: Boolean get() {
        return true
    }

}
